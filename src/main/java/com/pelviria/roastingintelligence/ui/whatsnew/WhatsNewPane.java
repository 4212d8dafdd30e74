/*
 * Builds the What's New window's controls in a BorderPane. The constructor calls
 * JavaFxUtil.loadComponent, which fills the @FXML fields, and then adds a styled note to the
 * recommendation text flow. The pane holds no page logic: its getters hand the loaded controls to
 * other code, which sets titles, content and button handlers. The fields are filled by that load,
 * so nothing may touch them before loadComponent returns.
 */
package com.pelviria.roastingintelligence.ui.whatsnew;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.text.MessageFormat;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.TextFlow;

import static org.pelviria.roastingintelligence.util.Messages.m_;

public class WhatsNewPane extends BorderPane {

    /**
     * MessageFormat pattern whose {0} takes each piece of the note and wraps it in a style tag
     * that strokes the text in the disabled text colour. Adding more braces or single quotes here
     * would change how MessageFormat parses the pattern.
     */
    private static final String RECCOMENDATION_STYLE = "<style -fx-stroke: -fx-color-text-disabled; -fx-stroke-width: 0.222;>{0}</style>";

    @FXML
    private Button actionButton;

    @FXML
    private Label bannerStatus;
    @FXML
    private Label bannerTitle;

    @FXML
    private BorderPane buttonsContainer;

    @FXML
    private Button closeButton;
    @FXML
    private TextFlow contentFlow;

    @FXML
    private CheckBox gotitCheckbox;

    @FXML
    private BorderPane headerContainer;

    @FXML
    private BorderPane imageContainer;

    @FXML
    private GridPane navigationButtonsContainer;
    @FXML
    private Button nextButton;
    @FXML
    private BorderPane notificationContainer;
    @FXML
    private Label notificationLabel;
    @FXML
    private Button previousButton;
    @FXML
    private TextFlow reccomendationTextFlow;

    @FXML
    private Label titleLabel;
    public WhatsNewPane() {
        // This call must come first: until the layout loads, reccomendationTextFlow and the other
        // @FXML fields are null, and the next statement would throw NullPointerException.
        JavaFxUtil.loadComponent(this);

        //text flow
        reccomendationTextFlow.getChildren().addAll(Stream.of(JavaFxUtil.splitStyledText(m_("<b>Note:</b> You can access this window at any time via the “Help” menu")))
            .map(t -> JavaFxUtil.createText(MessageFormat.format(RECCOMENDATION_STYLE, t)))
            .collect(Collectors.toList()));
    }
    /**
     * Each getter returns the control loaded for its field, or null when the layout has no element
     * with that fx:id.
     */
    public Button getActionButton() {
        return actionButton;
    }
    public Label getBannerStatus() {
        return bannerStatus;
    }

    public Label getBannerTitle() {
        return bannerTitle;
    }

    public BorderPane getButtonsContainer() {
        return buttonsContainer;
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public TextFlow getContentFlow() {
        return contentFlow;
    }

    public CheckBox getGotitCheckbox() {
        return gotitCheckbox;
    }

    public BorderPane getImageContainer() {
        return imageContainer;
    }

    public Button getNextButton() {
        return nextButton;
    }

    public BorderPane getNotificationContainer() {
        return notificationContainer;
    }

    public Label getNotificationLabel() {
        return notificationLabel;
    }

    public Button getPreviousButton() {
        return previousButton;
    }

    public TextFlow getReccomendationTextFlow() {
        return reccomendationTextFlow;
    }

    public Label getTitleLabel() {
        return titleLabel;
    }
}
