/*
 * Displays one roasting comment as a row: a stack of type, time and text labels, plus an optional
 * edit/delete column that is visible only while the owning list cell is hovered. init fills the
 * labels from a comment and an optional temperature. The longer init also sets a "due" CSS
 * pseudo-class, and reset clears the labels so a cell can reuse the label. The static iconForEvent
 * is also used by CommentPopupContent to put icons on its event buttons.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.layout.CommentsPanel;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.util.text.DurationFormat;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Shows a comment with its event icon, time, temperature and text.
 */
public class CommentLabel extends HBox {
	private final Label typeLabel = new Label();
	private final Label timeLabel = new Label();
	private final Label textLabel = new Label();
	private final VBox content = new VBox(typeLabel, timeLabel, textLabel);

	public CommentLabel() {
		getStyleClass().add("comment-label");
		content.getStyleClass().add("comment-label__content");
		textLabel.setWrapText(true);
		getChildren().add(content);
		// Called at construction so an unused label shows "-".
		reset();
	}

	public CommentLabel(CommentsPanel.CommentListCell cell) {
		this();
		Button editButton = new Button(Messages.m_("Edit"), Icon.EDIT.load());
		// Both buttons hand the work to the owning cell.
		editButton.setOnAction(e -> cell.startEdit());
		Button deleteButton = new Button(Messages.m_("Delete"), Icon.DELETE.load());
		deleteButton.setOnAction(e -> cell.delete());
		VBox actions = new VBox(editButton, deleteButton);
		for (Button button : new Button[] { editButton, deleteButton }) {
			button.getStyleClass().add("button--small-transparent");
			button.setMaxWidth(Double.MAX_VALUE);
		}
		// shown while the pointer is over the comment
		actions.visibleProperty().bind(cell.hoverProperty());
		// Lets the content take the spare width, so the action column stays at the right edge.
		HBox.setHgrow(content, Priority.ALWAYS);
		getChildren().add(actions);
	}

	/**
	 * A null event, meaning a text comment, gets the comment icon. gas, airflow and drumSpeed get
	 * their own icons, and any other name, such as firstCrack, gets the coffee bean.
	 */
	public static Node iconForEvent(String event) {
		if (event == null) {
			return Icon.COMMENT.load();
		}
		return switch (event) {
			case "gas" -> Icon.GAS.load();
			case "airflow" -> Icon.AIRFLOW.load();
			case "drumSpeed" -> Icon.DRUM_SPEED.load();
			default -> Icon.COFFEE_BEAN.load();
		};
	}

	public void init(RoastingComment comment, Measure temperature) {
		// A comment with no event is labelled "Text".
		typeLabel.setText(comment.getEvent() != null ? Messages.m_(comment.getEvent()) : Messages.m_("Text"));
		typeLabel.setGraphic(iconForEvent(comment.getEvent()));
		String time = DurationFormat.getDurationInstance(true).format(comment.getTime());
		// The temperature follows a " / " only when one is given.
		timeLabel.setText(temperature != null ? time + " / " + MeasureFormat.getInstance().format(temperature) : time);
		textLabel.setText(comment.getText());
		// Null or blank text hides the label. setManaged then follows, so the hidden label takes
		// no space. It is set once per init and is not bound.
		textLabel.setVisible(comment.getText() != null && !comment.getText().isBlank());
		textLabel.setManaged(textLabel.isVisible());
		// Makes the label visible again in case it was hidden.
		setVisible(true);
	}

	public void init(RoastingComment comment, Measure temperature, RoastingModel roastingModel, long duration, JavaFxApplicationState state) {
		init(comment, temperature);
		Measure current = roastingModel.getTempAtTime(duration);
		// && binds tighter than ||, so the comment is due when the current temperature has reached
		// the comment's temperature, or when its time has passed. Example: a comment at 300000 ms
		// is due at a duration of 310000 whatever the temperatures. At 250000, with a current
		// reading of 195 against 200, it is not due.
		content.pseudoClassStateChanged(javafx.css.PseudoClass.getPseudoClass("due"), current != null && temperature != null
				&& current.getAmount() >= temperature.getAmount() || comment.getTime() <= duration);
	}

	/**
	 * Only the texts and the icon are cleared; visibility and the text label's managed state are
	 * left as they are.
	 */
	public void reset() {
		typeLabel.setText("-");
		typeLabel.setGraphic(null);
		timeLabel.setText(null);
		textLabel.setText(null);
	}

	public void addContentStyleClass(String styleClass) {
		content.getStyleClass().add(styleClass);
	}

	public void removeContentStyleClass(String styleClass) {
		content.getStyleClass().remove(styleClass);
	}
}
