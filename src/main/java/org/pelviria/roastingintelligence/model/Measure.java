/*
 * Immutable amount with a unit; arithmetic first converts the other measure into this measure's
 * unit, so results keep the unit of the receiver.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelviria.util.model.Unit;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

public class Measure implements Serializable {

	private static final long serialVersionUID = 2370826394723659301L;

	private final double _amount;
	private final Unit _unit;

	@JsonCreator
	public Measure(@JsonProperty("amount") double amount, @JsonProperty("unit") Unit unit) {
		_amount = amount;
		_unit = unit;
	}

	public double getAmount() {
		return _amount;
	}

	public Unit getUnit() {
		return _unit;
	}

	/**
	 * Returns the same instance when the unit already matches; otherwise Unit.from converts the
	 * amount through BigDecimal and the result is narrowed back to double.
	 */
	public Measure toUnit(Unit unit) {
		if (unit == _unit) {
			return this;
		}
		return new Measure(unit.from(BigDecimal.valueOf(_amount), _unit).doubleValue(), unit);
	}

	public Measure abs() {
		return new Measure(Math.abs(_amount), _unit);
	}

	public Measure add(Measure measure) {
		return new Measure(_amount + measure.toUnit(_unit)._amount, _unit);
	}

	public Measure subtract(Measure measure) {
		return new Measure(_amount - measure.toUnit(_unit)._amount, _unit);
	}

	public Measure multiply(double factor) {
		return new Measure(_amount * factor, _unit);
	}

	/**
	 * Gives a plain ratio without a unit; a zero divisor yields infinity or NaN, following double
	 * arithmetic.
	 */
	public double divide(Measure measure) {
		return _amount / measure.toUnit(_unit)._amount;
	}

	@Override
	public int hashCode() {
		return Objects.hash(_amount, _unit);
	}

	@Override
	public boolean equals(Object obj) {
		// Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, matching
		// the boxed values that Objects.hash uses.
		return obj instanceof Measure other && Double.compare(_amount, other._amount) == 0 && _unit == other._unit;
	}

	@Override
	public String toString() {
		return String.format("%s %s", _amount, _unit);
	}
}
