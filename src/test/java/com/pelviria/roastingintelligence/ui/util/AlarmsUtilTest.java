/*
 * Checks AlarmsUtil's direction rules and icons for measure and event alarms, and the chart
 * marking when a visual alarm triggers. It also checks that the alarm editor refuses to save a
 * measure alarm without a target and leaves the stored alarms untouched. The last test shows a
 * real sidebar in a stage and polls for the editor that the Add button opens.
 */
package com.pelviria.roastingintelligence.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.listener.TriggeredAlarmEvent;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTargetDirection;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.ui.AlarmController;
import com.pelviria.roastingintelligence.ui.components.AlarmEditor;
import com.pelviria.roastingintelligence.ui.layout.AlarmsSidebar;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.jfree.chart.fx.ChartViewer;
import com.pelviria.roastingintelligence.ui.FxThread;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Measure;

class AlarmsUtilTest {

	/**
	 * Builds a roasting-phase bean-temperature alarm at 200 °C with the given target direction.
	 */
	private static Alarm measureAlarm(AlarmTargetDirection direction) {
		return Alarm.measureAlarmBuilder(AlarmTriggeringPhase.ROASTING, "beanTemperature", new Measure(200.0, Unit.CELSIUS))
				.withTargetDirection(direction).build();
	}

	@Test
	void onlyTimeAlarmsHaveNoDirection() {
		// Direction ANY still counts as having a direction, and an event alarm on "time" is the
		// only case here without one.
		assertTrue(AlarmsUtil.hasDirection(measureAlarm(AlarmTargetDirection.ANY)));
		assertTrue(AlarmsUtil.hasDirection(Alarm.eventAlarmBuilder(AlarmTriggeringPhase.ROASTING, "firstCrack").build()));
		assertFalse(AlarmsUtil.hasDirection(Alarm.eventAlarmBuilder(AlarmTriggeringPhase.ROASTING, "time").build()));
	}

	@Test
	void measureAlarmsPointVerticallyAndEventAlarmsHorizontally() {
		// A measure alarm aimed HIGHER shows the down arrow, while the same direction on an event
		// alarm shows the right arrow.
		assertEquals(Icon.ARROW_DOWN, AlarmsUtil.iconForDirection(measureAlarm(AlarmTargetDirection.HIGHER)));
		assertEquals(Icon.ARROW_RIGHT, AlarmsUtil.iconForDirection(Alarm.eventAlarmBuilder(AlarmTriggeringPhase.ROASTING, "firstCrack")
				.withTargetDirection(AlarmTargetDirection.HIGHER).build()));
	}

	@Test
	void triggeredVisualAlarmMarksTheChartInTheAlarmColor() throws Exception {
		ChartViewer marked = FxThread.call(() -> {
			AlarmController controller = new AlarmController();
			// With toasts off, the visible effect checked here rests on the chart handler alone.
			controller.setToastNotificationEnabled(false);
			ChartViewer viewer = new ChartViewer();
			// The handler is attached before the alarm fires, so it receives the trigger event.
			AlarmsUtil.addAlarmsBorderHandler(viewer, controller);
			Alarm alarm = Alarm.alarmBuilder(measureAlarm(AlarmTargetDirection.ANY), true).withVisualFeedback(true)
					.withVisualFeedbackColor(Color.BLUE).build();
			controller.alarmTriggered(new TriggeredAlarmEvent(alarm, 0L, AlarmTriggeringPhase.ROASTING));
			return viewer;
		});
		assertTrue(marked.getStyleClass().contains("chart--alarmed"));
		// java.awt.Color.BLUE is red 0, green 0, blue 255, which the style writes as #0000ff.
		assertEquals("-fx-color-alarmed-chart: #0000ff", marked.getStyle());
	}

	@Test
	void measureAlarmWithoutTargetIsNotBuiltAndTheEditorsSaveLeavesTheAlarmsUnchanged() throws Exception {
		// Building a measure alarm with a null target throws IllegalStateException, the same
		// exception the editor's save is expected to pass on below.
		assertThrows(IllegalStateException.class, () -> Alarm.measureAlarmBuilder(AlarmTriggeringPhase.ROASTING, "beanTemperature", null).build());

		AlarmController controller = new AlarmController();
		AlarmsSidebar sidebar = FxThread.call(() -> {
			AlarmsSidebar alarmsSidebar = new AlarmsSidebar();
			controller.initSidebar(alarmsSidebar);
			Stage stage = new Stage();
			// Showing the stage gives the sidebar a window, so the Add button's action and the
			// later lookups run on a live scene graph.
			stage.setScene(new Scene(alarmsSidebar, 400, 800));
			stage.show();
			alarmsSidebar.getAddButton().fire();
			return alarmsSidebar;
		});
		// Add opens the new alarm in the editor a few pulses later
		AlarmEditor editor = null;
		// Polls up to 50 times, 100 ms apart, which is about five seconds at most. Each lookup
		// runs through FxThread.call.
		for (int i = 0; i < 50 && editor == null; i++) {
			Thread.sleep(100);
			editor = FxThread.call(() -> (AlarmEditor) sidebar.lookup("AlarmEditor"));
		}
		// editor is reassigned in the loop and so cannot be captured by the lambda below; this
		// final copy can.
		AlarmEditor beanTemperatureWithoutTarget = editor;
		FxThread.call(() -> {
			// the first trigger is the bean temperature; its target stays empty
			((ComboBox<?>) beanTemperatureWithoutTarget.lookup("#triggerSelector")).getSelectionModel().select(0);
			// Save lets the builder's IllegalStateException escape from fire.
			assertThrows(IllegalStateException.class, beanTemperatureWithoutTarget.getSaveButton()::fire);
			// An editing index of 0 or more means the list is still editing the alarm after the
			// failed save.
			assertTrue(sidebar.getAlarmsEmptyStateList().getListView().getEditingIndex() >= 0);
			return null;
		});
		// The alarm service holds no alarm, so the failed save added nothing.
		assertEquals(List.of(), controller.getAlarmService().getAlarms());
	}
}
