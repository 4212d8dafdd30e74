/*
 * Edits how roast labels are printed: QR code position, label style, base font size and the field
 * layout in a drag-and-drop editor. The QR toggle group drives the editor through a binding, and
 * the style toggle drives it through a listener. The preview button builds a throwaway AppModel
 * holding the current form values and sample data, plus a matching sample Roast, and hands both to
 * the print function. That function must be set by the caller with setPrintFunction before the
 * preview is used.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.DragAndDropLabelEditor;
import com.pelviria.roastingintelligence.ui.components.FormComponent;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.util.RendererListCell;
import com.pelviria.util.model.Unit;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Preferences: Labels page.
 */
@SuppressWarnings("unused")
public class LabelsPreferencesPage extends GridPane implements Initializable {

	@FXML private ToggleGroup qrCodeToggleGroup;
	@FXML private RadioButton qrCodeRadioTop;
	@FXML private RadioButton qrCodeRadioBottom;
	@FXML private RadioButton qrCodeRadioNone;
	@FXML private ToggleGroup printLabelStyleToggleGroup;
	@FXML private ComboBox<Integer> printFontSizeComboBox;
	@FXML private DragAndDropLabelEditor printLabelEditor;

	@FXML private FormComponent qrCodeForm;
	@FXML private FormComponent templateForm;
	@FXML private FormComponent baseFontSizeForm;

	/**
	 * Stays null until setPrintFunction is called, and printLabelPreview invokes it without a
	 * check.
	 */
	private BiConsumer<AppModel, Roast> printFunction;

