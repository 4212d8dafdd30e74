/*
 * Exposes three interface preferences: the between-batch protocol flag, the timer type and the
 * stop-roasting confirmation flag. Callers load stored values through the setters and read the
 * edited values back through the getters. The timer type is kept as the selected toggle of a
 * ToggleGroup whose user data is matched against enum constant names.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;

/**
 * Preferences: Interface page.
 */
@SuppressWarnings("unused")
public class InterfacePreferencesPage extends GridPane implements Initializable {

	@FXML private CheckBox betweenBatchProtocolCheckbox;
	@FXML private ToggleGroup timerToggleGroup;
	@FXML private CheckBox stopRoastingConfirmationCheckbox;

	@SuppressWarnings("WeakerAccess")
	public InterfacePreferencesPage() {
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	public boolean isBetweenBatchProtocolEnabled() {
		return betweenBatchProtocolCheckbox.isSelected();
	}

	public void setBetweenBatchProtocolEnabled(boolean betweenBatchProtocolEnabled) {
		betweenBatchProtocolCheckbox.setSelected(betweenBatchProtocolEnabled);
	}

	public AppModel.TimerType getTimerType() {
		// The selected toggle's user data must be the exact name of an AppModel.TimerType
		// constant, because valueOf throws IllegalArgumentException for any other string.
		return AppModel.TimerType.valueOf(timerToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setTimerType(AppModel.TimerType timerType) {
		// A null timer type selects the toggle named after Defaults.TIMER_TYPE, so the group still
		// ends up with a selection.
		JavaFxUtil.selectToggle(timerToggleGroup, timerType != null ? timerType.name() : Defaults.TIMER_TYPE.name());
	}

	public boolean isStopRoastingConfirmationEnabled() {
		return stopRoastingConfirmationCheckbox.isSelected();
	}

	public void setStopRoastingConfirmationEnabled(boolean stopRoastingConfirmationEnabled) {
		this.stopRoastingConfirmationCheckbox.setSelected(stopRoastingConfirmationEnabled);
	}
}
