/*
 * Controls a preferences window loaded from FXML, with menu toggles in one toggle group, a stack
 * of preference pages and Save and Cancel buttons whose handlers the caller supplies. The
 * constructor registers the controller with the singleton Context before FXML injection runs.
 * initialize then binds the Context unit properties to the units page toggle groups, reverses the
 * button order on Windows and sets the labels of unit radio buttons. Pages reach each other and
 * the shared unit and flag properties through Context, and setDisablePartially walks the page tree
 * to disable every node that is not marked to be skipped.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.FormComponent;
import com.pelviria.roastingintelligence.ui.components.SeparatorHeading;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.LabelsPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitsPreferencesPage;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.Messages;

public class PreferencesWindowController implements Initializable {

    /**
     * Style class added to Text nodes when they are disabled and removed from them when they are
     * enabled again.
     */
    private static final String DISABLED_STYLE = "text-disabled";
    private static final String TITLE_ARROW = "➔ ";

    @FXML
    private VBox mainContainer;
    @FXML
    private VBox menuContainer;
    @FXML
    private ToggleGroup menuToggleGroup;
    @FXML
    private ToggleButton generalItem;
    @FXML
    private ToggleButton unitsItem;
    @FXML
    private ToggleButton interfaceItem;
    @FXML
    private ToggleButton rorItem;
    @FXML
    private ToggleButton smartItem;
    @FXML
    private ToggleButton chartItem;
    @FXML
    private ToggleButton labelsItem;
    @FXML
    private ToggleButton configurationItem;
    @FXML
    private StackPane centralContainer;
    @FXML
    private ScrollPane generalPane;
    @FXML
    private GeneralPreferencesPage generalPreferencesPage;
    @FXML
    private ScrollPane unitsPane;
    @FXML
    private UnitsPreferencesPage unitsPreferencesPage;
    @FXML
    private ScrollPane interfacePane;
    @FXML
    private InterfacePreferencesPage interfacePreferencesPage;
    @FXML
    private ScrollPane rorPane;
    @FXML
    private RorPreferencesPage rorPreferencesPage;
    @FXML
    private ScrollPane smartPane;
    @FXML
    private SmartPreferencesPage smartPreferencesPage;
    @FXML
    private ScrollPane chartPane;
    @FXML
    private ChartPreferencesPage chartPreferencesPage;
    @FXML
    private ScrollPane labelsPane;
    @FXML
    private LabelsPreferencesPage labelsPreferencesPage;
    @FXML
    private ConfigurationPreferencesPage configurationPreferencesPage;
    @FXML
    private HBox buttonBar;
    @FXML
    private Button cancelButton;
    @FXML
    private Button saveButton;

    /**
     * Each call prepends another arrow, so calling it twice on "Units" gives "➔ ➔ Units".
     */
    public static void addTitleArrow(FormComponent component) {
        component.setTitle(TITLE_ARROW + component.getTitle());
    }

    public static void addTitleArrow(Label label) {
        label.setText(TITLE_ARROW + label.getText());
    }

    public PreferencesWindowController() {
        Context.get().setPreferencesController(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // keep one menu item selected at all times
        menuToggleGroup.selectedToggleProperty().addListener((obsVal, oldVal, newVal) -> {
            // Clicking the selected toggle again clears the group's selection and gives a null new
            // value, so the old toggle is selected again.
            if (newVal == null) {
                ((Toggle) oldVal).setSelected(true);
            }
        });
        Context context = Context.get();
        // Each binding is recomputed whenever that group's selected toggle changes. Because the
        // Context properties are bound, calling set on them afterwards throws.
        context.temperatureUnitProperty().bind(
                Bindings.createObjectBinding(() -> unitsPreferencesPage.getTemperatureUnit(),
                                unitsPreferencesPage.getTemperatureUnitToggleGroup().selectedToggleProperty()));
        context.pressureUnitProperty().bind(
                Bindings.createObjectBinding(() -> unitsPreferencesPage.getPressureUnit(),
                                unitsPreferencesPage.getPressureUnitToggleGroup().selectedToggleProperty()));
        context.weightUnitProperty().bind(
                Bindings.createObjectBinding(() -> unitsPreferencesPage.getWeightUnit(),
                                unitsPreferencesPage.getWeightUnitToggleGroup().selectedToggleProperty()));
        // reverse the button order on Windows
        if (SystemUtils.IS_OS_WINDOWS) {
            // The children are reversed in a copy and then replaced in a single setAll.
            ArrayList<Node> buttons = new ArrayList<>(buttonBar.getChildren());
            Collections.reverse(buttons);
            buttonBar.getChildren().setAll(buttons);
        }
        // Only radio buttons with the translate-userdata style class are relabelled. Their user
        // data must hold the exact name of a Unit constant, or Unit.valueOf throws.
        JavaFxUtil.newRecursiveChildrenStream(centralContainer)
                .filter(RadioButton.class::isInstance)
                .filter(n -> n.getStyleClass().contains("translate-userdata"))
                .forEach(n -> {
                    RadioButton r = (RadioButton) n;
                    r.setText(Messages.m_(Unit.valueOf(r.getUserData().toString())));
                });
        JavaFxUtil.setDefaultLineSpacing(mainContainer);
    }

    /**
     * Returns the first node of that class in the central container's subtree, or null when the
     * class is null or no such node exists.
     */
    public <T extends Node> T getPage(Class<T> pageClass) {
        return pageClass != null ? JavaFxUtil.newRecursiveChildrenStream(centralContainer, pageClass).findFirst().orElse(null) : null;
    }

    /**
     * The menu toggle is found by an id equal to the page's simple name, so UnitsPreferencesPage
     * is looked up as "#UnitsPreferencesPage". Nothing happens when that node is missing or is not
     * a Toggle, and the selection is queued on the FX application thread.
     */
    public void selectPage(Class<? extends Node> pageClass) {
        if (pageClass != null) {
            String pageIdentifier = pageClass.getSimpleName();
            Node node = menuContainer.lookup("#" + pageIdentifier);
            if (node instanceof Toggle) {
                Platform.runLater(() -> menuToggleGroup.selectToggle((Toggle) node));
            }
        }
    }

    /**
     * The checks run in order. Any node returned early keeps its current disabled state, and so do
     * its descendants.
     */
    private void setDisableRecursively(Node n, boolean disable) {
        if (n instanceof SeparatorHeading) {
            return;
        }
        // A node with either marker class is skipped along with its whole subtree.
        if (n.getStyleClass().contains("always-enabled") || n.getStyleClass().contains("always-disabled")) {
            return;
        }
        // Only the content is visited, so the scroll pane itself stays enabled.
        if (n instanceof ScrollPane) {
            setDisableRecursively(((ScrollPane) n).getContent(), disable);
            return;
        }
        if (n instanceof Pane) {
            Pane p = (Pane) n;
            // A pane with children is never disabled itself, only its descendants. An empty pane
            // falls through and is disabled.
            if (!p.getChildrenUnmodifiable().isEmpty()) {
                p.getChildrenUnmodifiable().forEach(c -> setDisableRecursively(c, disable));
                return;
            }
        } else if (n instanceof Text) {
            if (disable) {
                // The style class is added only when it is absent, so repeated calls do not stack
                // duplicates.
                if (n.getStyleClass().stream().filter(styleClass -> DISABLED_STYLE.equals(styleClass))
                        .count() == 0) {
                    n.getStyleClass().add(DISABLED_STYLE);
                }
            } else {
                // remove takes out one occurrence per call, so the loop runs once for each copy
                // counted.
                long count = n.getStyleClass().stream().filter(styleClass -> DISABLED_STYLE.equals(styleClass))
                        .count();
                while (count > 0) {
                    n.getStyleClass().remove(DISABLED_STYLE);
                    count--;
                }
            }
        }
        // setDisable throws when the disable property is bound. Such a failure is swallowed so
        // that the rest of the walk goes on.
        try {
            n.setDisable(disable);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * The flag is set first, so listeners on partiallyDisabledProperty fire before any node
     * changes. Only children of the central container are walked.
     */
    public void setDisablePartially(boolean disable) {
        Context.get().setPartiallyDisabled(disable);
        centralContainer.getChildren().forEach(t -> setDisableRecursively(t, disable));
    }

    /**
     * Only the general and chart pages are reset.
     */
    public void resetChangeLabels() {
        generalPreferencesPage.resetChangeLabel();
        chartPreferencesPage.resetChangeLabel();
    }

    /**
     * Replaces any save handler set earlier.
     */
    public void setSaveHandler(EventHandler<ActionEvent> saveHandler) {
        saveButton.setOnAction(saveHandler);
    }

    /**
     * Replaces any cancel handler set earlier.
     */
    public void setCancelHandler(EventHandler<ActionEvent> cancelHandler) {
        cancelButton.setOnAction(cancelHandler);
    }

    /**
     * Singleton state shared by the controller and the pages: the selected units, two flags, the
     * auto-start source factory and the registered controller.
     */
    public static final class Context {

        /**
         * Starts false. partiallyDisabled also starts false, and the object properties start null.
         */
        private final BooleanProperty flickPredictionPossible = new SimpleBooleanProperty(false);
        private final BooleanProperty partiallyDisabled = new SimpleBooleanProperty();
        private final ObjectProperty<Unit> temperatureUnit = new SimpleObjectProperty<>();
        private final ObjectProperty<Unit> pressureUnit = new SimpleObjectProperty<>();
        private final ObjectProperty<Unit> weightUnit = new SimpleObjectProperty<>();
        private SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactory = new SimpleObjectProperty<>();
        private PreferencesWindowController preferencesController;

        /**
         * The holder class is initialised on the first call, which creates the single instance
         * once under the JVM's class-initialisation locking.
         */
        public static Context get() {
            return ContextHolder.INSTANCE;
        }

        private Context() {
            
        }

        /**
         * Converts a Celsius default to Fahrenheit and rounds it half-even to whole degrees when
         * the temperature unit is Fahrenheit, so 211.5 and 212.5 both give 212. Otherwise the
         * value is truncated, so 12.9 gives 12. The relative flag is passed on to Unit.from, and a
         * null defaultValue throws in either branch.
         */
        public int getDefault(Double defaultValue, boolean relative) {
            return Unit.FAHRENHEIT.equals(temperatureUnit.get()) ? Unit.FAHRENHEIT
                            .from(BigDecimal.valueOf(defaultValue), Unit.CELSIUS, null, relative).setScale(0, RoundingMode.HALF_EVEN).intValue()
                            : defaultValue.intValue();
        }

        /**
         * Throws a NullPointerException if no controller has been constructed yet.
         */
        public <T extends Node> T getPage(Class<T> pageClass) {
            return this.preferencesController.getPage(pageClass);
        }

        public ObjectProperty<Unit> temperatureUnitProperty() {
            return this.temperatureUnit;
        }

        public Unit getTemperatureUnit() {
            return this.temperatureUnit.get();
        }

        public ObjectProperty<Unit> pressureUnitProperty() {
            return this.pressureUnit;
        }

        public Unit getPressureUnit() {
            return this.pressureUnit.get();
        }

        public ObjectProperty<Unit> weightUnitProperty() {
            return this.weightUnit;
        }

        public Unit getWeightUnit() {
            return this.weightUnit.get();
        }

        public BooleanProperty flickPredictionPossibleProperty() {
            return flickPredictionPossible;
        }

        public boolean isFlickPredictionPossible() {
            return flickPredictionPossible.get();
        }

        public void setFlickPredictionPossible(boolean flickPredictionPossible) {
            this.flickPredictionPossible.set(flickPredictionPossible);
        }

        public BooleanProperty partiallyDisabledProperty() {
            return partiallyDisabled;
        }

        public boolean isPartiallyDisabled() {
            return partiallyDisabled.get();
        }

        public void setPartiallyDisabled(boolean partiallyDisabled) {
            this.partiallyDisabled.set(partiallyDisabled);
        }

        /**
         * Private, so it is called only from the outer class's constructor.
         */
        private void setPreferencesController(PreferencesWindowController preferencesController) {
            this.preferencesController = preferencesController;
        }

        /**
         * Returns the property itself, so callers can bind to it or listen to it. Its value stays
         * null until a factory class is set.
         */
        public SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactoryProperty() {
            return autoStartSourceFactory;
        }

        public Class<? extends MeasurementSourceFactory> getAutoStartSourceFactory() {
            return autoStartSourceFactory.get();
        }

        public void setAutoStartSourceFactory(Class<? extends MeasurementSourceFactory> autoStartSourceFactory) {
            this.autoStartSourceFactory.set(autoStartSourceFactory);
        }

        private static final class ContextHolder {

            /**
             * Created when ContextHolder is first accessed, which happens in Context.get.
             */
            private static final Context INSTANCE = new Context();

        }

    }
}
