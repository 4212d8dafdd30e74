/*
 * Edits the rate-of-rise settings: a smoothing mode held in a toggle group and a RoR interval in
 * seconds chosen from Defaults.RISE_RATES. When the interval changes, this page reaches into
 * ChartPreferencesPage through the shared PreferencesWindowController.Context. It moves the
 * chart's RoR maximum along only while that maximum still equals the default derived from the old
 * interval.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.FormComponent;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.util.RendererListCell;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Smoothing;

/**
 * Preferences: RoR page
 */
@SuppressWarnings("unused")
public class RorPreferencesPage extends GridPane implements Initializable {

	@FXML private ToggleGroup rorSmoothingToggleGroup;
	@FXML private ComboBox<Integer> rorComboBox;

	@FXML private FormComponent timeExpressionForm;

	@SuppressWarnings("WeakerAccess")
	public RorPreferencesPage() {
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Intervals render with a seconds suffix, for example 60 as "60s".
		Function<Integer, String> renderFunction = v -> v + "s";
		rorComboBox.setItems(FXCollections.observableArrayList(Defaults.RISE_RATES));
		rorComboBox.setButtonCell(new RendererListCell<>(renderFunction));
		rorComboBox.setCellFactory(listView -> new RendererListCell<>(renderFunction));
		// The value 60 is set before the listener below is registered, so the initial value never
		// touches the chart page.
		rorComboBox.setValue(60);

		// move the chart's RoR maximum along while it still has the default for the previous RoR
		rorValueProperty().addListener((observable, oldValue, newValue) -> {
			// The first assignment has no old value and is skipped. Going from 60 to 90, for
			// example, derives the old default from 60 × 0.94 = 56.4 and the new one from 90 ×
			// 0.94 = 84.6, both passed through roundHalfToEven and context.getDefault. A chart
			// maximum the user set to a different value is left alone.
			if (oldValue != null) {
				PreferencesWindowController.Context context = PreferencesWindowController.Context.get();
				int oldDefault = context.getDefault(MathUtil.roundHalfToEven(oldValue * 0.94, 0), true);
				ChartPreferencesPage chartPreferencesPage = context.getPage(ChartPreferencesPage.class);
				if (chartPreferencesPage.getChartRorMax() == oldDefault) {
					int newDefault = context.getDefault(MathUtil.roundHalfToEven(newValue * 0.94, 0), true);
					chartPreferencesPage.setChartRorMax(newDefault);
				}
			}
		});

		// add arrow to titles
		PreferencesWindowController.addTitleArrow(timeExpressionForm);
	}

	public Smoothing getRorSmoothing() {
		return Smoothing.valueOf(rorSmoothingToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setRorSmoothing(Smoothing smoothing) {
		// The toggle is chosen by the constant's name, which must match a toggle's user data so
		// that getRorSmoothing can read it back.
		JavaFxUtil.selectToggle(rorSmoothingToggleGroup, smoothing.name());
	}

	public int getRor() {
		return rorComboBox.getValue();
	}

	public void setRor(int ror) {
		rorComboBox.setValue(ror);
	}

	/**
	 * This exposes the combo's value property as read-only, so other code can observe interval
	 * changes without setting the value directly.
	 */
	public ReadOnlyObjectProperty<Integer> rorValueProperty() {
		return rorComboBox.valueProperty();
	}
}
