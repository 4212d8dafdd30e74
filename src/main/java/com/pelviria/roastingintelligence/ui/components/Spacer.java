/*
 * A styled empty region that stops taking layout space whenever it is hidden.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.layout.Region;

public class Spacer extends Region {

	public Spacer() {

		getStyleClass().add("spacer");

		managedProperty().bind(visibleProperty());
	}
}
