/*
 * Edits one RoastingComment of a Commentable through fields for time, temperature, numeric value
 * and free text. init loads the comment and decides which editors show, and updateAndGetComment
 * commits pending text and writes the edits back. A changed time or temperature replaces the
 * comment with a new one in the Commentable; otherwise the comment is updated in place and
 * fireCommentUpdated is called. Enter in any field fires the update button.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.util.NumberUtils;
import com.pelviria.util.text.DurationFormat;

import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.util.converter.FormatStringConverter;
import javafx.util.converter.NumberStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

public class CommentEditor extends GridPane {

    /**
     * Shared by every instance and built with the format locale in effect when the class loads, so
     * later locale changes do not affect parsing.
     */
    private static NumberStringConverter converter = new NumberStringConverter(Locale.getDefault(Locale.Category.FORMAT));
    private static DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault(Locale.Category.FORMAT));

    private final Log log = LogFactory.getLog(CommentEditor.class);

    @FXML private Button cancelButton;
    @FXML private TextField commentEditor;
    @FXML private TextField timeEditor;
    @FXML private TextField tempEditor;
    @FXML private TextField valueEditor;
    @FXML private Label typeLabel;
    @FXML private Button updateButton;

    /**
     * The formatters hold the parsed values that updateComment reads; typed text only reaches them
     * after commitValue.
     */
    private final TextFormatter<Long> timeFormatter;
    private final TextFormatter<Number> tempFormatter;
    private final TextFormatter<Number> valueFormatter;
    private final Format timeFormat = DurationFormat.getDurationInstance(true);

    private RoastingComment comment;
    private Measure temperature;
    private Commentable commentable;

    public CommentEditor() {
        JavaFxUtil.loadComponent(this);
        updateButton.setGraphic(Icon.CHECK_MARK.load());
        timeFormatter = new TextFormatter<>(new FormatStringConverter<>(timeFormat));
        timeEditor.setTextFormatter(timeFormatter);
        tempFormatter = new TextFormatter<>(converter);
        tempEditor.setTextFormatter(tempFormatter);
        valueFormatter = new TextFormatter<>(converter);
        valueEditor.setTextFormatter(valueFormatter);

        // Enter is consumed so the field does no default Enter handling, and the update button's
        // own handler performs the update.
        timeEditor.addEventHandler(KeyEvent.KEY_PRESSED, event -> updateCommentOnEnter(event));
        tempEditor.addEventHandler(KeyEvent.KEY_PRESSED, event -> updateCommentOnEnter(event));
        valueEditor.addEventHandler(KeyEvent.KEY_PRESSED, event -> updateCommentOnEnter(event));
        commentEditor.addEventHandler(KeyEvent.KEY_PRESSED, event -> updateCommentOnEnter(event));

        // These bindings are re-evaluated only when typeLabel's text changes. init stores the new
        // comment before setting that text, so the re-evaluation sees the current comment.
        valueEditor.visibleProperty().bind(Bindings.createBooleanBinding(this::isValueVisible, typeLabel.textProperty()));
        commentEditor.visibleProperty().bind(Bindings.createBooleanBinding(this::isCommentVisible, typeLabel.textProperty()));
    }

    /**
     * comment must not be null because its event and time are read at once; temperature may be
     * null, which leaves the temperature field empty.
     */
    public void init(Commentable commentable, RoastingComment comment, Measure temperature) {
        this.commentable = commentable;
        this.comment = comment;
        this.temperature = temperature;

        typeLabel.setText(comment.getEvent() != null ? Messages.m_(comment.getEvent()) : Messages.m_("Text"));
        typeLabel.setGraphic(CommentLabel.iconForEvent(comment.getEvent()));
        typeLabel.setTooltip(new Tooltip(typeLabel.getText()));
        timeFormatter.setValue(comment.getTime());
        tempFormatter.setValue(temperature != null ? temperature.getAmount() : null);

        if (isValueVisible()) {
            // Puts the formatter back in case a previous init left this field in plain-text mode.
            valueEditor.setTextFormatter(valueFormatter);
            String valueText = StringUtils.trim(comment.getText());
            // For example "5" or " 5 " in the comment text becomes the number 5, while "high" is
            // not parsable and is shown as raw text with no formatter.
            if (NumberUtils.isParsable(valueText, decimalFormatSymbols)) {
                valueFormatter.setValue(converter.fromString(valueText));
            } else {
                // fallback for comments where numbers written in the comment.getText() is not recognized as a decimal number
                log.warn(MessageFormat.format("Comment value is not a number: \"{0}\". Using it as a plain text instead.", valueText));
                valueEditor.setTextFormatter(null);
                valueEditor.setText(valueText);
            }
        } else {
            valueFormatter.setValue(null);
        }

        commentEditor.setText(isCommentVisible() ? comment.getText() : null);

        // Deferred to a later pulse so focus goes to an editor whose visibility has been updated.
        // The choice tries the comment field, then the value field, then the temperature field.
        Platform.runLater(() -> {
            if (commentEditor.isVisible()) {
                commentEditor.selectAll();
                commentEditor.requestFocus();
            }
            else if (valueEditor.isVisible()) {
                valueEditor.selectAll();
                valueEditor.requestFocus();
            }
            else {
                tempEditor.selectAll();
                tempEditor.requestFocus();
            }
        });
    }

    /**
     * The text is chosen in order: comment field, raw value text in plain-text mode, or the parsed
     * number through Double.toString, so an entered 5 is stored as "5.0"; otherwise it is null.
     */
    private RoastingComment updateComment() {
        if (isCommentVisible()) {
            comment.setText(commentEditor.getText());
        } else if (isValueVisible() && valueEditor.getTextFormatter() == null) {
            comment.setText(StringUtils.trimToNull(valueEditor.getText()));
        } else if (isValueVisible() && valueFormatter.getValue() != null) {
            comment.setText(Double.toString(valueFormatter.getValue().doubleValue()));
        } else {
            comment.setText(null);
        }
        // A changed time wins over a changed temperature: the comment is removed and a new one is
        // added at the new time with the same event and the updated text.
        if (timeFormatter.getValue() != null && !timeFormatter.getValue().equals(comment.getTime())) {
            commentable.removeComment(comment);
            commentable.addComment(new RoastingComment(timeFormatter.getValue(), comment.getEvent(), comment.getText()));
        }
        else if (tempFormatter.getValue() != null && (temperature == null || !Double.valueOf(tempFormatter.getValue().doubleValue()).equals(temperature.getAmount()))) {
            Long time = commentable.getTimeForTemp(comment.getTime(), tempFormatter.getValue().doubleValue());
            if (time != null) {
                commentable.removeComment(comment);
                commentable.addComment(new RoastingComment(time, comment.getEvent(), comment.getText()));
            }
        }
        else {
            commentable.fireCommentUpdated(comment);
        }
        // Returns the edited original object, also when a new RoastingComment was added in its
        // place.
        return comment;
    }

    /**
     * Commits every field first so text still being typed reaches its formatter before
     * updateComment reads the values.
     */
    public RoastingComment updateAndGetComment() {
        timeEditor.commitValue();
        tempEditor.commitValue();
        valueEditor.commitValue();
        commentEditor.commitValue();
        return updateComment();
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getUpdateButton() {
        return updateButton;
    }

    /**
     * Free text is edited for comments without an event, and for firstCrack, secondCrack and
     * colorChange events only when they already carry non-empty text.
     */
    private boolean isCommentVisible() {
        String event = comment != null ? comment.getEvent() : null;
        return event == null || (("firstCrack".equals(event) || "secondCrack".equals(event) || "colorChange".equals(event)) && comment != null && StringUtils.isNotEmpty(comment.getText()));
    }

    /**
     * Only gas and airflow events carry a numeric value instead of free text.
     */
    private boolean isValueVisible() {
        String event = comment != null ? comment.getEvent() : null;
        return event != null && ("gas".equals(event) || "airflow".equals(event));
    }

    private void updateCommentOnEnter(KeyEvent e) {
        if (KeyCode.ENTER.equals(e.getCode())) {
            e.consume();
            updateButton.fire();
        }
    }
}
