/*
 * Exercises the comment popup, the comments panel and the comment editor on the JavaFX thread. It
 * covers ENTER handling in the popup's fields, which event buttons appear, and when a gas value
 * becomes a comment. It also covers the edit and delete actions that hovering a row reveals. Last,
 * it checks how one editor reused for two rows fills in their values.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.roastingintelligence.ui.layout.CommentsPanel;
import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.Messages;

class CommentPopupContentTest {

	@Test
	void enterInTheBlankNoteOrTheTimeFieldStaysInThePopup() throws Exception {
		List<KeyCode> escaped = FxThread.call(() -> {
			CommentPopupContent content = new CommentPopupContent(null, null, new CommentPopupHeader());
			StackPane window = new StackPane(content);
			// The Scene lets applyCss build the skins before key events are fired at the fields.
			new Scene(window).getRoot().applyCss();
			List<KeyCode> reached = new ArrayList<>();
			// The handler on the surrounding pane records every KEY_PRESSED that bubbles up out of
			// the popup.
			window.addEventHandler(KeyEvent.KEY_PRESSED, e -> reached.add(e.getCode()));
			for (Node field : List.of(content.getNoteInput(), content.getTimeInput().getInput())) {
				Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			}
			return reached;
		});
		// An empty list means both ENTER presses stayed inside the popup.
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
			// The comment time is set to one minute in.
			content.getTimeInput().setValue(60000L);
			// Of the three types given, only firstCrack is expected to get a button.
			content.updateEventButtons(new String[] { Messages.TEXT_COMMENT, "firstCrack", "gas" });
			// null and a blank value add nothing, while 70 adds one comment, so the counts go 0,
			// 0, 1.
			for (String value : new String[] { null, " ", "70" }) {
				content.getGasEditor().setText(value);
				content.getGasEditor().fireEvent(new ActionEvent());
				added.add(roast.getComments().size());
			}
			// Button texts are collected from each FlowPane child of the content.
			return content.getChildren().stream().filter(FlowPane.class::isInstance).flatMap(p -> ((FlowPane) p).getChildren().stream())
					.map(b -> ((Button) b).getText()).toList();
		});
		assertEquals(List.of(Messages.m_("firstCrack")), buttons);
		assertEquals(List.of(0, 0, 1), added);
		assertEquals(List.of("gas 70"), roast.getComments().stream().map(c -> c.getEvent() + " " + c.getText()).toList());
	}

	@Test
	void hoveringACommentShowsEditAndDeleteWhichOpenItsEditorOrRemoveIt() throws Exception {
		Roast roast = new Roast();
		roast.getCurves().put(Measures.BEAN_TEMPERATURE, new Curve(Unit.CELSIUS));
		roast.addComment(new RoastingComment(60000L, null, "smoky"));
		roast.addComment(new RoastingComment(102000L, "gas", "70"));
		// A Robot has to be created on the FX thread.
		Robot robot = FxThread.call(Robot::new);
		List<CommentsPanel.CommentListCell> cells = FxThread.call(() -> {
			CommentsPanel panel = new CommentsPanel();
			panel.init(roast);
			Stage stage = new Stage();
			stage.setScene(new Scene(panel, 320, 400));
			stage.show();
			panel.layout();
			// Empty rows of the list are dropped, so only cells holding a comment remain.
			return panel.lookupAll(".list-cell").stream().map(CommentsPanel.CommentListCell.class::cast).filter(c -> c.getItem() != null).toList();
		});
		CommentsPanel.CommentListCell cell = cells.get(0);
		Button edit = FxThread.call(() -> (Button) cell.lookupAll(".button").stream()
				.filter(b -> Messages.m_("Edit").equals(((Button) b).getText())).findFirst().orElseThrow());
		List<Boolean> shown = new ArrayList<>();
		for (boolean over : new boolean[] { true, false }) {
			FxThread.call(() -> {
				// Moves the real pointer to the cell's centre first, then away to the screen
				// corner.
				robot.mouseMove(over ? cell.localToScreen(cell.getWidth() / 2, cell.getHeight() / 2) : new Point2D(0, 0));
				return null;
			});
			// Waits so the hover change is processed before the visibility of the button row is
			// read.
			Thread.sleep(500);
			shown.add(FxThread.call(() -> edit.getParent().isVisible()));
		}
		assertEquals(List.of(true, false), shown);

		FxThread.call(() -> {
			edit.fire();
			return null;
		});
		// Edit puts a CommentEditor into the cell as its graphic.
		assertTrue(FxThread.call(() -> cell.getGraphic() instanceof CommentEditor));
		FxThread.call(() -> {
			((Button) cells.get(1).lookupAll(".button").stream()
					.filter(b -> Messages.m_("Delete").equals(((Button) b).getText())).findFirst().orElseThrow()).fire();
			return null;
		});
		// Deleting the second row removed the gas comment and left smoky.
		assertEquals(List.of("smoky"), roast.getComments().stream().map(RoastingComment::getText).toList());
	}

	@Test
	void aValueCommentWithoutANumberTakesItsTypedTextAndTheNextGasCommentItsNumber() throws Exception {
		Roast roast = new Roast();
		RoastingComment blank = new RoastingComment(60000L, "gas", null);
		RoastingComment gas = new RoastingComment(90000L, "gas", "75");
		roast.addComment(blank);
		roast.addComment(gas);
		List<String> seen = FxThread.call(() -> {
			// the Comments panel's one editor, used for one row after the other
			CommentEditor editor = new CommentEditor();
			// The numeric value field inside the editor.
			TextField value = (TextField) editor.lookup("#valueEditor");
			List<String> texts = new ArrayList<>();
			editor.init(roast, blank, null);
			value.setText("65");
			texts.add(editor.updateAndGetComment().getText());
			editor.init(roast, gas, null);
			texts.add(value.getText());
			value.setText("72");
			texts.add(editor.updateAndGetComment().getText());
			return texts;
		});
		// 65 is taken as typed for the blank comment. 75 is then loaded from the gas comment's
		// text, and saving 72 gives back 72.0.
		assertEquals(List.of("65", "75", "72.0"), seen);
	}
}
