/*
 * Colours the slider track up to the thumb by rewriting the slider's whole inline style on each
 * value change.
 */
package com.pelviria.roastingintelligence.ui.components.skin;

import java.text.MessageFormat;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Slider;
import javafx.scene.control.skin.SliderSkin;

public class ValueTrackSliderSkin extends SliderSkin {
	
	private final static String STYLE_FORMAT = "-value-slider-track-color: linear-gradient(to right, -default-slider-track-color 0%, -default-slider-track-color {0,number,#0}%, -default-slider-background-color {0,number,#0}%, -default-slider-background-color 100%);";

	public ValueTrackSliderSkin(Slider slider) {
		super(slider);
		slider.valueProperty().addListener((ChangeListener<? super Number>) (observable, oldValue, newValue) -> {
			// Maps the value to 0–100 of the range. With min 0, max 200 and value 50 this gives
			// 25, which #0 prints as a whole number, so the colour switches at 25%. No style is
			// set until the first change.
			double percentage = 100 * (newValue.doubleValue() - slider.getMin()) / (slider.getMax() - slider.getMin());
			slider.setStyle(MessageFormat.format(STYLE_FORMAT, percentage));
		});
	}

}
