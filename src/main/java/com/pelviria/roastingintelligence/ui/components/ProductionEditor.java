/*
 * Lets a user edit the end weight, two optional roast measures and the notes of one roast, then
 * hands the roast to an updater supplied by the caller, on a background thread. Each input's text
 * is watched by a DirtyListener that compares it with the text captured when editing started.
 * Together these listeners drive the dirty property and, with end-weight validation, whether the
 * update button is disabled. startEditing must run before the update button does anything, because
 * it sets the roast, the end-weight limit and the button handler. reset clears all of these. After
 * a successful update, the captured texts are refreshed on the FX thread so the form reads as
 * clean again.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;

import java.text.ParseException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.MeasureFormat;

/**
 * GUI component for entering roast data in a single roast.
 *
 */
public class ProductionEditor extends GridPane {
    @FXML
    private Label titleLeftLabel;

    @FXML
    private Label titleRightLabel;

    @FXML
    private MeasureEditor endWeightEditor;

    @FXML
    private MeasureEditor roastValue1Editor;

    @FXML
    private MeasureEditor roastValue2Editor;

    @FXML
    private TextArea notesEditor;

    @FXML
    private Button cancelButton;

    @FXML
    private Button updateButton;

    @FXML
    private Label updateLabel;

    private final Log log = LogFactory.getLog(ProductionEditor.class);
    /**
     * A single worker thread, so update tasks from repeated clicks run one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService updateExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("ProductionEditorUpdater"));
    /**
     * Each listener starts with a null original, so any text counts as changed until startEditing
     * or reset records a baseline.
     */
    private final DirtyListener<String> roastValue1Dirty = new DirtyListener<> (null);
    private final DirtyListener<String> roastValue2Dirty = new DirtyListener<> (null);
    private final DirtyListener<String> notesDirty = new DirtyListener<> (null);
    private final DirtyListener<String> endWeightDirty = new DirtyListener<> (null);
    /**
     * True while any of the four inputs differs from its baseline; the constructor binds it, so it
     * cannot be set directly.
     */
    private final BooleanProperty dirty = new SimpleBooleanProperty();
    /**
     * Stays false until the end-weight text listener first runs and accepts a value.
     */
    private final BooleanProperty endWeightValid = new SimpleBooleanProperty();
    private final MeasureFormat format = MeasureFormat.getInstance();

    private Roast roast;
    /**
     * Upper limit for the parsed end weight; null turns the check off. startEditing sets it to the
     * start-weight amount.
     */
    private Double maxEndWeight;

    /**
     * Create the FXML component
     */
    public ProductionEditor () {
        // Loading the FXML injects the annotated fields, and every later line of the constructor
        // dereferences them.
        JavaFxUtil.loadComponent(this);
        JavaFxUtil.reverseButtonBars(this);
        endWeightEditor.getInput().textProperty().addListener(endWeightDirty);
        roastValue1Editor.getInput().textProperty().addListener(roastValue1Dirty);
        roastValue2Editor.getInput().textProperty().addListener(roastValue2Dirty);
        notesEditor.textProperty().addListener(notesDirty);
        dirty.bind(endWeightDirty.or(roastValue1Dirty).or(roastValue2Dirty).or(notesDirty));
        // The end-weight input shows the error highlight whenever validation fails.
        endWeightEditor.highlightProperty().bind(Bindings.createObjectBinding(
            () -> endWeightValid.get() ? MeasureEditor.Status.NONE : MeasureEditor.Status.ERROR,
            endWeightValid));
        // Checks each end-weight change by parsing it with the shared number format. For example,
        // with a limit of 10, an input of 12 fails and sets the error message. Text that cannot be
        // parsed also fails but leaves the label as it is. No check runs while the limit or the
        // text is null.
        endWeightEditor.getInput().textProperty().addListener((observable, oldValue, newValue) -> {
            boolean valid = true;
            if (maxEndWeight != null && newValue != null) {
                try {
                    Number number = format.getNumberFormat().parse(newValue);
                    if (number.doubleValue() > maxEndWeight) {
                        valid = false;
                        log.error("End weight is greater than start weight!");
                        updateLabel.setText(m_("End weight is greater than start weight!"));
                    }
                } catch (ParseException ex) {
                    valid = false;
                }
            }

            // Only a valid value clears the label, so an earlier error message stays until the end
            // weight is valid again.
            if (valid) {
                updateLabel.setText(null);
            }
            endWeightValid.set(valid);
        });

        // The message label is visible only while it has text.
        updateLabel.visibleProperty().bind(updateLabel.textProperty().isNotEmpty());
        updateButton.setGraphic(Icon.CHECK_MARK.load());
        // Disabled when no input differs from its baseline, or when the end weight is invalid.
        updateButton.disableProperty().bind(Bindings.or(
            endWeightDirty.not().and(roastValue1Dirty.not()).and(roastValue2Dirty.not()).and(notesDirty.not()),
            endWeightValid.not())
        );
    }

