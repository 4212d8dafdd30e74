/*
 * Horizontal message box with an icon, an optional header and a text flow for the body. The
 * graphic property is the icon label's own graphic property, starting with the info icon.
 * Listeners on the title and text properties push changes straight into the header and the content
 * flow.
 */
package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.createTextNodes;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.loadComponent;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.setDefaultLineSpacing;

import com.pelviria.roastingintelligence.ui.util.Icon;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Shows a message with an optional title and an icon. Clients can add content.
 */
public class MessageBox extends HBox implements Initializable {
    @FXML
    private Label iconLabel;
    @FXML
    private Text header;
    @FXML
    private TextFlow contents;
    /**
     * Aliases iconLabel's graphic property, so setting it swaps the displayed icon directly.
     */
    private final ObjectProperty<Node> graphic;
    private final StringProperty title = new SimpleStringProperty();
    private final StringProperty text = new SimpleStringProperty();

    public MessageBox() {
        loadComponent(this);
        this.graphic = iconLabel.graphicProperty();
        this.graphic.set(Icon.INFO.load("icon--info"));
        // A null title hides the header and removes it from layout, so it leaves no blank space; a
        // non-null title shows it again.
        title.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                header.setText(newValue);
                header.setVisible(true);
                header.setManaged(true);
            } else {
                header.setVisible(false);
                header.setManaged(false);
            }
        });
        // Each text change clears the whole flow before adding the new text nodes, so any nodes
        // clients added through getContents() are removed as well.
        text.addListener((observable, oldValue, newValue) -> {
            contents.getChildren().clear();
            contents.getChildren().addAll(createTextNodes(newValue));
        });
    }

    public ObjectProperty<Node> graphicProperty() {
        return graphic;
    }

    public Node getGraphic() {
        return graphic.get();
    }

    public void setGraphic(Node graphic) {
        this.graphic.set(graphic);
    }

    /**
     * Clients may add nodes here, but the next text change replaces them.
     */
    public TextFlow getContents() {
        return contents;
    }

    public StringProperty titleProperty() {
        return title;
    }

    public String getTitle() {
        return title.get();
    }

    public void setTitle(String title) {
        this.title.set(title);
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

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Runs when the layout is loaded and applies the shared line spacing to the message
        // content.
        setDefaultLineSpacing(this);
    }
}
