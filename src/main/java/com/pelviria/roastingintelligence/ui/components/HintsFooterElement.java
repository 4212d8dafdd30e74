/*
 * GridPane that pairs a description label with an element label, each holding text and an optional
 * graphic, with its layout loaded from FXML. The accessors pass straight through to the labels'
 * own text and graphic properties, so binding to them drives what is shown.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

public class HintsFooterElement extends GridPane {
  @FXML
  private Label descriptionLabel;
  @FXML
  private Label elementLabel;

  public HintsFooterElement() {
    JavaFxUtil.loadComponent(this);
  }

  /**
   * The shorthand constructors pass null for the parts they leave out; for example, (description,
   * graphic) gives an element label with no text but with the graphic.
   */
  public HintsFooterElement(String description, String element) {
    this(description, null, element, null);
  }

  public HintsFooterElement(String description, Node elementGraphic) {
    this(description, null, null, elementGraphic);
  }

  public HintsFooterElement(String description, Node descriptionGraphic, String element,
      Node elementGraphic) {
    // Loads the layout before the setters below, which write to the injected labels.
    this();

    // Null arguments are set as given, leaving that text or graphic empty.
    setDescription(description);
    setDescriptionGraphic(descriptionGraphic);
    setElement(element);
    setElementGraphic(elementGraphic);
  }

  public StringProperty descriptionProperty() {
    return this.descriptionLabel.textProperty();
  }

  public String getDescription() {
    return this.descriptionLabel.getText();
  }

  public void setDescription(String description) {
    this.descriptionLabel.setText(description);
  }

  public ObjectProperty<Node> descriptionGraphicProperty() {
    return this.descriptionLabel.graphicProperty();
  }

  public Node getDescriptionGraphic() {
    return this.descriptionLabel.getGraphic();
  }

  public void setDescriptionGraphic(Node graphic) {
    this.descriptionLabel.setGraphic(graphic);
  }

  public ObjectProperty<Node> elementGraphicProperty() {
    return this.elementLabel.graphicProperty();
  }

  public Node getElementGraphic() {
    return this.elementLabel.getGraphic();
  }

  public void setElementGraphic(Node graphic) {
    this.elementLabel.setGraphic(graphic);
  }

  public StringProperty elementProperty() {
    return this.elementLabel.textProperty();
  }

  public String getElement() {
    return this.elementLabel.getText();
  }

  public void setElement(String element) {
    this.elementLabel.setText(element);
  }
}
