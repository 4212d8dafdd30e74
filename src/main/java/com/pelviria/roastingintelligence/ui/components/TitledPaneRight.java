/*
 * A TitledPane whose createDefaultSkin returns a TitledPaneRightSkin. Both constructors match
 * TitledPane's, so only the skin differs.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.components.skin.TitledPaneRightSkin;

import javafx.scene.Node;
import javafx.scene.control.Skin;
import javafx.scene.control.TitledPane;

public class TitledPaneRight extends TitledPane {

    public TitledPaneRight() {
        super();
    }

    public TitledPaneRight(String title, Node content) {
        super(title, content);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new TitledPaneRightSkin(this);
    }
}
