package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.text.Text;

/**
 * Text node consisting of a single line separator.
 */
public class LineBreak extends Text {
    /**
     * Uses the platform separator, so this is "\r\n" on Windows and "\n" elsewhere.
     */
    public LineBreak() {
        super(System.lineSeparator());
    }

}
