/*
 * Exposes a boolean observable as an integer binding worth 1 when true and 0 when false. It is
 * recomputed whenever the source invalidates.
 */
package com.pelviria.roastingintelligence.ui.util;

import javafx.beans.binding.IntegerBinding;
import javafx.beans.value.ObservableBooleanValue;

public class IntegerBooleanBinding extends IntegerBinding {

    private ObservableBooleanValue observableValue;

    public IntegerBooleanBinding(ObservableBooleanValue observableValue) {
        // Binding to the source is what marks this value invalid when the boolean changes.
        super.bind(observableValue);
        this.observableValue = observableValue;
    }

    @Override
    protected int computeValue() {
        return observableValue.get() ? 1 : 0;
    }

}
