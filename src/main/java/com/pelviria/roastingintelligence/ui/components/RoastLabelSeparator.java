/*
 * An empty region whose only role is one em of top padding.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.layout.Region;

public class RoastLabelSeparator extends Region {

	public RoastLabelSeparator() {
		setStyle("-fx-padding: 1em 0 0 0");
	}
}
