package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.control.Label;

/**
 * The header of the comment pop over: shows what the comment is about.
 */
public class CommentPopupHeader extends Label {

	public CommentPopupHeader() {
		getStyleClass().add("comment-popup-header");
		setMaxWidth(Double.MAX_VALUE);
	}

}
