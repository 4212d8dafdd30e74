/*
 * HBox panel whose child nodes come from the layout loaded in its constructor. Its getters hand
 * those nodes to callers unchanged, so callers fill in the message paragraph, the tendency text
 * and icon, react to the dismiss button, and size the two padding regions.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class FlickPredictionPanel extends HBox {
  @FXML
  private VBox flickPredictionMessage;
  @FXML
  private Button dismissButton;
  @FXML
  private VBox flickParagraph;
  @FXML
  private Label flickTendencyLabel;
  @FXML
  private Label flickTendencyIcon;
  @FXML
  private Region rightPadding;
  @FXML
  private Region topPadding;

  public FlickPredictionPanel() {
    JavaFxUtil.loadComponent(this);
  }

  public Button getDismissButton() {
    return dismissButton;
  }

  public VBox getFlickParagraph() {
    return flickParagraph;
  }

  /**
   * Returns the same label as getFlickTendencyIcon, so both getters reach one node.
   */
  public Label getIconLabel() {
    return flickTendencyIcon;
  }

  public VBox getFlickPredictionMessage() {
    return flickPredictionMessage;
  }

  public Label getFlickTendencyLabel() {
    return flickTendencyLabel;
  }

  public Label getFlickTendencyIcon() {
    return flickTendencyIcon;
  }

  public Region getRightPadding() {
    return rightPadding;
  }

  public Region getTopPadding() {
    return topPadding;
  }
}
