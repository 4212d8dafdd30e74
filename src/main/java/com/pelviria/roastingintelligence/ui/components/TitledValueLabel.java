/*
 * A TitledLabel given its title and text at construction, with its own style class.
 */
package com.pelviria.roastingintelligence.ui.components;

public class TitledValueLabel extends TitledLabel {

	public TitledValueLabel(String title, String value) {
		getStyleClass().add("titled-value-label");
		setTitle(title);
		setText(value);
	}
}
