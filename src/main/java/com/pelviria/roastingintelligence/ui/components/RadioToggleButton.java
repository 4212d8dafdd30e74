package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.control.ToggleButton;

/**
 * A toggle button of a group that, like a radio button, stays selected when it is fired again.
 */
public class RadioToggleButton extends ToggleButton {

	@Override
	public void fire() {
		if (getToggleGroup() == null || !isSelected()) {
			super.fire();
		}
	}
}
