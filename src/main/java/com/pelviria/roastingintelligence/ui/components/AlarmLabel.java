/*
 * Shows one alarm as a grid row of icons, text, phase and an on/off switch, all filled from that
 * alarm in init, which has to run before the switch is used because the switch listener reads the
 * stored alarm. Flipping the switch does not change the alarm in place: it builds a copy with the
 * enabled flag inverted and passes it to alarmReplacer. The menu button just forwards its
 * ActionEvent to menuAction.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmType;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;

import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.shape.Circle;

import org.pelviria.roastingintelligence.util.Messages;

public class AlarmLabel extends GridPane {

    @FXML private Button menuButton;
    @FXML private ToggleSwitch enabledButton;
    @FXML private Label visibleIcon;
    @FXML private Label directionIcon;
    @FXML private Label audibleIcon;
    @FXML private Label textLabel;
    @FXML private Label phaseLabel;
    @FXML private Circle visiblePreview;

    private final ChangeListener<Boolean> enabledListener;
    private final Consumer<ActionEvent> menuAction;

    private Alarm alarm;

    public AlarmLabel(Consumer<ActionEvent> menuAction, Consumer<Alarm> alarmReplacer) {
        JavaFxUtil.loadComponent(this);
        this.menuAction = menuAction;
        // The listener ignores newValue and inverts the stored alarm's own enabled flag.
        this.enabledListener = (observable, oldValue, newValue) -> {
            alarmReplacer.accept(Alarm.alarmBuilder(alarm, true).withEnabled(!alarm.isEnabled()).build());
        };
        getStylesheets().add(JavaFxController.STYLE_SHEET);
    }

    public void init(Alarm alarm) {
        this.alarm = alarm;

        String directionTooltipText = null;
        // Event-based alarms whose trigger is not "time" describe direction relative to the event,
        // and measure-based alarms relative to the value's movement; every other alarm keeps a
        // null tooltip text.
        if (alarm.getType() == AlarmType.EVENT_BASED && !"time".equals(alarm.getTrigger())) {
            directionTooltipText = switch (alarm.getTargetDirection()) {
                case ANY -> Messages.m_("Triggered before and after event");
                case HIGHER -> Messages.m_("Triggered after event");
                case LOWER -> Messages.m_("Triggered before event");
            };
        } else if (alarm.getType() == AlarmType.MEASURE_BASED) {
            directionTooltipText = switch (alarm.getTargetDirection()) {
                case ANY -> Messages.m_("Triggered when increasing and decreasing");
                case HIGHER -> Messages.m_("Triggered when decreasing");
                case LOWER -> Messages.m_("Triggered when increasing");
            };
        }
        // A null tooltip removes any tooltip left over from a previous init call on this reused
        // row.
        directionIcon.setTooltip(directionTooltipText != null ? new Tooltip(directionTooltipText): null);
        directionIcon.setVisible(AlarmsUtil.hasDirection(alarm));
        directionIcon.setGraphic(AlarmsUtil.iconForDirection(alarm).load("icon--muted", 0.75));

        visiblePreview.setFill(JavaFxUtil.colorFromAwt(alarm.getVisualFeedbackColor()));
        visibleIcon.setVisible(alarm.isVisualFeedback());
        audibleIcon.setVisible(alarm.getAudibleFeedback() != null);

        // The text stays readable but is shown disabled when Alarm.isSupported rejects the alarm.
        textLabel.setDisable(!Alarm.isSupported(alarm));
        textLabel.setText(alarm.toString());
        textLabel.setTooltip(new Tooltip(alarm.toString()));

        // The phase enum's name() is used as the message key, so each phase constant needs a
        // matching translation entry.
        phaseLabel.setText(Messages.m_(alarm.getTriggeringPhase().name()));
        phaseLabel.setTooltip(new Tooltip(Messages.m_(alarm.getTriggeringPhase().name())));
        // Uses the same test as the event direction branch above: event-based, non-"time" alarms
        // get a disabled phase label.
        phaseLabel.setDisable(alarm.getType() == AlarmType.EVENT_BASED && !"time".equals(alarm.getTrigger()));

        // The listener is detached while the switch is synced to the alarm, so this programmatic
        // setOn does not reach alarmReplacer; it is attached again once the switch matches.
        enabledButton.onProperty().removeListener(enabledListener);
        enabledButton.setOn(alarm.isEnabled());
        enabledButton.onProperty().addListener(enabledListener);
        enabledButton.setTooltip(new Tooltip(alarm.isEnabled() ? Messages.m_("Disable") : Messages.m_("Enable")));
    }

    @FXML
    protected void showMenu(ActionEvent e) {
        menuAction.accept(e);
    }
}
