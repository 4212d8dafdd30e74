/*
 * A horizontal footer holding a label and two buttons, all created by the FXML layout loaded in
 * the constructor; it attaches no handlers itself, so callers reach the controls through the
 * getters and wire their behaviour.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class AlarmsSidebarFooterPanel extends HBox {

    @FXML private Label footerLabel;
    @FXML private Button clearButton;
    @FXML private Button addButton;

    public AlarmsSidebarFooterPanel() {
        JavaFxUtil.loadComponent(this);
    }

    public Label getFooterLabel() {
        return footerLabel;
    }

    public Button getClearButton() {
        return clearButton;
    }

    public Button getAddButton() {
        return addButton;
    }
}
