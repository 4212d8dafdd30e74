/*
 * Root curve model that owns its data: a name, a zero point and a Curve, with nothing to delegate
 * to. getRootModel and getModel resolve to the model itself, so chains of wrapping models end
 * here.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Date;

import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;

public class StandardCurveModel  extends AbstractCurveModel {

	private final String _name;
	private final Date _startDate;
	private Curve _curve;
	
	public StandardCurveModel(final String name, final Date startDate, final Unit unit) {
		super();
		// Only the name is checked; startDate may be null.
		if(name == null) {
			throw new IllegalArgumentException("name must not be null");
		}
		_name = name;
		_startDate = startDate;
		_curve = new Curve(unit);
	}
	
	public StandardCurveModel(final String name, final Unit unit) {
		// Without a start date the zero point is the epoch, Date(0).
		this(name, new Date(0), unit);
	}

	@Override
	public CurveModel getRootModel() {
		return this;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T extends CurveModel> T getModel(Class<T> type) {
		// Returns itself when it matches the requested type. Since it wraps nothing, the answer
		// otherwise is null.
		if(type.isInstance(this)) {
			return (T)this;
		}
		return null;
	}

	@Override
	public String getName() {
		return _name;
	}
	
	@Override
	public Date getZeroPoint() {
		return _startDate;
	}
	
	@Override
	public Unit getUnit() {
		return _curve.getUnit();
	}

	@Override
	public Double getValue(long time) {
		return _curve.get(time);
	}

	@Override
	public Curve getValues() {
		return _curve;
	}

	/**
	 * Swaps the whole curve, and the unit follows the new curve. No change event is fired here.
	 */
	public void setValues(final Curve curve) {
		_curve = curve;
	}
}
