/*
 * HBox with its layout loaded from FXML that holds a text value in its own string property,
 * exposed through a property, a getter and a setter; initialize applies the shared default line
 * spacing to the box.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.Initializable;
import javafx.scene.layout.HBox;

public class InfoBox extends HBox implements Initializable {
  /**
   * Null until set.
   */
  private final StringProperty text = new SimpleStringProperty();

  public InfoBox() {
    JavaFxUtil.loadComponent(this);
  }

  public StringProperty textProperty() {
    return this.text;
  }

  public String getText() {
    return this.text.get();
  }

  public void setText(String text) {
    this.text.set(text);
  }

  @Override
  public void initialize(URL url, ResourceBundle resourceBundle) {
    JavaFxUtil.setDefaultLineSpacing(this);
  }
}
