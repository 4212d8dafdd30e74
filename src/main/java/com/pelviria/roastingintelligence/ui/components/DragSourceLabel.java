/*
 * Label that shows a roast label component's label text, carries the draggable style class and
 * keeps the component it was built from.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.NamedArg;
import javafx.scene.control.Label;

/**
 * A draggable {@link Label} representing a {@link RoastLabel.RoastLabelComponent}.
 */
public class DragSourceLabel extends Label {

  private final RoastLabel.RoastLabelComponent component;

  public DragSourceLabel(@NamedArg("component") RoastLabel.RoastLabelComponent component) {
    getStyleClass().add("dragable-label");
    setText(component.getLabel());
    this.component = component;
  }

  public RoastLabel.RoastLabelComponent getComponent() {
    return component;
  }
}
