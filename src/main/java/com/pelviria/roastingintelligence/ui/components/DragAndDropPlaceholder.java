package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * This class is to be used as drop zone indicator for drag & drop show the area where component can be dropped.
 */
public class DragAndDropPlaceholder extends VBox {

  /**
   * Children are spacer, placeholder, spacer. Their sizes come only from the style classes.
   */
  public DragAndDropPlaceholder() {
    // To make VBox smaller than it could be,
    // add spacer nodes to the top and bottom of the box
    // shaped just like the drop target.
    Region upperSpacer = new Region();
    upperSpacer.getStyleClass().add("channel-configuration-panel__placeholder-spacer");
    getChildren().add(upperSpacer);

    // Then add a node that shows a placeholder
    // background for the drop target.
    Region placeholder = new Region();
    placeholder.getStyleClass().add("channel-configuration-panel__placeholder");
    getChildren().add(placeholder);

    // Add another spacer node to fill the available
    // space below this placeholder.
    Region lowerSpacer = new Region();
    lowerSpacer.getStyleClass().add("channel-configuration-panel__placeholder-spacer");
    getChildren().add(lowerSpacer);
  }
}
