/*
 * Builds the body of the add-comment popup: a time editor, a temperature editor shown only after
 * initTempInput, gas and airflow fields, event buttons and a note field. updateEventButtons
 * rebuilds the buttons from an event list and pre-fills the gas and airflow fields through the
 * optional value provider. For that pre-fill, the provider and the time must be set before the
 * call. Every way of submitting ends in addComment. It takes the comment's time from the
 * temperature when the model can map it, otherwise from the time editor. It then adds a
 * RoastingComment to the Commentable and hides the window.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.text.NumberFormat;
import java.util.function.BiFunction;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * The content of the comment pop over: time (or temperature), control values, event buttons and a note.
 */
public class CommentPopupContent extends VBox {
	/**
	 * Formats the pre-filled gas and airflow values in the default locale.
	 */
	public static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();

	/**
	 * Provides the current value of a control channel of a roast at a given time.
	 */
	public static class RoastingModelValueProvider implements BiFunction<String, Long, Double> {
		private final RoastingModel roastingModel;

		public RoastingModelValueProvider(RoastingModel roastingModel) {
			this.roastingModel = roastingModel;
		}

		/**
		 * Returns null when the roast has no channel by that name or the channel has no curve;
		 * otherwise returns the curve's value at the given time.
		 */
		@Override
		public Double apply(String measure, Long time) {
			Channel channel = roastingModel.getChannel(measure);
			CurveModel curve = channel != null ? roastingModel.getCurveModel(channel) : null;
			return curve != null ? curve.getValue(time) : null;
		}
	}

	/**
	 * Receives the new comments and maps a temperature to a time.
	 */
	private final Commentable model;
	private final TimeEditor timeInput = new TimeEditor();
	private final MeasureEditor tempInput = new MeasureEditor();
	private final TextField gasEditor = new TextField();
	private final TextField airEditor = new TextField();
	private final TextField noteInput = new TextField();
	private final FlowPane eventButtons = new FlowPane(4, 4);
	/**
	 * Optional; while it is null the gas and airflow fields are not pre-filled.
	 */
	private RoastingModelValueProvider commentValueProvider;

	public CommentPopupContent(Preferences preferences, Commentable model, CommentPopupHeader header) {
		this.model = model;
		getStyleClass().add("comment-popup-content");
		setSpacing(8);
		// Hidden until initTempInput. The managed state is bound to visibility, so the hidden
		// editor takes no space.
		tempInput.setVisible(false);
		tempInput.managedProperty().bind(tempInput.visibleProperty());
		gasEditor.setPromptText(Messages.m_("gas"));
		airEditor.setPromptText(Messages.m_("airflow"));
		noteInput.setPromptText(Messages.m_("Note"));
		// Each field is wrapped in its own HBox so that updateEventButtons can hide it through
		// getParent(), and the bound managed state removes the hidden box from the layout.
		HBox gasBox = new HBox(gasEditor);
		HBox airBox = new HBox(airEditor);
		gasBox.managedProperty().bind(gasBox.visibleProperty());
		airBox.managedProperty().bind(airBox.visibleProperty());
		// Enter submits the field's text as the comment text, with "gas" or "airflow" as the
		// event. Blank text adds nothing.
		gasEditor.setOnAction(e -> addValueComment("gas", gasEditor.getText()));
		airEditor.setOnAction(e -> addValueComment("airflow", airEditor.getText()));
		noteInput.setOnKeyPressed(e -> {
			// Enter with a non-blank note adds a text comment, which has a null event.
			if (e.getCode() == KeyCode.ENTER && !noteInput.getText().isBlank()) {
				addComment(null, noteInput.getText());
			}
		});
		// Enter anywhere in the popup stays in it: it must not reach the window's focused button (e.g. Stop)
		addEventHandler(KeyEvent.KEY_PRESSED, e -> {
			if (e.getCode() == KeyCode.ENTER) {
				e.consume();
			}
		});
		getChildren().addAll(new HBox(8, timeInput, tempInput), gasBox, airBox, eventButtons, noteInput);
		header.setText(Messages.m_("Add comment"));
	}

	public void initTempInput(Unit unit) {
		tempInput.setUnit(unit);
		tempInput.setVisible(true);
	}

	public void setCommentValueProvider(RoastingModelValueProvider commentValueProvider) {
		this.commentValueProvider = commentValueProvider;
	}

	/**
	 * Rebuilds from scratch: it clears the buttons, hides both value boxes, then shows only what
	 * the list names. For example, {"gas", "firstCrack"} shows the pre-filled gas box, leaves
	 * airflow hidden and adds one firstCrack button. The constructor must have wrapped the
	 * editors, because getParent() is used here.
	 */
	public void updateEventButtons(String[] events) {
		eventButtons.getChildren().clear();
		gasEditor.getParent().setVisible(false);
		airEditor.getParent().setVisible(false);
		for (String event : events) {
			if ("gas".equals(event) || "airflow".equals(event)) {
				TextField editor = "gas".equals(event) ? gasEditor : airEditor;
				editor.getParent().setVisible(true);
				// The value is read once for the current time and is not refreshed if the time
				// changes later.
				Double value = commentValueProvider != null && timeInput.getValue() != null ? commentValueProvider.apply(event, timeInput.getValue()) : null;
				editor.setText(value != null ? NUMBER_FORMAT.format(value) : null);
				continue;
			}
			if (Messages.TEXT_COMMENT.equals(event)) {
				continue; // text comments are made by the note field
			}
			Button button = new Button(Messages.m_(event), CommentLabel.iconForEvent(event));
			// The note is read when the button is clicked: if it is non-blank it becomes the
			// comment text, otherwise the text is null.
			button.setOnAction(e -> addComment(event, noteInput.getText().isBlank() ? null : noteInput.getText()));
			eventButtons.getChildren().add(button);
		}
		// Clears the note so each rebuild starts with an empty field.
		noteInput.clear();
	}

	private void addValueComment(String event, String value) {
		if (value != null && !value.isBlank()) {
			addComment(event, value);
		}
	}

	private void addComment(String event, String text) {
		Long time = timeInput.getValue();
		// A visible temperature with a value wins over the time editor. For example, 200 with the
		// model returning 412000 gives a comment at 412000. If the model returns null, the edited
		// time is used.
		if (tempInput.isVisible() && tempInput.getValue() != null) {
			Long tempTime = model.getTimeForTemp(tempInput.getValue().doubleValue());
			time = tempTime != null ? tempTime : time;
		}
		// With no time at all, nothing is added and the popup stays open.
		if (time == null) {
			return;
		}
		model.addComment(new RoastingComment(time, event, text));
		noteInput.clear();
		// Expects this content to be shown in a window, because it closes that window after adding
		// the comment.
		getScene().getWindow().hide();
	}

	public TimeEditor getTimeInput() {
		return timeInput;
	}

	public MeasureEditor getTempInput() {
		return tempInput;
	}

	public TextField getGasEditor() {
		return gasEditor;
	}

	public TextField getAirEditor() {
		return airEditor;
	}

	public TextField getNoteInput() {
		return noteInput;
	}
}
