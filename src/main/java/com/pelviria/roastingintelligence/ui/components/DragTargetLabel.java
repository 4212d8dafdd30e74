/*
 * Target slot that shows a name or alias, the assigned text and a close button in one row. The
 * name label is bound to the alias while one is set, and to the name otherwise. The spacer and
 * close button are shown and laid out only while the text is non-empty, and the row alignment
 * switches from centred to left along with them. Clearing goes through reset, which marks the slot
 * empty and removes its text.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.util.Icon;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class DragTargetLabel extends HBox {

  private final Label nameLabel;
  private final StringProperty name = new SimpleStringProperty();
  private final StringProperty alias = new SimpleStringProperty();
  /**
   * Exposes the inner text label's own text property, so setting it updates the display directly.
   */
  private final StringProperty text;
  /**
   * The close button's action property, so a handler set here runs when the button is pressed.
   */
  private final ObjectProperty<EventHandler<ActionEvent>> closeAction;

  public DragTargetLabel() {
    setAlignment(Pos.CENTER);
    getStyleClass().add("dragtarget");
    getStyleClass().add("dragtarget-label");

    nameLabel = new Label();
    nameLabel.setMinWidth(Region.USE_PREF_SIZE);
    nameLabel.getStyleClass().add("dragtarget-label__name");
    getChildren().add(nameLabel);

    Label textLabel = new Label();
    textLabel.getStyleClass().add("dragtarget-label__text");
    text = textLabel.textProperty();
    getChildren().add(textLabel);

    Label spacer = new Label();
    spacer.setMaxWidth(Double.MAX_VALUE);
    // managed follows visible, so the hidden spacer takes no width and the name stays centred.
    spacer.managedProperty().bind(spacer.visibleProperty());
    spacer.visibleProperty().bind(text.isEmpty().not());
    HBox.setHgrow(spacer, Priority.ALWAYS);
    getChildren().add(spacer);

    Button closeButton = new Button();
    closeButton.setGraphic(Icon.CLOSE.load("icon--link"));
    closeButton.getStyleClass().add("button--transparent");
    closeButton.managedProperty().bind(closeButton.visibleProperty());
    closeButton.visibleProperty().bind(text.isEmpty().not());
    closeAction = closeButton.onActionProperty();
    getChildren().add(closeButton);

    // Empty text centres the content; filled text aligns it left, with the spacer pushing the
    // close button to the right end.
    text.isEmpty().addListener((observable, oldValue, newValue) -> {
      setAlignment(newValue ? Pos.CENTER : Pos.CENTER_LEFT);
    });
    // Rebinds only when no alias is set, so a present alias keeps precedence over name changes.
    name.addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
      if(alias.get() == null) {
        // use value from name only if no alias for display is present
        nameLabel.textProperty().bind(name);
      }
    });
    alias.addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
      if(newValue != null) {
        // use value from alias if there is an alias
        nameLabel.textProperty().bind(alias);
      }
      else {
        // use value from name only if no alias for display is present
        nameLabel.textProperty().bind(name);
      }
    });
  }

  public StringProperty nameProperty() {
    return name;
  }

  public String getName() {
    return name.get();
  }

  public void setName(String name) {
    this.name.set(name);
  }

  public StringProperty aliasProperty() {
    return alias;
  }

  public String getAlias() {
    return alias.get();
  }

  public void setAlias(String alias) {
    this.alias.set(alias);
  }

  public StringProperty textPropery() {
    return text;
  }

  public String getText() {
    return text.get();
  }

  public void setText(String text) {
    this.text.set(text);
  }

  public ObjectProperty<EventHandler<ActionEvent>> onCloseActionProperty() {
    return closeAction;
  }

  public EventHandler<ActionEvent> getOnCloseAction() {
    return closeAction.get();
  }

  public void setOnCloseAction(EventHandler<ActionEvent> closeAction) {
    this.closeAction.set(closeAction);
  }

  /**
   * The check keeps the empty style class from being added twice, and the null text hides the
   * close button and spacer. The alias is left as it is.
   */
  public void reset() {
    if(!getStyleClass().contains("dragtarget-label--empty")) {
      getStyleClass().add("dragtarget-label--empty");
    }
    setText(null);
  }
}
