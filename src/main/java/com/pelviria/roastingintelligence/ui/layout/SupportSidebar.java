/*
 * A support form in a sidebar. Its submit button stays disabled until both the subject field and
 * the description field contain text. The subject and description accessors work on the text
 * fields' own text properties, which are bound in initialize, so they must not be used before FXML
 * loading completes.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class SupportSidebar extends DetachableSidebar implements Initializable {

  @FXML
  private TextField subjectField;
  @FXML
  private TextArea descriptionField;

  @FXML
  private Button submitButton;

  /**
   * These fields hold the text properties of subjectField and descriptionField rather than copies
   * of them. They stay null until initialize runs.
   */
  private StringProperty subject;
  private StringProperty description;

  public SupportSidebar() {
    JavaFxUtil.loadComponent(this);
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    super.initialize(location, resources);
    this.subject = this.subjectField.textProperty();
    this.description = this.descriptionField.textProperty();

    // The button is disabled while either field is empty. A null text also counts as empty here.
    this.submitButton.disableProperty().bind(Bindings.or(this.subject.isEmpty(), this.description.isEmpty()));
  }

  public Button getSubmitButton() {
    return submitButton;
  }

  public StringProperty subjectProperty() {
    return this.subject;
  }

  public String getSubject() {
    return this.subject.get();
  }

  public void setSubject(String subject) {
    this.subject.set(subject);
  }

  public StringProperty descriptionProperty() {
    return this.description;
  }

  public String getDescription() {
    return this.description.get();
  }

  public void setDescription(String description) {
    this.description.set(description);
  }

  /**
   * Setting both texts to null makes both emptiness checks true, so the submit button is disabled
   * again.
   */
  public void reset() {
    this.subjectField.setText(null);
    this.descriptionField.setText(null);
  }
}
