/*
 * Adds a single Label, styled "text", as a child of the AbstractTitled container and exposes that
 * label's own text property, so setting text here changes the label directly.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;

public class TitledLabel extends AbstractTitled {

    private final StringProperty text;

    public TitledLabel() {
        getStyleClass().add("titled-label");
        Label textLabel = new Label();
        textLabel.getStyleClass().add("text");
        getChildren().add(textLabel);
        text = textLabel.textProperty();
    }

    public StringProperty textProperty() {
        return text;
    }

    public String getText() {
        return text.get();
    }

    public void setText(String text) {
        this.text.set(text);
    }
}