    public Label getUpdateLabel() {
        return updateLabel;
    }

    public Button getUpdateButton() {
        return updateButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public ReadOnlyBooleanProperty dirtyProperty() {
        return dirty;
    }

    public boolean isDirty () {
        return dirty.get();
    }

    public Roast getRoast() {
        return roast;
    }

    public Double getMaxEndWeight() {
        return maxEndWeight;
    }

    public void setMaxEndWeight(Double maxEndWeight) {
        this.maxEndWeight = maxEndWeight;
    }

    /**
     * Initialize the dialog
     * @param appModel - model
     */
    public void startEditing (Roast roast, AppModel appModel, Consumer<Roast> roastUpdater) {
        // The roast's start weight, end weight and lot are dereferenced without null checks, so
        // they must be set.
        this.roast = roast;
        // The start amount becomes the limit, so the validation listener rejects any end weight
        // above it.
        this.maxEndWeight = roast.getStartWeight().getAmount();
        titleLeftLabel.setText(String.format("[%s] %s", roast.getLot().getIdTag(), roast.getLot().getName()));
        titleRightLabel.setText(format.format(roast.getStartWeight()));

        Measure roastValue = roast.getMeasures().get("roastValue");
        Measure roastValue2 = roast.getMeasures().get("roastValue2");

        // Inputs are read-only for a roast that is not synced.
        endWeightEditor.setDisable(!roast.isSynced());
        endWeightEditor.setValue(roast.getEndWeight().getAmount());
        endWeightEditor.setUnit(roast.getEndWeight().getUnit());
        // The baseline is captured after setValue and setUnit have filled the input, so it matches
        // the shown text and the field starts clean.
        endWeightDirty.setOriginalValue(endWeightEditor.getInput().getText());
        roastValue1Editor.setDisable(!roast.isSynced());
        roastValue1Editor.setValue(roastValue != null ? roastValue.getAmount() : null);
        // Without a stored measure, the unit falls back to the preference for that value.
        roastValue1Editor.setUnit(roastValue != null ? roastValue.getUnit() : appModel.getPreferences().getRoastValueUnit());
        roastValue1Dirty.setOriginalValue(roastValue1Editor.getInput().getText());
        roastValue2Editor.setDisable(!roast.isSynced());
        roastValue2Editor.setValue(roastValue2 != null ? roastValue2.getAmount() : null);
        roastValue2Editor.setUnit(roastValue2 != null ? roastValue2.getUnit() : appModel.getPreferences().getRoastValue2Unit());
        roastValue2Dirty.setOriginalValue(roastValue2Editor.getInput().getText());
        notesEditor.setDisable(!roast.isSynced());
        notesEditor.setText(roast.getNotes());
        notesDirty.setOriginalValue(notesEditor.getText());

        // Each startEditing call replaces the handler, which captures this call's roast and
        // updater.
        updateButton.setOnAction(event -> {
            // An empty end weight keeps the stored end weight, and the stored unit is always
            // reused.
            if (endWeightEditor.getValue() != null) {
                double endWeight = endWeightEditor.getValue().doubleValue();
                roast.setEndWeight(new Measure(endWeight, roast.getEndWeight().getUnit()));
            }

            Number roastValueAmount = roastValue1Editor.getValue();
            // An empty input removes the stored measure, rather than storing a null amount.
            if (roastValueAmount != null) {
                roast.getMeasures().put("roastValue", new Measure(roastValueAmount.doubleValue(), roastValue1Editor.getUnit()));
            } else if (roast.getMeasures().containsKey("roastValue")) {
                roast.getMeasures().remove("roastValue");
            }

            Number roastValue2Amount = roastValue2Editor.getValue();
            if (roastValue2Amount != null) {
                roast.getMeasures().put("roastValue2", new Measure(roastValue2Amount.doubleValue(), roastValue2Editor.getUnit()));
            } else if (roast.getMeasures().containsKey("roastValue2")) {
                roast.getMeasures().remove("roastValue2");
            }

            // Blank notes are stored as null; other notes are trimmed, so "  ok \n" becomes "ok".
            roast.setNotes(StringUtils.isBlank(notesEditor.getText()) ? null : StringUtils.trim(notesEditor.getText()));
            // The roast is modified here on the FX thread before the task starts; only the updater
            // call runs on the worker thread.
            ProgressTask<Void> task = new ProgressTask<Void>((Stage) getScene().getWindow()) {
                @Override
                protected Void call() throws Exception {
                    roastUpdater.accept(roast);
                    // Baselines are reset only after the updater returns without throwing, so the
                    // form turns clean only on success. Text typed in the meantime also becomes
                    // the new baseline.
                    Platform.runLater(() -> {
                        endWeightDirty.setOriginalValue(endWeightEditor.getInput().getText());
                        roastValue1Dirty.setOriginalValue(roastValue1Editor.getInput().getText());
                        roastValue2Dirty.setOriginalValue(roastValue2Editor.getInput().getText());
                        notesDirty.setOriginalValue(notesEditor.getText());
                    });
                    return null;
                }

                @Override
                protected void failed() {
                    super.succeeded();
                    // Shows the error both in the update label and in an alert. The baselines are
                    // left unchanged, so the inputs stay dirty and the user can retry.
                    log.error("Error updating roast", getException());
                    Platform.runLater(() -> updateLabel.setText(m_("Error updating roast!")));
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, (Stage) getScene().getWindow(), m_("Error"), m_("Error updating roast:") + " " + getException().getMessage());
                }
            };
            updateExecutor.submit(task);
        });
    }

