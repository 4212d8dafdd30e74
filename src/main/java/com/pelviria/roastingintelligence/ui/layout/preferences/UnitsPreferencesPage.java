/*
 * Backs the units preferences page: three toggle groups choose the weight, temperature and
 * pressure units, and two combo boxes choose roast value units. Each toggle carries a Unit
 * constant name as user data. The getters parse that name with Unit.valueOf, and the setters
 * select a toggle by the same name. The smart preferences page reads the temperature unit from
 * here to build its threshold defaults.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.TranslatedListCell;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.Defaults;

public class UnitsPreferencesPage extends GridPane implements Initializable {

	@FXML
	private ToggleGroup weightUnitToggleGroup;

	@FXML
	private ToggleGroup temperatureUnitToggleGroup;

	@FXML
	private ToggleGroup pressureUnitToggleGroup;

	@FXML
	private ComboBox<Unit> roastValueUnitComboBox;

	@FXML
	private ComboBox<Unit> roastValue2UnitComboBox;

	public UnitsPreferencesPage() {
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		// Both combo boxes get translated cells for the button and the dropdown list, and their
		// items are replaced with Defaults.ROAST_VALUES.
		for (ComboBox<Unit> unitComboBox : Arrays.asList(roastValueUnitComboBox, roastValue2UnitComboBox)) {
			unitComboBox.setButtonCell(new TranslatedListCell<>());
			unitComboBox.setCellFactory(listView -> new TranslatedListCell<>());
			unitComboBox.getItems().setAll(Defaults.ROAST_VALUES);
		}
	}

	public Unit getWeightUnit() {
		// A toggle must be selected, or getSelectedToggle returns null and this throws. Its user
		// data must name a Unit constant, or valueOf throws IllegalArgumentException.
		return Unit.valueOf((weightUnitToggleGroup.getSelectedToggle().getUserData()).toString());
	}

	public void setWeightUnit(final Unit unit) {
		// Passes the enum name, the same form the getter parses back from user data.
		JavaFxUtil.selectToggle(weightUnitToggleGroup, unit.name());
	}

	public ToggleGroup getWeightUnitToggleGroup() {
		return weightUnitToggleGroup;
	}

	public Unit getTemperatureUnit() {
		return Unit.valueOf((temperatureUnitToggleGroup.getSelectedToggle().getUserData()).toString());
	}

	public void setTemperatureUnit(final Unit unit) {
		JavaFxUtil.selectToggle(temperatureUnitToggleGroup, unit.name());
	}

	public ToggleGroup getTemperatureUnitToggleGroup() {
		return temperatureUnitToggleGroup;
	}

	public Unit getPressureUnit() {
		return Unit.valueOf((pressureUnitToggleGroup.getSelectedToggle().getUserData()).toString());
	}

	public void setPressureUnit(final Unit unit) {
		JavaFxUtil.selectToggle(pressureUnitToggleGroup, unit.name());
	}

	public ToggleGroup getPressureUnitToggleGroup() {
		return pressureUnitToggleGroup;
	}

	public Unit getRoastValueUnit() {
		// Returns null while nothing is selected.
		return roastValueUnitComboBox.getValue();
	}

	public void setRoastValueUnit(Unit unit) {
		roastValueUnitComboBox.getSelectionModel().select(unit);
	}

	public Unit getRoastValue2Unit() {
		return roastValue2UnitComboBox.getValue();
	}

	public void setRoastValue2Unit(Unit unit) {
		roastValue2UnitComboBox.getSelectionModel().select(unit);
	}

	/**
	 * Restores the defaults: kilograms, Celsius, kilopascal, and Agtron Gourmet for both roast
	 * values.
	 */
	public void reset() {
		setWeightUnit(Unit.KG);
		setTemperatureUnit(Unit.CELSIUS);
		setPressureUnit(Unit.KILOPASCAL);
		setRoastValueUnit(Unit.AGTRON_GOURMET);
		setRoastValue2Unit(Unit.AGTRON_GOURMET);
	}
}
