/*
 * An HBox set up by JavaFxUtil.loadComponent that pairs its @FXML-injected button with a fixed
 * integer value given at construction.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

public class SliderButton extends HBox {

	@FXML
	private Button button;

	private final int value;

	public SliderButton(int value) {
		JavaFxUtil.loadComponent(this);
		this.value = value;
	}

	public Button getButton() {
		return button;
	}

	public int getValue() {
		return value;
	}
}
