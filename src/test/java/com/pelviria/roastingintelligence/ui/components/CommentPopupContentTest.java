package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.roastingintelligence.ui.FxThread;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.Messages;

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

	@Test
	void textCommentsGetNoButtonAndOnlyAGivenGasValueIsAdded() throws Exception {
		Roast roast = new Roast();
		List<Integer> added = new ArrayList<>();
		List<String> buttons = FxThread.call(() -> {
			CommentPopupContent content = new CommentPopupContent(null, roast, new CommentPopupHeader());
			Stage popup = new Stage();
			popup.setScene(new Scene(content));
			content.getTimeInput().setValue(60000L);
			content.updateEventButtons(new String[] { Messages.TEXT_COMMENT, "firstCrack", "gas" });
			for (String value : new String[] { null, " ", "70" }) {
				content.getGasEditor().setText(value);
				content.getGasEditor().fireEvent(new ActionEvent());
				added.add(roast.getComments().size());
			}
			return content.getChildren().stream().filter(FlowPane.class::isInstance).flatMap(p -> ((FlowPane) p).getChildren().stream())
					.map(b -> ((Button) b).getText()).toList();
		});
		assertEquals(List.of(Messages.m_("firstCrack")), buttons);
		assertEquals(List.of(0, 0, 1), added);
		assertEquals(List.of("gas 70"), roast.getComments().stream().map(c -> c.getEvent() + " " + c.getText()).toList());
	}
}
