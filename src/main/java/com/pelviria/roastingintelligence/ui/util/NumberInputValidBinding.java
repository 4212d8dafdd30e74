/*
 * Boolean binding that says whether a string observable holds a number, parsed in the default
 * locale, that the given predicate accepts. It is recomputed whenever the text changes.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.function.Function;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;

import org.apache.commons.lang3.StringUtils;

public class NumberInputValidBinding extends BooleanBinding {

    private final NumberFormat numberFormat = NumberFormat.getInstance();
    private final ObservableValue<String> obervableValue;
    private final Function<Number, Boolean> function;

    public NumberInputValidBinding(ObservableValue<String> obervableValue, Function<Number, Boolean> function) {
        super.bind(obervableValue);
        this.obervableValue = obervableValue;
        this.function = function;
    }

    @Override
    protected boolean computeValue() {
        String text = obervableValue.getValue();
        // Null or blank text is invalid.
        if (text == null || StringUtils.isBlank(text)) {
            return false;
        }
        Number value;
        try {
            // NumberFormat.parse reads from the start of the string and ignores any rest, so
            // "12abc" parses as 12. Unparsable text throws ParseException and yields false.
            value = numberFormat.parse(text);
            if (value == null) {
                return false;
            }

            return function.apply(value);
        } catch (ParseException e) {
            return false;
        }
    }
}
