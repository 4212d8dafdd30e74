/*
 * Vertical box whose first child is a styled title label. The title property is that label's own
 * text property, so setting or binding it changes the label directly, and subclasses add their
 * content below it.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public abstract class AbstractTitled extends VBox {

  private final StringProperty title;

  public AbstractTitled() {
    getStyleClass().add("titled");
    Label title = new Label();
    title.getStyleClass().add("title");
    getChildren().add(title);
    this.title = title.textProperty();
  }

  public StringProperty titleProperty() {
    return title;
  }

  public String getTitle() {
    return title.get();
  }

  public void setTitle(String title) {
    this.title.set(title);
  }
}
