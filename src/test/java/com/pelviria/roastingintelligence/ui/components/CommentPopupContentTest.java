package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.roastingintelligence.ui.FxThread;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

class CommentPopupContentTest {

	@Test
	void enterInTheBlankNoteOrTheTimeFieldStaysInThePopup() throws Exception {
		List<KeyCode> escaped = FxThread.call(() -> {
			CommentPopupContent content = new CommentPopupContent(null, null, new CommentPopupHeader());
			StackPane window = new StackPane(content);
			new Scene(window).getRoot().applyCss();
			List<KeyCode> reached = new ArrayList<>();
			window.addEventHandler(KeyEvent.KEY_PRESSED, e -> reached.add(e.getCode()));
			for (Node field : List.of(content.getNoteInput(), content.getTimeInput().getInput())) {
				Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			}
			return reached;
		});
		assertEquals(List.of(), escaped);
	}
}
