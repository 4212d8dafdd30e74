package com.pelviria.roastingintelligence.ui.components.skin;

import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.control.skin.TitledPaneSkin;
import javafx.scene.layout.Region;

/**
 * A titled pane skin that shows the expand arrow at the right end of the title.
 */
public class TitledPaneRightSkin extends TitledPaneSkin {

	public TitledPaneRightSkin(TitledPane titledPane) {
		super(titledPane);
	}

	@Override
	protected void layoutChildren(double x, double y, double w, double h) {
		super.layoutChildren(x, y, w, h);
		Node title = getSkinnable().lookup(".title");
		Node arrow = getSkinnable().lookup(".arrow-button");
		if (title instanceof Region region && arrow != null) {
			region.layout();
			arrow.setLayoutX(region.getWidth() - region.snappedRightInset() - arrow.getLayoutBounds().getWidth());
		}
	}
}
