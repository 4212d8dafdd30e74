/*
 * Connects a chart viewer to an AlarmController's alarm state and maps alarms to direction icons.
 * The handler toggles an alarmed style class while a visual alarm is engaged and sets the chart's
 * alarm color from the latest triggered alarm. Listeners are weak, and hard references to them are
 * kept in the viewer's properties, so they stay active exactly as long as the viewer does.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmType;
import com.pelviria.roastingintelligence.ui.AlarmController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.awt.Color;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;

import org.jfree.chart.fx.ChartViewer;

public final class AlarmsUtil {

	private static final String CHAR_ALARMED_STYLE = "chart--alarmed";

	public static void addAlarmsBorderHandler(ChartViewer chartViewer, AlarmController alarmController) {

		// common listener for the various alarm events
		ChangeListener<Boolean> visualAlarmEngagedListener = (o, oldV, newV)-> {
			if (newV) {
				chartViewer.getStyleClass().add(CHAR_ALARMED_STYLE);
			} else {
				chartViewer.getStyleClass().remove(CHAR_ALARMED_STYLE);
			}
		};
		// Without this stored reference, only the weak wrapper would refer to the lambda, so it
		// could be garbage collected and the style would stop updating.
		chartViewer.getProperties().put("visualAlarmEngagedListener", visualAlarmEngagedListener);
		alarmController.viasualAlarmEngagedProperty().addListener(new WeakChangeListener<>(visualAlarmEngagedListener));
		// initialize the chart to its proper style
		if (alarmController.isViasualAlarmEngaged()) {
			// The listener fires only on changes, so the state already current is applied here
			// once.
			chartViewer.getStyleClass().add(CHAR_ALARMED_STYLE);
		}

		// add an holder right to the chart so that we can pick up the latest alarm without external list management
		ObservableList<AlarmController.TriggeredAlarmHolder> triggeredAlarms = alarmController.getTriggeredAlarms();
		ListChangeListener<AlarmController.TriggeredAlarmHolder> triggeredAlarmsListener = c -> updateAlarmedChartColor(chartViewer, triggeredAlarms);
		// we use weak listeners so we need to keep a hard reference to the listener
		chartViewer.getProperties().put("triggeredAlarmsListener", triggeredAlarmsListener);
		// Keeps the controller's list reachable from the viewer as well, alongside its listener.
		chartViewer.getProperties().put("triggeredAlarms", triggeredAlarms);
		triggeredAlarms.addListener(new WeakListChangeListener<>(triggeredAlarmsListener));
		// Sets the initial color in case alarms were already triggered before the handler was
		// installed.
		updateAlarmedChartColor(chartViewer, triggeredAlarms);
	}

	/**
	 * Measure-based alarms get vertical arrows and other types get horizontal ones, e.g. HIGHER
	 * gives ARROW_DOWN for a measure and ARROW_RIGHT otherwise.
	 */
	public static Icon iconForDirection(Alarm alarm) {
		boolean isMeasure = alarm.getType() == AlarmType.MEASURE_BASED;
		final Icon icon;
		switch (alarm.getTargetDirection()) {
		case HIGHER:
			icon = isMeasure ? Icon.ARROW_DOWN : Icon.ARROW_RIGHT;
			break;
		case LOWER:
			icon = isMeasure ? Icon.ARROW_UP : Icon.ARROW_LEFT;
			break;
		case ANY:
			icon = isMeasure ? Icon.REORDER : Icon.SWITCH;
			break;
		default:
			// Reached only if the direction enum gains a constant that has no case here.
			throw new IncompatibleClassChangeError();
		}
		return icon;
	}

	/**
	 * True for every measure-based alarm and for event-based alarms whose trigger is not "time";
	 * false for any other type.
	 */
	public static boolean hasDirection(Alarm alarm) {
		return (alarm.getType() == AlarmType.MEASURE_BASED)
				||
				(alarm.getType() == AlarmType.EVENT_BASED && ! "time".equals(alarm.getTrigger()));
	}

	private static String getAlarmedChartColorStyle(Color awtColor) {
		// Sets the CSS variable through setStyle, which replaces the viewer's whole inline style.
		return "-fx-color-alarmed-chart: #" + JavaFxUtil.colorToHexString(JavaFxUtil.colorFromAwt(awtColor));
	}

	private static void updateAlarmedChartColor(ChartViewer chartViewer, ObservableList<AlarmController.TriggeredAlarmHolder> triggeredAlarms) {
		// On an empty list the previous color stays; otherwise the color of the most recently
		// added alarm is used.
		if (!triggeredAlarms.isEmpty()) {
			// update the color for this chart
			chartViewer.setStyle(getAlarmedChartColorStyle(triggeredAlarms.get(triggeredAlarms.size() - 1).getAlarm().getVisualFeedbackColor()));
		}
	}

	private AlarmsUtil() {
	}

}
