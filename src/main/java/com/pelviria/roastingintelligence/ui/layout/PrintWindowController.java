/*
 * Backs a print settings dialogue. The constructor picks a default measuring unit from the default
 * locale. Once FXML injection has run, its properties are wired straight to the injected controls,
 * so reading or writing the printer, width or height acts on the combo box and measure editors
 * themselves. Orientation has its own property, fed by the radio button selected in the toggle
 * group. The caller fills the printer list through init and supplies the switch, preview and print
 * handlers, and the switch and preview buttons show only once a handler has been set.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.Messages;

public class PrintWindowController implements Initializable {

    private final Log log = LogFactory.getLog(PrintWindowController.class);

    @FXML
    private VBox content;

    @FXML
    private ComboBox<Printer> printerComboBox;

    @FXML
    private MeasureEditor widthEditor;

    @FXML
    private MeasureEditor heightEditor;

    @FXML
    private HBox buttonBar;
    /**
     * Built in code rather than injected, so it is null until initialize has run;
     * setOnSwitchToSystemDialogue must not be called before then.
     */
    private Button switchButton;

    @FXML
    private Button previewButton;

    @FXML
    private Button printButton;

    @FXML
    private ToggleGroup orientationToggleGroup;

    /**
     * Read-only to callers; only the constructor sets it, from the default locale.
     */
    private final ObjectProperty<Unit> unit = new SimpleObjectProperty<>();

    /**
     * Filled by init, which replaces its contents each time rather than appending to them.
     */
    private final ObservableList<Printer> printers = FXCollections.observableArrayList();

    /**
     * Like width and height below, this becomes the control's own value property in initialize, so
     * it is null before then, and the setters change what the control shows.
     */
    private ObjectProperty<Printer> selectedPrinter;

    private ObjectProperty<Number> width;
    private ObjectProperty<Number> height;

    /**
     * Starts as portrait whatever the FXML selects, and changes only when the toggle group reports
     * a new selection.
     */
    private final ObjectProperty<PageOrientation> orientation = new SimpleObjectProperty<>(PageOrientation.PORTRAIT);

    public PrintWindowController() {
        // Only the country part of the default locale counts: a locale whose country is US gives
        // inches, and any country other than the three listed gives millimetres.
        String country = Locale.getDefault().getCountry();
        if (country != null && (country.equals(Locale.US.getCountry()) || country.equals("LR") || country.equals("MM"))) {
            // Countries using imperial units default to inches
            unit.set(Unit.IN);
        }
        else {
            unit.set(Unit.MM);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        JavaFxUtil.setDefaultLineSpacing(content);

        selectedPrinter = printerComboBox.valueProperty();
        width = widthEditor.valueProperty();
        height = heightEditor.valueProperty();

        // Each radio button must carry its PageOrientation as user data, since the cast turns the
        // newly selected button's user data into the stored orientation.
        orientationToggleGroup.selectedToggleProperty().addListener(
                (ChangeListener<Toggle>) (observable, oldToggle, newToggle) ->
                        orientation.set((PageOrientation) ((RadioButton) newToggle).getUserData()));

        JavaFxUtil.reverseButtonBars(content);

        switchButton = new Button(Messages.m_("Switch to system print dialogue"));
        // Until a handler is set the button is invisible but still managed, so it keeps its place
        // at index 0 of the bar.
        switchButton.visibleProperty().bind(switchButton.onActionProperty().isNotNull());
        buttonBar.getChildren().add(0, switchButton);

        // Unlike the switch button, the preview button also leaves the layout while hidden, so the
        // bar closes the gap when no preview handler is given.
        previewButton.visibleProperty().bind(previewButton.onActionProperty().isNotNull());
        previewButton.managedProperty().bind(previewButton.visibleProperty());
    }

    public void init(ObservableSet<Printer> availablePrinters) {
        // Logs the offered printer names joined by "; " and the system default printer before
        // copying the printers into the list.
        log.info("Printers found: " + availablePrinters.stream().map(p -> p.getName()).collect(Collectors.joining("; ")));
        log.info("Default printer: " + Printer.getDefaultPrinter());
        printers.setAll(availablePrinters);
    }

    public void setOnSwitchToSystemDialogue(EventHandler<ActionEvent> eventHandler) {
        switchButton.setOnAction(eventHandler);
    }

    public void setOnPreview(EventHandler<ActionEvent> eventHandler) {
        previewButton.setOnAction(eventHandler);
    }

    public void setOnPrint(EventHandler<ActionEvent> eventHandler) {
        printButton.setOnAction(eventHandler);
    }

    public HBox getButtonBar() {
        return buttonBar;
    }

    public ReadOnlyObjectProperty<Unit> unitProperty() {
        return unit;
    }

    public Unit getUnit() {
        return unit.get();
    }

    public ObservableList<Printer> getAvailablePrinters() {
        return printers;
    }

    public ObjectProperty<Printer> selectedPrinterProperty() {
        return selectedPrinter;
    }

    public Printer getSelectedPrinter() {
        return selectedPrinter.get();
    }

    public void setSelectedPrinter(Printer selectedPrinter) {
        this.selectedPrinter.set(selectedPrinter);
    }

    public ObjectProperty<Number> widthProperty() {
        return width;
    }

    public double getWidth() {
        // The editor holds a Number of any boxed type, and it is widened to double here.
        return width.get().doubleValue();
    }

    public void setWidth(Number width) {
        this.width.set(width);
    }

    public ObjectProperty<Number> heightProperty() {
        return height;
    }

    public double getHeight() {
        return height.get().doubleValue();
    }

    public void setHeight(Number height) {
        this.height.set(height);
    }

    public ObjectProperty<PageOrientation> orientationProperty() {
        return orientation;
    }

    public PageOrientation getOrientation() {
        return orientation.get();
    }

    public void setOrientation(PageOrientation orientation) {
        // Does not set the orientation property directly: it selects the matching radio button,
        // and the listener added in initialize then updates orientation.
        JavaFxUtil.selectToggle(orientationToggleGroup, orientation);
    }

    @FXML
    public void close() {
        // Hides whichever window holds the content node.
        content.getScene().getWindow().hide();
    }

}
