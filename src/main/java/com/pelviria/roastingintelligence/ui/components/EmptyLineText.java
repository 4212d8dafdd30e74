package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.text.Text;

/**
 * Text consisting of two line breaks, used as an empty line.
 */
public class EmptyLineText extends Text {

  /**
   * Two line breaks give one blank line between surrounding text.
   */
  public EmptyLineText() {
    super("\n\n");
  }
}
