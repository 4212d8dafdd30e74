/*
 * A horizontal box set up by JavaFxUtil.loadComponent at construction. It exposes one observable
 * text property, with the usual getter and setter, for bindings or markup.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.HBox;

public class SeparatorHeading extends HBox {

	private final StringProperty text = new SimpleStringProperty();

	public SeparatorHeading() {
		JavaFxUtil.loadComponent(this);
	}

	public StringProperty textProperty() {
		return text;
	}

	public String getText() {
		return text.get();
	}

	public void setText(String text) {
		this.text.set(text);
	}

}
