/*
 * Shows one triggered alarm as a row. init copies the alarm held by an
 * AlarmController.TriggeredAlarmHolder into labels, icons and a colour preview. It keeps the icon
 * and the in-progress style live by listening to the holder's dismissed and progress properties.
 * The clear button only forwards its event to the handler given at construction, so removing the
 * row is left to that handler. init dereferences every @FXML field, so they must be injected
 * before it runs.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.listener.TriggeredAlarmEvent;
import com.pelviria.roastingintelligence.model.alarms.AlarmType;
import com.pelviria.roastingintelligence.ui.AlarmController;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;

import java.text.MessageFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.shape.Circle;

import org.pelviria.roastingintelligence.util.Messages;

public class TriggeredAlarmLabel extends GridPane {

    /**
     * Style class present while the holder's progress is above zero. The listener below checks
     * contains first, so a change adds the class at most once.
     */
    private static final String IN_PROGRESS_STYLE = "in-progress";
    @FXML
    private Button clearButton;
    
    @FXML
    private Label icon;
    
    @FXML
    private Label directionIcon;
    
    @FXML 
    private Label visibleIcon;
    
    @FXML 
    private Label audibleIcon;
    
    @FXML
    private Label textLabel;
    
    @FXML
    private Label timeLabel;
    
    @FXML 
    private Circle visiblePreview;
    
    /**
     * These listeners are kept in final fields and registered through WeakChangeListener wrappers.
     * The holder's properties therefore do not keep this row reachable, while the row keeps its
     * listeners alive as long as it exists. When the holder becomes dismissed, the icon is hidden.
     */
    private final ChangeListener<Boolean> dismissedListener = (observable, oldValue, newValue) -> icon.setVisible(!newValue);
    private final ChangeListener<Number> progressListener = (observable, oldValue, newValue) -> {
    	if(newValue.doubleValue() > 0 ) {
       	 if(!getStyleClass().contains(IN_PROGRESS_STYLE)) {
       		 getStyleClass().add(IN_PROGRESS_STYLE);
       	 }
       } else {
       	 getStyleClass().remove(IN_PROGRESS_STYLE);
       }
   };
    private final EventHandler<ActionEvent> clearAction;
    private AlarmController.TriggeredAlarmHolder alarmHolder;


    /**
     * The stylesheet is appended after the component is loaded. clearAction is only stored here
     * and is first used when the clear button fires.
     */
    public TriggeredAlarmLabel(EventHandler<ActionEvent> clearAction) {
        JavaFxUtil.loadComponent(this);
        this.clearAction = clearAction;
        getStylesheets().add(JavaFxController.STYLE_SHEET);
    }
    
    public Button getClearButton() {
        return clearButton;
    }

    public AlarmController.TriggeredAlarmHolder getAlarmHolder() {
		return alarmHolder;
	}



	public void init(AlarmController.TriggeredAlarmHolder alarmHolder) {
		this.alarmHolder = alarmHolder;
        String directionTooltipText = null;
        if(alarmHolder.getAlarm().getType() == AlarmType.EVENT_BASED && !"time".equals(alarmHolder.getAlarm().getTrigger())) {
        	directionTooltipText = switch(alarmHolder.getAlarm().getTargetDirection()) {
        		case ANY -> Messages.m_("Triggered before and after event");
        		case LOWER -> Messages.m_("Triggered before event");
        		case HIGHER -> Messages.m_("Triggered after event");
        	};
        } else if(alarmHolder.getAlarm().getType() == AlarmType.MEASURE_BASED) {
        	directionTooltipText = switch(alarmHolder.getAlarm().getTargetDirection()) {
        		case ANY -> Messages.m_("Triggered when increasing and decreasing");
        		case LOWER -> Messages.m_("Triggered when increasing");
        		case HIGHER -> Messages.m_("Triggered when decreasing");
        	};
        }
        directionIcon.setTooltip(directionTooltipText != null ? new Tooltip(directionTooltipText) : null);
        directionIcon.setVisible(AlarmsUtil.hasDirection(alarmHolder.getAlarm()));
    	directionIcon.setGraphic(AlarmsUtil.iconForDirection(alarmHolder.getAlarm()).load("icon--muted", 0.75));
        
        visiblePreview.setFill(JavaFxUtil.colorFromAwt(alarmHolder.getAlarm().getVisualFeedbackColor()));
        
        visibleIcon.setVisible(alarmHolder.getAlarm().isVisualFeedback());
        audibleIcon.setVisible(alarmHolder.getAlarm().getAudibleFeedback() != null);
        
        icon.setVisible(!alarmHolder.isDismissed());
		alarmHolder.dismissedProperty().addListener(new WeakChangeListener<Boolean>(dismissedListener));
		
		// Sets the style from the current progress, because the listener only reacts to later
		// changes. For example, a progress of 0.4 adds the class and 0 removes it.
		if(alarmHolder.getProgress() > 0) {
			 getStyleClass().add(IN_PROGRESS_STYLE);
		} else {
			 getStyleClass().remove(IN_PROGRESS_STYLE);
		}
		alarmHolder.progressProperty().addListener(new WeakChangeListener<Number>(progressListener));
		
        textLabel.setText(alarmHolder.getAlarm().toString());
        textLabel.setTooltip(new Tooltip(textLabel.getText()));
        
        TriggeredAlarmEvent event = alarmHolder.getTriggeredAlarmEvent();
        // The trigger time is formatted as mm:ss, so hours are dropped: a value at 1 h 2 min 5 s
        // reads 02:05. The actual trigger time uses HH:mm:ss and is followed by the translated
        // name of the trigger phase.
        timeLabel.setText(MessageFormat.format("{0,time,mm:ss} ({1,time,HH:mm:ss}) {2}", 
                event.getTriggerTime(), event.getActualTriggerTime(), Messages.m_(event.getTriggerPhase().name())));
        timeLabel.setTooltip(new Tooltip(timeLabel.getText()));
    }
    
    @FXML
    protected void clear(ActionEvent e) {
        clearAction.handle(e);
    }

}
