/*
 * Derived double value: when the source invalidates, the next read applies the function to the
 * source's current value.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.util.function.Function;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.value.ObservableDoubleValue;

/** simple binding that allows to proxy another observable value with a function */
public class DoubleFunctionBinding extends DoubleBinding {

	private final ObservableDoubleValue observableValue;
	private final Function<Double, Double> function;

	public DoubleFunctionBinding(ObservableDoubleValue observableValue, Function<Double, Double> function) {
		super.bind(observableValue);
		this.observableValue = observableValue;
		this.function = function;
	}

	@Override
	protected double computeValue() {
		// The double is boxed for the function and the result is unboxed, so a function that
		// returns null throws NullPointerException.
		return function.apply(observableValue.get());
	}
}
