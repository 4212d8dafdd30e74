/*
 * Shows a single message in a BorderPane loaded from FXML. The constructor loads the FXML before
 * setting the text, because the label exists only after loading. All text accessors go straight to
 * the label's own property.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

/**
 * FXML component for showing an error label on the production page.
 */
public class ProductionErrorLabel extends BorderPane {

    @FXML
    private Label messageLabel;

    public ProductionErrorLabel(String text) {
        JavaFxUtil.loadComponent(this);
        setText(text);
    }

    public StringProperty textProperty() {
        return messageLabel.textProperty();
    }

    public String getText() {
        return messageLabel.getText();
    }

    public void setText(String text) {
        messageLabel.setText(text);
    }
}