	@SuppressWarnings("WeakerAccess")
	public LabelsPreferencesPage() {
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// QR code
		String context = "Option for placement of QR code";
		qrCodeRadioTop.setText(Messages.c_(context, "Top"));
		qrCodeRadioBottom.setText(Messages.c_(context, "Bottom"));
		qrCodeRadioNone.setText(Messages.c_(context, "None"));

		// template
		printFontSizeComboBox.setItems(FXCollections.observableArrayList(Defaults.PRINT_FONT_SIZES));
		// The list rows and the button cell use the same renderer, so for example 10 appears as
		// "10 pt" in both places.
		printFontSizeComboBox.setCellFactory(listView -> new RendererListCell<>(v -> v + " pt"));
		printFontSizeComboBox.setButtonCell(new RendererListCell<>(v -> v + " pt"));

		// The binding recomputes through getPrintLabelQrCodePosition each time the QR selection
		// changes, so the editor's QR placement always follows the radio buttons.
		printLabelEditor.qrCodePositionProperty().bind(Bindings.createObjectBinding(
			this::getPrintLabelQrCodePosition,
			qrCodeToggleGroup.selectedToggleProperty()
		));
		// The first style toggle is selected before the listener is attached, so this initial
		// selection does not call setReducedStyle.
		printLabelStyleToggleGroup.selectToggle(printLabelStyleToggleGroup.getToggles().get(0));
		printLabelStyleToggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			String labelStyle = printLabelStyleToggleGroup.getSelectedToggle().getUserData().toString();
			// Only the user data "CARD" switches the editor to the reduced style; every other
			// style, for example "DEFAULT", gets the full style.
			printLabelEditor.setReducedStyle(labelStyle.equals("CARD"));
		});

		// add arrow to titles
		PreferencesWindowController.addTitleArrow(qrCodeForm);
		PreferencesWindowController.addTitleArrow(templateForm);
		PreferencesWindowController.addTitleArrow(baseFontSizeForm);
	}

	@FXML
	public void resetPrintLabel() {
		// Replaces whatever the user arranged with Defaults.PRINT_LABEL_MAPPING.
		printLabelEditor.setLabelMapping(Defaults.PRINT_LABEL_MAPPING);
	}

	@FXML
	public void printLabelPreview() throws URISyntaxException {
		// The preview prints the unsaved values currently on the page, not the stored preferences.
		AppModel model = createPreviewModel();
		Roast roast = createPreviewRoast(model.getData());
		printFunction.accept(model, roast);
	}

	public RoastLabel.QrCodePosition getPrintLabelQrCodePosition() {
		return RoastLabel.QrCodePosition.valueOf(qrCodeToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setPrintLabelQrCodePosition(RoastLabel.QrCodePosition qrCodePosition) {
		JavaFxUtil.selectToggle(qrCodeToggleGroup, qrCodePosition.name());
	}

	public String getPrintLabelStyle() {
		return printLabelStyleToggleGroup.getSelectedToggle().getUserData().toString();
	}

	public void setPrintLabelStyle(String printLabelTemplate) {
		// The selection is deferred with Platform.runLater, so a getPrintLabelStyle call made in
		// the same event still returns the previous toggle. A null template falls back to
		// "DEFAULT".
		Platform.runLater(() -> JavaFxUtil.selectToggle(printLabelStyleToggleGroup, printLabelTemplate != null ? printLabelTemplate : "DEFAULT"));
	}

	public Integer getPrintFontSize() {
		return printFontSizeComboBox.getValue();
	}

	public void setPrintLabelFontSize(Integer printFontSize) {
		printFontSizeComboBox.setValue(printFontSize);
	}

	public Map<String, String> getPrintLabelMapping() {
		return printLabelEditor.getLabelMapping();
	}

	public void setPrintLabelMapping(Map<String, String> printLabelMapping) {
		// This is deferred like setPrintLabelStyle, so getPrintLabelMapping called straight after
		// still returns the editor's old mapping.
		Platform.runLater(() -> printLabelEditor.setLabelMapping(printLabelMapping));
	}

	public void setPrintFunction(BiConsumer<AppModel, Roast> printFunction) {
		this.printFunction = printFunction;
	}

	private AppModel createPreviewModel() throws URISyntaxException {
		AppModel model = new AppModel(new Version("99.0"));

		model.getPreferences().setPrintFontSize(getPrintFontSize());
		model.getPreferences().setPrintQrCodePosition(getPrintLabelQrCodePosition());
		model.getPreferences().setPrintLabelStyle(getPrintLabelStyle());
		model.getPreferences().setPrintLabelMapping(printLabelEditor.getLabelMapping());

		Map<Long, Machine> machines = new HashMap<>();
		// The machine and the profile both get id 1, the ids that createPreviewRoast refers to.
		machines.put(1L, new Machine(1L, "", "", "Probat Probatone", null));
		model.getData().setMachines(machines);

		Map<Long, Profile> profiles = new HashMap<>();
		profiles.put(1L, new Profile(1L, "Colombia Filter"));
		model.getData().setProfiles(profiles);

		// LinkedHashMap keeps insertion order: component lots 2 and 3 first, then the blend lot 1.
		Map<Long, Lot> lots = new LinkedHashMap<>();
		Lot source1 = new Lot(2L, "Component #1");
		source1.setIdTag("PG-0001");
		lots.put(source1.getId(), source1);
		Lot source2 = new Lot(3L, "Component #2");
		source2.setIdTag("PG-0002");
		lots.put(source2.getId(), source2);
		Lot lot = new Lot(1L, "Colombia Blend");
		lot.setIdTag("PR-0123");
		// The blend draws 4.0 kg from lot 2 and 2.0 kg from lot 3, which adds up to the 6.0 kg
		// start weight of the preview roast.
		lot.getSources().add(new LotTransaction(source1.getId(), new Measure(4.0d, Unit.KG)));
		lot.getSources().add(new LotTransaction(source2.getId(), new Measure(2.0d, Unit.KG)));
		lots.put(lot.getId(), lot);
		model.getData().setLots(lots);

		return model;
	}

	private Roast createPreviewRoast(Data data) {
		Roast roast = new Roast();
		// This looks up lot 1 by id, so the roast depends on the ids created in
		// createPreviewModel.
		roast.setLot(data.getLots().get(1L));
		roast.setWorker("John Doe");
		roast.setMachine(1L);
		roast.setProfile(1L);
		roast.setEndDate(new Date());
		// The start lies 720000 ms (12 minutes) before the end, so the preview shows a 12-minute
		// roast that loses 0.5 kg from 6.0 to 5.5 kg.
		roast.setStartDate(new Date(roast.getEndDate().getTime() - 720000));
		roast.setStartWeight(new Measure(6.0, Unit.KG));
		roast.setEndWeight(new Measure(5.5, Unit.KG));
		roast.getMeasures().put("ambientTemperature", new Measure(18.0, Unit.CELSIUS));
		roast.getMeasures().put("roastValue", new Measure(83.0, Unit.AGTRON_COMMERCIAL));
		roast.setNotes("Lorem ipsum dolor sit amet, consectetur adipisici elit, sed eiusmod tempor incidunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquid ex ea commodi consequat.");
		return roast;
	}
}
