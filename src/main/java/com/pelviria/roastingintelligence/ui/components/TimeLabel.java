/*
 * A label that shows a millisecond duration, formatted with a DurationFormat that allows negative
 * values, or "--:--" when the time is null. A Measure is converted to milliseconds first.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;

import java.math.BigDecimal;

import javafx.scene.control.Label;

import org.pelviria.roastingintelligence.model.Measure;

public class TimeLabel extends Label {

    private static final String DEFAULT_LABEL = "--:--";

    private final DurationFormat _durationFormat = DurationFormat.getDurationInstance(true);

    public TimeLabel() {
        super(DEFAULT_LABEL);
    }

    public TimeLabel(Long time) {
        setTime(time);
    }

    public TimeLabel(Measure measure) {
        setTime(measure);
    }

    public void setTime(Long time) {
        if (time != null) {
            super.setText(_durationFormat.format(time));
        } else {
            super.setText(DEFAULT_LABEL);
        }
    }

    public void setTime(Measure time) {
        // Converts the amount from its unit to milliseconds and truncates it with longValue, so
        // 1.5 seconds becomes 1500 and any fraction of a millisecond is dropped.
        setTime(Unit.MILLISECOND.from(BigDecimal.valueOf(time.getAmount()), time.getUnit()).longValue());
    }
}
