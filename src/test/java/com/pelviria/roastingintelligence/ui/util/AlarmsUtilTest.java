package com.pelviria.roastingintelligence.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.listener.TriggeredAlarmEvent;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTargetDirection;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.ui.AlarmController;
import com.pelviria.util.model.Unit;

import java.awt.Color;


import org.jfree.chart.fx.ChartViewer;
import com.pelviria.roastingintelligence.ui.FxThread;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Measure;

class AlarmsUtilTest {

	private static Alarm measureAlarm(AlarmTargetDirection direction) {
		return Alarm.measureAlarmBuilder(AlarmTriggeringPhase.ROASTING, "beanTemperature", new Measure(200.0, Unit.CELSIUS))
				.withTargetDirection(direction).build();
	}

	@Test
	void onlyTimeAlarmsHaveNoDirection() {
		assertTrue(AlarmsUtil.hasDirection(measureAlarm(AlarmTargetDirection.ANY)));
		assertTrue(AlarmsUtil.hasDirection(Alarm.eventAlarmBuilder(AlarmTriggeringPhase.ROASTING, "firstCrack").build()));
		assertFalse(AlarmsUtil.hasDirection(Alarm.eventAlarmBuilder(AlarmTriggeringPhase.ROASTING, "time").build()));
	}

	@Test
	void measureAlarmsPointVerticallyAndEventAlarmsHorizontally() {
		assertEquals(Icon.ARROW_DOWN, AlarmsUtil.iconForDirection(measureAlarm(AlarmTargetDirection.HIGHER)));
		assertEquals(Icon.ARROW_RIGHT, AlarmsUtil.iconForDirection(Alarm.eventAlarmBuilder(AlarmTriggeringPhase.ROASTING, "firstCrack")
				.withTargetDirection(AlarmTargetDirection.HIGHER).build()));
	}

	@Test
	void triggeredVisualAlarmMarksTheChartInTheAlarmColor() throws Exception {
		ChartViewer marked = FxThread.call(() -> {
			AlarmController controller = new AlarmController();
			controller.setToastNotificationEnabled(false);
			ChartViewer viewer = new ChartViewer();
			AlarmsUtil.addAlarmsBorderHandler(viewer, controller);
			Alarm alarm = Alarm.alarmBuilder(measureAlarm(AlarmTargetDirection.ANY), true).withVisualFeedback(true)
					.withVisualFeedbackColor(Color.BLUE).build();
			controller.alarmTriggered(new TriggeredAlarmEvent(alarm, 0L, AlarmTriggeringPhase.ROASTING));
			return viewer;
		});
		assertTrue(marked.getStyleClass().contains("chart--alarmed"));
		assertEquals("-fx-color-alarmed-chart: #0000ff", marked.getStyle());
	}
}
