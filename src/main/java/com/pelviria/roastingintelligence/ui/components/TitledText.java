/*
 * A titled container with one TextFlow child, styled "text", for rich text. The flow is created
 * once and never replaced, so callers add their Text nodes through getTextFlow. The one-argument
 * constructor also sets the title.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.text.TextFlow;

public class TitledText extends AbstractTitled {

    private final Property<TextFlow> textFlow = new SimpleObjectProperty<>(new TextFlow());

    public TitledText() {
        getStyleClass().add("titled-text");
        textFlow.getValue().getStyleClass().add("text");
        getChildren().add(textFlow.getValue());
        JavaFxUtil.setDefaultLineSpacing(this);
    }

    public TitledText(String title) {
        this();
        setTitle(title);
    }

    public ReadOnlyProperty<TextFlow> textFlowProperty() {
        return textFlow;
    }

    public TextFlow getTextFlow() {
        return textFlow.getValue();
    }
}
