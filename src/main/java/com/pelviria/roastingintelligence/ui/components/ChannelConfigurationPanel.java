/*
 * Edits one measurement channel's settings through a row of JavaFX controls: source, index, probe
 * type, color, visibility, offset, rate-of-rise and primary size. init attaches the panel to a
 * channel and its selectable source factories. setSourceFactory then copies the channel's values
 * into the controls while updateListenersSuspended is true, so the wrapped listeners don't write
 * those values back. After that, a user edit reaches a wrapped listener, which updates the channel
 * and calls channelConfigurationListener.settingsChanged. The parameter dialog builds one control
 * per SourceParameter and records it in parameterComponents; updateDeviceParameters later reads
 * those controls back into the parameters.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.ResourceBundleListCell;
import com.pelviria.roastingintelligence.ui.util.TranslatedListCell;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.listener.ChannelConfigurationListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.RefreshableSourceParameter;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.OverrideResourceBundle;

import static org.pelviria.roastingintelligence.util.Messages.m_;

public class ChannelConfigurationPanel extends BorderPane implements Initializable {

    /**
     * Color the picker shows whenever no source factory is selected.
     */
    private static final String DISABLED_COLOR = "#cacecf";
    /**
     * Top border put on the first factory of each group in the source dropdown, so the groups look
     * separated.
     */
    private static final String BORDER_STYLE = "-fx-border-style: solid; -fx-border-width: 1px 0 0 0; -fx-border-color: -fx-color-neutral-black";

    @FXML
    private Label dragRegion;
    @FXML
    private ComboBox<MeasurementSourceFactory> sourceComboBox;
    @FXML
    private Button sourceConfigurationButton;
    @FXML
    private ComboBox<Integer> indexComboBox;
    @FXML
    private ComboBox<String> typeComboBox;
    @FXML
    private ColorPicker colorPicker;
    @FXML
    private CheckBox statusVisibleCheckbox;
    @FXML
    private CheckBox chartVisibleCheckbox;
    @FXML
    private MeasureEditor offsetEditor;
    @FXML
    private CheckBox rorCheckbox;
    @FXML
    private ToggleSwitch enableSwitch;
    @FXML
    private GridPane contentPane;
    @FXML
    private GridPane formComponentsContainer;
    @FXML
    private ToggleGroup primaryToggleGroup;
    @FXML
    private RadioButton primarySmallRadio;
    @FXML
    private RadioButton primaryLargeRadio;

    /**
     * Translated channel name, set by init and cleared by reset.
     */
    private final StringProperty channelName = new SimpleStringProperty();
    private final ObjectProperty<Unit> temperatureUnit = new SimpleObjectProperty<>();

    /**
     * Shared by every listener made with wrap. It starts true, so control changes made before init
     * are not written to a channel.
     */
    private final BooleanProperty updateListenersSuspended = new SimpleBooleanProperty(true);

    /**
     * Backs sourceComboBox. After init its first entry is null, which stands for "no source".
     */
    private final ObservableList<MeasurementSourceFactory> sourceFactories = FXCollections.observableArrayList();
    private volatile Channel channel;
    /**
     * Parameter sets keyed by factory class. The dialog and updateDeviceParameters both look up
     * the set for the channel's current factory class.
     */
    private Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> deviceParameters;
    /**
     * Keyed by identity, so parameters that compare equal still map to their own control. Each
     * opening of the dialog replaces the control stored for a parameter.
     */
    private final Map<SourceParameter, Control> parameterComponents = new IdentityHashMap<>();
    /**
     * Per-factory CSS handed to the dropdown cells; cleared and refilled by init.
     */
    private Map<MeasurementSourceFactory, String> styles;

    private final ChannelConfigurationListener channelConfigurationListener;
    /**
     * Remembers the switch state for each channel. A channel switched on without a source then
     * stays on when setSourceFactory(null) runs. Weak keys let channels that are no longer used be
     * collected.
     */
    private final WeakHashMap<Channel, Boolean> enablementCache = new WeakHashMap<>();
    /**
     * Last valid factory chosen for each channel, restored when the enable switch is turned back
     * on.
     */
    private final WeakHashMap<Channel, MeasurementSourceFactory> sourceCache = new WeakHashMap<>();

    public ChannelConfigurationPanel(ChannelConfigurationListener channelConfigurationListener) {
        JavaFxUtil.loadComponent(this);
        this.channelConfigurationListener = channelConfigurationListener;
    }

    /**
     * Builds the index choices 0..num-1, e.g. num 3 gives [0, 1, 2]. A num of 0 gives an empty
     * array, and a negative num throws NegativeArraySizeException.
     */
    private Integer[] createIndexes(int num) {
        Integer[] indexes = new Integer[num];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }
        return indexes;
    }

    /**
     * Adapts a listener so it does nothing while updateListenersSuspended is true.
     */
    private <T> ChangeListener<T> wrap(ChangeListener<T> listener) {
        return new SuspendableChangeListener<>(listener, updateListenersSuspended);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        dragRegion.setGraphic(Icon.DRAG_AND_DROP.load());

        // Keeps the content's left margin equal to the switch's x position, so the content lines
        // up beside the switch. The next line sets the margin for the value the switch has before
        // its first change.
        enableSwitch.layoutXProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> BorderPane.setMargin(contentPane, new Insets(0, 0, 0, newValue.doubleValue())));
        BorderPane.setMargin(contentPane, new Insets(0, 0, 0, enableSwitch.getLayoutX()));

        // Bind the color picker's background to its selected color
        JavaFxUtil.bindStyleToColor("-fx-background-color", colorPicker.styleProperty(), colorPicker.valueProperty());
        // Writes only while a source is selected. JavaFX color components are doubles from 0 to 1;
        // they are cast to floats for the AWT constructor, which takes the same 0 to 1 range.
        colorPicker.valueProperty().addListener(wrap((observable, oldValue, newValue) -> {
            if (sourceComboBox.getValue() != null) {
                channel.setColor(new java.awt.Color((float) newValue.getRed(), (float) newValue.getGreen(), (float) newValue.getBlue(), (float) newValue.getOpacity()));
                channelConfigurationListener.settingsChanged(channel);
            }
        }));

        styles = new HashMap<>();
        sourceComboBox.setItems(sourceFactories);
        // setSourceFactory suspends the other listeners while it refreshes the controls. The
        // channel is reported changed only after that.
        sourceComboBox.getSelectionModel().selectedItemProperty().addListener(wrap((observable, oldValue, newValue) -> {
            setSourceFactory(newValue);
            channelConfigurationListener.settingsChanged(channel);
        }));
        // The prompt text labels the null entry, both in the button cell and in the popup cells.
        // The popup cells also get the group border styles.
        sourceComboBox.setButtonCell(new TranslatedListCell<>(m_("Select source ...")));
        sourceComboBox.setCellFactory(v -> new TranslatedListCell<MeasurementSourceFactory>(m_("Select source ...")).withStyles(styles));

        statusVisibleCheckbox.selectedProperty().addListener(wrap((observable, oldValue, newValue) -> {
            if (newValue) {
                channel.getVisibility().add(Channel.Visibility.STATUS);
            } else {
                channel.getVisibility().remove(Channel.Visibility.STATUS);
            }
            channelConfigurationListener.settingsChanged(channel);
        }));

        chartVisibleCheckbox.selectedProperty().addListener(wrap((observable, oldValue, newValue) -> {
            if (newValue) {
                channel.getVisibility().add(Channel.Visibility.CHART);
            } else {
                channel.getVisibility().remove(Channel.Visibility.CHART);
            }
            channelConfigurationListener.settingsChanged(channel);
        }));

        // A cleared selection is stored as index 0.
        indexComboBox.getSelectionModel().selectedItemProperty().addListener(wrap((observable, oldValue, newValue) -> {
            channel.setIndex(newValue != null ? newValue : 0);
            channelConfigurationListener.settingsChanged(channel);
        }));

        typeComboBox.getSelectionModel().selectedItemProperty().addListener(wrap((observable, oldValue, newValue) -> {
            channel.setProbeType(newValue);
            channelConfigurationListener.settingsChanged(channel);
        }));

        offsetEditor.unitProperty().bind(temperatureUnit);
        offsetEditor.valueProperty().addListener(wrap((observable, oldValue, newValue) -> {
            channel.setOffset(newValue.doubleValue());
            channelConfigurationListener.settingsChanged(channel);
        }));

        rorCheckbox.selectedProperty().addListener(wrap((observable, oldValue, newValue) -> {
            channel.setRorEnabled(newValue);
            channelConfigurationListener.settingsChanged(channel);
        }));

        // Not wrapped, so it also fires when setSourceFactory calls setOn. Turning on restores the
        // cached factory, or null if there is none. Turning off selects null, which clears the
        // channel's source through the source listener.
        enableSwitch.onProperty().addListener((observable, oldValue, newValue) -> {
            enablementCache.put(channel, newValue);
            sourceComboBox.setValue(newValue ? sourceCache.getOrDefault(channel, null) : null);
        });

        statusVisibleCheckbox.setText(statusVisibleCheckbox.getText() + ":");

        primarySmallRadio.setSelected(true);
        // Not wrapped, and it calls no settingsChanged; the primary flag is only written to the
        // channel.
        primaryToggleGroup.selectedToggleProperty().addListener((ChangeListener<Toggle>) (observable, oldValue, newValue) -> channel.setPrimary(newValue == primaryLargeRadio));
    }

    /**
     * Copies the dialog's control values into the current factory's parameters and returns that
     * same set. The branches test in the same order as the dialog, so each cast matches the
     * control built for that type.
     */
    private Set<SourceParameter> updateDeviceParameters() {
        Set<SourceParameter> parameters = deviceParameters.get(channel.getSourceFactory());
        for (SourceParameter parameter : parameters) {
            String parameterValue;
            if (Boolean.class.equals(parameter.getType())) {
                CheckBox checkbox = (CheckBox) parameterComponents.get(parameter);
                parameterValue = Boolean.valueOf(checkbox.isSelected()).toString();
            } else if (Integer.class.equals(parameter.getType())) {
                TextField textField = (TextField) parameterComponents.get(parameter);
                TextFormatter<Integer> formatter = (TextFormatter<Integer>) textField.getTextFormatter();
                // An empty number field leaves the formatter value null, and the parameter is set
                // to null.
                parameterValue = formatter.getValue() != null ? formatter.getValue().toString() : null;
            } else if (Double.class.equals(parameter.getType())) {
                TextField textField = (TextField) parameterComponents.get(parameter);
                TextFormatter<Double> formatter = (TextFormatter<Double>) textField.getTextFormatter();
                parameterValue = formatter.getValue() != null ? formatter.getValue().toString() : null;
            } else if (parameter.getOptions() != null) {
                ComboBox<String> comboBox = (ComboBox<String>) parameterComponents.get(parameter);
                // Needs a real selected index as well as an item, so a value that is not among the
                // options becomes null.
                parameterValue = comboBox.getSelectionModel().getSelectedIndex() != -1 && comboBox.getSelectionModel().getSelectedItem() != null ? comboBox.getSelectionModel().getSelectedItem().toString() : null;
            } else {
                TextField textField = (TextField) parameterComponents.get(parameter);
                // Blank or whitespace-only text is stored as null, not as an empty string.
                parameterValue = StringUtils.isNotBlank(textField.getText()) ? textField.getText() : null;
            }
            parameter.setValue(parameterValue);
        }
        return parameters;
    }

    /**
     * Builds a parameter form for the channel's current source factory and shows it without
     * waiting. OK copies the control values into the parameters; Cancel leaves them as they were.
     */
    @FXML
    public void showSourceConfigurationDialogue(ActionEvent e) {
        Dialog<Set<SourceParameter>> dialog = new Dialog<>();
        dialog.setTitle(m_("Parameters"));
        // The factory class's simple name is translated for the header.
        dialog.setHeaderText(m_(channel.getSourceFactory().getSimpleName()));

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().getStylesheets().add(JavaFxController.STYLE_SHEET);
        dialog.getDialogPane().lookupButton(ButtonType.OK).getStyleClass().add("button--primary");
        dialog.getDialogPane().lookupButton(ButtonType.CANCEL).getStyleClass().add("button--plain");

        ColumnConstraints c1 = new ColumnConstraints();
        c1.setHalignment(HPos.RIGHT);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setFillWidth(false); // don't stretch width, just use preferred size

        GridPane gridPane = new GridPane();
        gridPane.setPadding(new Insets(10));
        gridPane.getColumnConstraints().addAll(c1, c2);
        gridPane.setHgap(10);
        gridPane.setVgap(10);

        // Counts grid rows. A refreshable parameter uses two rows: its control and the refresh
        // button below it.
        int row = 0;
        Set<SourceParameter> parameters = deviceParameters.get(channel.getSourceFactory());
        for (SourceParameter parameter : parameters) {
            String label = parameter.getDisplayName() != null ? parameter.getDisplayName() : m_(parameter.getName());
            if (Boolean.class.equals(parameter.getType())) {
                CheckBox checkbox = new CheckBox(label);
                // The checkbox carries its own label text, so it goes straight into column 1 with
                // no column-0 label.
                checkbox.setSelected(Boolean.TRUE.toString().equals(parameter.getValue()));
                gridPane.add(checkbox, 1, row);
                parameterComponents.put(parameter, checkbox);
            } else if (Integer.class.equals(parameter.getType())) {
                TextFormatter<Integer> formatter = new TextFormatter<>(new IntegerStringConverter());
                gridPane.add(new Label(label), 0, row);
                TextField textField = new TextField();
                textField.setTextFormatter(formatter);
                if (parameter.getValue() != null) {
                    // A stored value that isn't an integer throws NumberFormatException here; the
                    // Double branch below behaves the same way.
                    formatter.setValue(Integer.valueOf(parameter.getValue()));
                }
                gridPane.add(textField, 1, row);
                parameterComponents.put(parameter, textField);
            } else if (Double.class.equals(parameter.getType())) {
                TextFormatter<Double> formatter = new TextFormatter<>(new DoubleStringConverter());
                gridPane.add(new Label(label), 0, row);
                TextField textField = new TextField();
                textField.setTextFormatter(formatter);
                if (parameter.getValue() != null) {
                    formatter.setValue(Double.valueOf(parameter.getValue()));
                }
                gridPane.add(textField, 1, row);
                parameterComponents.put(parameter, textField);
            } else if (parameter.getOptions() != null) {
                // The option list is refreshed before the combo box is built. The refresh gets a
                // copy of all this factory's parameters.
                if (parameter instanceof RefreshableSourceParameter) {
                    RefreshableSourceParameter rp = (RefreshableSourceParameter) parameter;
                    String[] options = rp.refresh(new ArrayList<>(parameters));
                    rp.setOptions(options);
                }
                gridPane.add(new Label(label), 0, row);
                // Options that have a display name show it. Other options are looked up in the
                // Messages bundle.
                OverrideResourceBundle bundle = new OverrideResourceBundle(Messages.getBundle());
                for (String option : parameter.getOptions()) {
                    String displayName = parameter.getOptionDisplayName(option);
                    if (displayName != null) {
                        bundle.override(option, displayName);
                    }
                }
                ComboBox<String> comboBox = new ComboBox<>(FXCollections.observableArrayList(parameter.getOptions()));
                comboBox.setMaxWidth(Double.MAX_VALUE);
                comboBox.setButtonCell(new ResourceBundleListCell<>(bundle));
                comboBox.setCellFactory(v -> new ResourceBundleListCell<>(bundle));
                comboBox.getSelectionModel().select(parameter.getValue());
                gridPane.add(comboBox, 1, row);
                parameterComponents.put(parameter, comboBox);
            } else {
                gridPane.add(new Label(label), 0, row);
                TextField textField = new TextField(parameter.getValue());
                gridPane.add(textField, 1, row);
                parameterComponents.put(parameter, textField);
            }
            // The Update button first writes the dialog's current values into the parameters, so
            // the refresh sees unsaved edits. Then it replaces the combo box items with the new
            // options.
            if (parameter instanceof RefreshableSourceParameter) {
                RefreshableSourceParameter rp = (RefreshableSourceParameter) parameter;
                Button refreshButton = new Button(m_("Update"), Icon.SYNC.load());
                refreshButton.setOnAction(event -> {
                    ComboBox<String> comboBox = (ComboBox<String>) parameterComponents.get(rp);
                    comboBox.getItems().setAll(rp.refresh(updateDeviceParameters()));
                });
                gridPane.add(refreshButton, 1, ++row);
            }
            row++;
        }

        // More than five rows: the grid goes inside a scroll pane, and the dialog becomes
        // resizable.
        if (row > 5) {
            dialog.setResizable(true);
            ScrollPane scrollPane = new ScrollPane(gridPane);
            scrollPane.setFitToWidth(true);
            dialog.getDialogPane().setContent(scrollPane);
        } else {
            dialog.getDialogPane().setContent(gridPane);
        }

        // The dialog's result is not read anywhere in this class; the converter's call to
        // updateDeviceParameters is what stores the values.
        dialog.setResultConverter(buttonType -> {
            if (ButtonType.OK.equals(buttonType)) {
                return updateDeviceParameters();
            }
            return null;
        });

        // show() returns at once. The window limits below need the dialog's window, which exists
        // only after it is shown.
        dialog.show();

        if (row > 5) {
            Stage stage = (Stage) getScene().getWindow();
            Window window = dialog.getDialogPane().getScene().getWindow();
            // 300 is used as both the minimum width and the minimum height.
            double minWidth = 300;
            // The dialog may be at most 50 pixels shorter than the screen holding the main stage.
            double maxHeight = JavaFxUtil.getScreenBounds(stage).getHeight() - 50;

            JavaFxUtil.setWindowMinWidth(window, minWidth);
            JavaFxUtil.setWindowMinHeight(window, minWidth);
            JavaFxUtil.setWindowMaxHeight(window, maxHeight);
            // If the dialog's top edge is above the screen, it is moved down to the screen's top.
            if (window.getY() < 0) {
                window.setY(JavaFxUtil.getScreenBounds(stage).getMinY());
            }
        }
    }

    /**
     * Must be called on the FX thread before the panel is used. The assert checks this only when
     * assertions are enabled.
     */
    public void init(Channel channel, Collection<? extends MeasurementSourceFactory> sourceFactories, Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> deviceParameters) {
        assert (Platform.isFxApplicationThread());

        this.channel = channel;
        channelName.set(m_(channel.getName()));

        this.deviceParameters = deviceParameters;

        // Suspended while the list is rebuilt, because clearing the items changes the combo box
        // selection.
        updateListenersSuspended.set(true);
        this.sourceFactories.clear();
        this.sourceFactories.add(null);
        this.sourceFactories.addAll(sourceFactories);
        updateListenersSuspended.set(false);
        styles.clear();

        // The group start indexes into Defaults.SOURCE_FACTORIES, sorted ascending.
        List<Integer> groups = Arrays.asList(Defaults.SOURCE_FACTORY_GROUPS);
        Collections.sort(groups);
        int nextGroup = groups.get(0);
        // Loops over the parameter, not the field, so the null entry is skipped. Example: groups
        // [0, 3] and factories at indexes 0, 1, 3, 4. Index 0 is at least 0, so it gets a border
        // and nextGroup becomes 3. Index 1 gets none. Index 3 gets a border, and no group is
        // greater than 3, so nextGroup becomes MAX_VALUE. Index 4 gets none. This assumes the
        // factories arrive in index order.
        for (MeasurementSourceFactory sourceFactory : sourceFactories) {
            // A factory class that is not in SOURCE_FACTORIES gets -1 and is never styled.
            int index = ArrayUtils.indexOf(Defaults.SOURCE_FACTORIES, sourceFactory.getClass());
            if (index >= nextGroup) {
                styles.put(sourceFactory, BORDER_STYLE);

                nextGroup = groups.stream().mapToInt(Integer::intValue).filter(g -> g > index).findFirst().orElse(Integer.MAX_VALUE);
            }
        }

        // If the channel's factory is not among the offered items, its source is cleared.
        if (channel.getSourceFactory() != null) {
            MeasurementSourceFactory factory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
            if (sourceComboBox.getItems().contains(factory)) {
                setSourceFactory(factory);
            } else {
                setSourceFactory(null);
            }
        } else {
            setSourceFactory(null);
        }

        if (channel != null && channel.isPrimary()) {
            primaryLargeRadio.setSelected(true);
        } else {
            primarySmallRadio.setSelected(true);
        }
    }

    /**
     * Detaches the panel from its channel. The enablement and source caches are kept.
     */
    public void reset() {
        channel = null;
        channelName.set(null);
        deviceParameters = null;
    }

    /**
     * Applies a factory to the channel, or clears the channel's source when null, then refreshes
     * every control from the channel. It runs with listeners suspended, so none of the refresh
     * writes reach the channel.
     */
    private void setSourceFactory(MeasurementSourceFactory sourceFactory) {
        String colorHex = DISABLED_COLOR;

        boolean validSourceFactory = sourceFactory != null;

        // The switch stays on if a source is set, or if this channel was switched on earlier.
        enableSwitch.setOn(validSourceFactory || enablementCache.getOrDefault(channel, false));

        updateListenersSuspended.set(true);
        if (validSourceFactory) {
            // The probe type is reset to the factory's first type only when the factory class
            // changes, so reselecting the same factory keeps the chosen type.
            if (!sourceFactory.getClass().equals(channel.getSourceFactory())) {
                channel.setSourceFactory(sourceFactory.getClass());
                channel.setProbeType(sourceFactory.getTypes()[0]);
            }
            // Masking drops the alpha byte, and padding gives six hex digits. Example: RGB
            // 0x0000ff gives "ff", padded to "0000ff".
            colorHex = StringUtils.leftPad(Integer.toHexString(channel.getColor().getRGB() & 0xffffff), 6, "0");
            sourceConfigurationButton.setDisable(sourceFactory.getParameters().isEmpty());
            // Names ending in "control" or "Control" after at least one other character cannot
            // change color.
            colorPicker.setDisable(channel.getName().matches(".+[cC]ontrol"));
            // The bean temperature channel is always shown in the status area and on the chart,
            // and the user can't turn that off.
            statusVisibleCheckbox.setDisable("beanTemperature".equals(channel.getName()));
            chartVisibleCheckbox.setDisable("beanTemperature".equals(channel.getName()));
            if ("beanTemperature".equals(channel.getName())) {
                statusVisibleCheckbox.setSelected(true);
                chartVisibleCheckbox.setSelected(true);
            }
            indexComboBox.getItems().setAll(createIndexes(sourceFactory.getChannelCount()));
            // A factory with no channels leaves the index box empty and disabled. With a single
            // type, the type box is disabled.
            indexComboBox.setDisable(sourceFactory.getChannelCount() <= 0);
            typeComboBox.getItems().setAll(sourceFactory.getTypes());
            typeComboBox.setDisable(sourceFactory.getTypes().length <= 1);
            sourceCache.put(channel, sourceFactory);
        } else {
            channel.setSourceFactory(null);
        }

        colorPicker.setVisible(validSourceFactory);
        sourceConfigurationButton.setVisible(validSourceFactory);
        chartVisibleCheckbox.setVisible(validSourceFactory);
        statusVisibleCheckbox.setVisible(validSourceFactory);
        // Rate-of-rise is offered only for names ending in "Temperature" after at least one other
        // character.
        rorCheckbox.setVisible(validSourceFactory && channel.getName().matches(".+Temperature"));
        formComponentsContainer.setVisible(validSourceFactory);

        // All selections are made while still suspended. Selecting the factory here therefore does
        // not re-enter this method through the source listener.
        sourceComboBox.getSelectionModel().select(sourceFactory);
        typeComboBox.getSelectionModel().select(channel.getProbeType());
        colorPicker.setValue(Color.valueOf(colorHex));
        indexComboBox.getSelectionModel().select(channel.getIndex());
        statusVisibleCheckbox.setSelected(channel.isVisible(Channel.Visibility.STATUS));
        chartVisibleCheckbox.setSelected(channel.isVisible(Channel.Visibility.CHART));
        offsetEditor.setValue(channel.getOffset());
        rorCheckbox.setSelected(channel.isRorEnabled());
        updateListenersSuspended.set(false);
    }


    public Node getDragRegion() {
        return dragRegion;
    }

    public ObservableList<MeasurementSourceFactory> getSourceFactories() {
        return sourceFactories;
    }

    public StringProperty channelNameProperty() {
        return channelName;
    }

    public String getChannelName() {
        return channelName.get();
    }

    public void setChannelName(String channelName) {
        this.channelName.set(channelName);
    }

    public ObjectProperty<Unit> offsetUnitProperty() {
        return offsetEditor.unitProperty();
    }

    public Unit getOffsetUnit() {
        return offsetEditor.unitProperty().get();
    }

    public void setOffsetUnit(Unit unit) {
        offsetEditor.unitProperty().set(unit);
    }


    /**
     * Binds to the panel's shared flag, so one set() on that flag mutes or releases all wrapped
     * listeners together.
     */
    private class SuspendableChangeListener<T> implements ChangeListener<T> {

        private final ChangeListener<T> delegate;
        private final BooleanProperty suspended = new SimpleBooleanProperty();

        SuspendableChangeListener(ChangeListener<T> delegate, BooleanProperty suspended) {
            this.delegate = delegate;
            this.suspended.bind(suspended);
        }

        @Override
        public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
            if (suspended.get()) {
                return;
            }
            delegate.changed(observable, oldValue, newValue);
        }
    }
}
