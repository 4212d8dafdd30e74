/*
 * Shows the help panel loaded from FXML for reference curves. Its button handler opens the help
 * page for setting a reference curve through the application's document opener. Initialization
 * only applies the default line spacing to the panel's contents.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.RoastingIntelligenceApp;

public class ReferenceInfoPanel extends VBox implements Initializable {
    private static final String MANUAL_URL_REFERENCE =
            "https://help.vendor.example/en/knowledge/setting-a-reference-curve";

    public ReferenceInfoPanel() {
        JavaFxUtil.loadComponent(this);
    }

    @FXML
    public void showManual(ActionEvent e) {
        RoastingIntelligenceApp.showDocument(MANUAL_URL_REFERENCE);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        JavaFxUtil.setDefaultLineSpacing(this);
    }
}
