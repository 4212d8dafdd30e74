/*
 * Renders one WorkerTask as a card showing the title, the schedule or production frequency, the
 * overdue amount, assignee, description, comment, a missed or overdue marker and a status tag. The
 * constructor loads the layout, sets the icons and binds the visibility of each optional label to
 * its text being non-null, so init hides a label just by leaving its text null. init can be called
 * again for another task: it clears texts and prefix-matched style classes before filling them.
 * The menu button is visible only while editable is true, and it hands its click to the callback
 * given at construction.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;

public class TaskLabel extends GridPane {

    @FXML
    private Button menuButton;
    @FXML
    private Label missedLabel;
    @FXML
    private Label overdueLabel;
    @FXML
    private Label titleLabel;
    @FXML
    private Label dateLabel;
    @FXML
    private Label frequencyLabel;
    @FXML
    private Label overdueCountLabel;
    @FXML
    private Label assigneeLabel;
    @FXML
    private Label descriptionLabel;
    @FXML
    private Label commentLabel;
    @FXML
    private Label statusTag;

    /**
     * Controls the menu button's visibility through the binding set in the constructor.
     */
    private final BooleanProperty editable = new SimpleBooleanProperty();

    private final Consumer<ActionEvent> menuAction;

    private final MeasureFormat measureFormat = MeasureFormat.getInstance();

    public TaskLabel(Consumer<ActionEvent> menuAction) {
        JavaFxUtil.loadComponent(this);

        menuButton.setGraphic(Icon.SEE_MORE.load());
        menuButton.visibleProperty().bind(editable);

        missedLabel.setGraphic(Icon.CLOSE.load("icon--error"));
        overdueLabel.setGraphic(Icon.WARNING.load("icon--warning"));

        dateLabel.setGraphic(Icon.SCHEDULE.load());
        // A null text hides this label and the two below, which is why init resets them before
        // filling only those that fit the task's frequency.
        dateLabel.visibleProperty().bind(dateLabel.textProperty().isNotNull());

        frequencyLabel.setGraphic(Icon.SYNC.load());
        frequencyLabel.visibleProperty().bind(frequencyLabel.textProperty().isNotNull());

        overdueCountLabel.visibleProperty().bind(overdueCountLabel.textProperty().isNotNull());

        this.menuAction = menuAction;
    }

    public void init(WorkerTask item) {
        titleLabel.setText(item.getName());

        // Clears values left from a previous task, so labels not set below stay hidden.
        dateLabel.setText(null);
        frequencyLabel.setText(null);
        overdueCountLabel.setText(null);

        // Production-based frequencies show a threshold and the production past due. Every other
        // frequency is treated as time-based and shows a due date and overdue days.
        switch (item.getFrequency()) {
            case ROAST_VOLUME:
            case ROAST_DURATION:
                frequencyLabel.setText(Messages.m_("Every {0} roasted",
                        measureFormat.format(item.getProductionThreshold())));
                // A missing or zero due value leaves the overdue count hidden. Otherwise the
                // absolute value follows a plus sign, so -3 and 3 both show as +3 in the measure's
                // format.
                if (item.getDueProductionValue() != null && item.getDueProductionValue().getAmount() != 0) {
                    overdueCountLabel.setText(String.format("+%s",
                            measureFormat.format(item.getDueProductionValue().abs())));
                }
                break;
            case ROAST_NUMBER:
                // The threshold amount is truncated to int for the plural message, so a threshold
                // of 5.0 fills the pattern with 5.
                frequencyLabel.setText(Messages.p_("Every roast", "Every {0} roasts",
                        (int) item.getProductionThreshold().getAmount()));
                if (item.getDueProductionValue() != null && item.getDueProductionValue().getAmount() != 0) {
                    overdueCountLabel.setText(Messages.p_("+{0} roast", "+{0} roasts",
                            (int) item.getDueProductionValue().abs().getAmount()));
                }
                break;
            default:
                dateLabel.setText(item.getDueDate() != null ?
                        JavaFxUtil.formatDate(item.getDueDate()) :
                        null);
                // One-time tasks do not repeat, so their frequency label keeps its null text and
                // stays hidden.
                if (item.getFrequency() != WorkerTask.TaskFrequency.ONE_TIME) {
                    frequencyLabel.setText(Messages.m_(item.getFrequency().toString()));
                }
                overdueCountLabel.setText(item.getOverdueDays() != null ?
                        Messages.p_("+{0} day", "+{0} days", item.getOverdueDays().intValue()) :
                        null);
                break;
        }
        assigneeLabel.setText(item.getAssignedTo() != null ?
                item.getAssignedTo().getFullName() :
                Messages.m_("Anyone"));

        descriptionLabel.setText(item.getDetail());
        descriptionLabel.setVisible(StringUtils.isNotBlank(item.getDetail()));

        commentLabel.setText(item.getComment());
        commentLabel.setVisible(StringUtils.isNotBlank(item.getComment()));

        missedLabel.setVisible(item.isMissed());
        statusTag.setVisible(!item.isMissed());
        overdueLabel.setVisible(item.getOverdueDays() != null);

        // Removes the state classes set by an earlier init before adding at most one. Missed takes
        // precedence over closed, and closed takes precedence over overdue.
        getStyleClass().removeIf(c -> c.startsWith("task-label--"));
        if (item.isMissed()) {
            getStyleClass().add("task-label--missed");
        } else if (item.isClosed()) {
            getStyleClass().add("task-label--closed");
        } else if (item.getOverdueDays() != null) {
            getStyleClass().add("task-label--overdue");
        }

        // Statuses other than NOT_DONE and DONE still get their translated name as text, but no
        // tag-- class.
        statusTag.setText(Messages.m_(item.getStatus().name()));
        statusTag.getStyleClass().removeIf(c -> c.startsWith("tag--"));
        switch (item.getStatus()) {
            case NOT_DONE:
                statusTag.getStyleClass().add("tag--wontdo");
                break;
            case DONE:
                statusTag.getStyleClass().add("tag--done");
                break;
        }
    }

    public BooleanProperty editableProperty() {
        return editable;
    }

    public boolean isEditable() {
        return editable.get();
    }

    public void setEditable(boolean editable) {
        this.editable.set(editable);
    }

    @FXML
    protected void showMenu(ActionEvent e) {
        menuAction.accept(e);
    }
}
