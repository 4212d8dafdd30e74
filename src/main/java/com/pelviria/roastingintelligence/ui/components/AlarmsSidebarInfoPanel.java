/*
 * A border pane whose FXML layout contains a key-combination label. The Initializable callback
 * overrides the text colour of that label's first key.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

public class AlarmsSidebarInfoPanel extends BorderPane implements Initializable {

    @FXML private KeyCodeCombinationLabel keyCodeCombinationLabel;

    public AlarmsSidebarInfoPanel() {
        JavaFxUtil.loadComponent(this);
    }

    /**
     * Assumes the key list has at least one child; with an empty list, get(0) throws
     * IndexOutOfBoundsException.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // set the text color of the first key label directly
        ((Node) keyCodeCombinationLabel.getKeyList().getChildren().get(0)).setStyle("-fx-text-fill: -fx-color-neutral-white;");
    }
}
