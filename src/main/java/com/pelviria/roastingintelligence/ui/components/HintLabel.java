/*
 * Label preset with an info icon, left alignment, the "hint-label" style class and a wrapping
 * Tooltip up to 330 wide that stays up for 30 seconds; both constructors repeat the same setup,
 * with or without initial text.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.util.Duration;

public class HintLabel extends Label {

  public HintLabel() {
    super();
    setGraphic(Icon.INFO.load());
    setAlignment(Pos.CENTER_LEFT);
    // An unbounded max width lets the label stretch across its container.
    setMaxWidth(Double.POSITIVE_INFINITY);
    getStyleClass().add("hint-label");

    Tooltip tooltip = new Tooltip();
    tooltip.setMaxWidth(330d);
    tooltip.setWrapText(true);
    tooltip.setShowDuration(Duration.seconds(30));
    JavaFxUtil.configureTooltip(tooltip);
    setTooltip(tooltip);
  }

  public HintLabel(String text) {
    super(text);
    setGraphic(Icon.INFO.load());
    setAlignment(Pos.CENTER_LEFT);
    setMaxWidth(Double.POSITIVE_INFINITY);
    getStyleClass().add("hint-label");

    Tooltip tooltip = new Tooltip();
    tooltip.setMaxWidth(330d);
    tooltip.setWrapText(true);
    tooltip.setShowDuration(Duration.seconds(30));
    JavaFxUtil.configureTooltip(tooltip);
    setTooltip(tooltip);
  }
}