    /**
     * Reset dialog to initial state
     */
    public void reset () {
        // Clearing the limit before clearing the inputs means the validation listener skips the
        // limit check.
        this.roast = null;
        this.maxEndWeight = null;
        // Baselines become the empty string before the inputs are cleared, so any input whose text
        // ends up empty reads as clean.
        endWeightDirty.setOriginalValue("");
        roastValue1Dirty.setOriginalValue("");
        roastValue2Dirty.setOriginalValue("");
        notesDirty.setOriginalValue("");
        updateLabel.setText(null);
        endWeightEditor.setValue(null);
        roastValue1Editor.setValue(null);
        roastValue2Editor.setValue(null);
        notesEditor.setText("");
    }

    /**
     * A boolean property that is true while a watched value differs from a stored original. It is
     * added as a change listener on a text property. Objects.equals is used, so a null original
     * and empty text count as different.
     */
    public class DirtyListener<T> extends SimpleBooleanProperty implements ChangeListener<T> {
        private final ObjectProperty<T> originalValue = new SimpleObjectProperty<>();

        public DirtyListener(T originalValue) {
            this.originalValue.set(originalValue);
        }

        public ObjectProperty<T> originalValueProperty() {
            return originalValue;
        }

        public T getOriginalValue() {
            return originalValue.get();
        }

        /**
         * Forces the flag to false without comparing against the current value, so callers pass
         * the current text to keep the two consistent.
         */
        public void setOriginalValue(T originalValue) {
            this.originalValue.set(originalValue);
            set(false);
        }

        /**
         * Only the new value is compared, so typing back to the original text clears the flag.
         */
        @Override
        public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
            set(!Objects.equals(originalValue.get(), newValue));
        }
    }
}
