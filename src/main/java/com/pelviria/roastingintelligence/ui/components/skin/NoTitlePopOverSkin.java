package com.pelviria.roastingintelligence.ui.components.skin;

import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Path;

import org.controlsfx.control.PopOver;
import impl.org.controlsfx.skin.PopOverSkin;

/**
 * A pop over skin that never shows the title bar, not even when the pop over is detached.
 */
public class NoTitlePopOverSkin extends PopOverSkin {

	public NoTitlePopOverSkin(PopOver popOver) {
		super(popOver);
		((Pane) getNode()).getChildren().stream().filter(BorderPane.class::isInstance).map(BorderPane.class::cast).forEach(content -> {
			content.setTop(null);
			content.topProperty().addListener((o, p, n) -> {
				if (n != null) {
					content.setTop(null);
				}
			});
		});
	}

	public Path getPath() {
		return ((Pane) getNode()).getChildren().stream().filter(Path.class::isInstance).map(Path.class::cast).findFirst().orElse(null);
	}
}
