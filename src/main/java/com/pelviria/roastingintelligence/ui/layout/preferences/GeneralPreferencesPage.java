/*
 * Lets the user pick the application locale and attach an action to the reset-hints button. The
 * combo box holds the locales from Defaults.LOCALES sorted by display name, with the
 * LocaleListCell.SYSTEM_DEFAULT sentinel placed first, and getLocale/setLocale map that sentinel
 * to and from null. Any change of the combo value makes the "locale changed" label visible. A
 * caller that fills the page with setLocale must therefore call resetChangeLabel afterwards, or
 * the label shows although the user changed nothing.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.LocaleListCell;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

import org.pelviria.roastingintelligence.Defaults;

/**
 * Preferences: General page
 */
@SuppressWarnings("unused")
public class GeneralPreferencesPage extends GridPane implements Initializable {

	@FXML private ComboBox<Locale> localeComboBox;
	@FXML private Label localeChangedLabel;
	@FXML private Button resetHintsButton;

	@SuppressWarnings("WeakerAccess")
	public GeneralPreferencesPage() {
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// locale
		Callback<ListView<Locale>, ListCell<Locale>> cellFactory = listView -> new LocaleListCell();
		ArrayList<Locale> locales = new ArrayList<>();
		Collections.addAll(locales, Defaults.LOCALES);
		// Sorting ignores case and uses each locale's display name, rendered in the JVM's current
		// display locale, so the order can differ between runs in different languages.
		Collections.sort(locales, (o1, o2) -> o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName()));
		// The sentinel is inserted only after sorting, so it always stays at index 0 whatever its
		// display name is.
		locales.add(0, LocaleListCell.SYSTEM_DEFAULT);
		localeComboBox.getItems().setAll(locales);
		// The button cell comes from the same factory, called with a null list view, so the closed
		// combo shows the selected locale exactly as the dropdown rows do.
		localeComboBox.setButtonCell(cellFactory.call(null));
		localeComboBox.setCellFactory(cellFactory);
		localeComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
			localeChangedLabel.setVisible(true);
		});
		// Tying managed to visible makes the hidden label take no space in the grid.
		localeChangedLabel.managedProperty().bind(localeChangedLabel.visibleProperty());
		resetChangeLabel();
	}

	public Locale getLocale() {
		Locale locale = localeComboBox.getValue();
		// This is an identity comparison against the sentinel instance, and the result null stands
		// for "use the system default".
		return locale == LocaleListCell.SYSTEM_DEFAULT ? null : locale;
	}

	public void setLocale(Locale locale) {
		localeComboBox.setValue(locale != null ? locale : LocaleListCell.SYSTEM_DEFAULT);
	}

	public void resetChangeLabel() {
		localeChangedLabel.setVisible(false);
	}

	public void setResetHintsHandler(EventHandler<ActionEvent> resetHintsHandler) {
		resetHintsButton.setOnAction(resetHintsHandler);
	}

}
