/*
 * Backs a grid form for finishing a roast, holding start and end times, start and end weights, two
 * roast values with their units, and notes. The constructor sets up the percent format, then loads
 * the component, whose FXML controls are then bound two-way to private properties in initialize.
 * Callers read and write those same properties through the getters, setters and property
 * accessors, so code changes and user edits are seen in both directions. The weight-loss label is
 * the only derived value: a one-way binding recomputed whenever either weight changes.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.TimeEditor;
import com.pelviria.util.model.Unit;

import java.math.RoundingMode;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;

public class FinishPanel extends GridPane implements Initializable {

    // Header controls

    @FXML
    private TimeEditor startTimeEditor;

    @FXML
    private TimeEditor endTimeEditor;

    // Weight controls

    @FXML
    private MeasureEditor startWeightEditor;

    @FXML
    private MeasureEditor endWeightEditor;

    @FXML
    private Label weightLossLabel;

    // Roast value controls

    @FXML
    private MeasureEditor roastValue1Editor;

    @FXML
    private MeasureEditor roastValue2Editor;

    // Notes

    @FXML
    private TextArea notesArea;

    // Header fields

    private final ObjectProperty<Long> startTime = new SimpleObjectProperty<>();

    private final ObjectProperty<Long> endTime = new SimpleObjectProperty<>();

    private final ObjectProperty<Unit> unit = new SimpleObjectProperty<>();

    // Weight fields

    private final ObjectProperty<Number> startWeight = new SimpleObjectProperty<>();

    private final ObjectProperty<Number> endWeight = new SimpleObjectProperty<>();

    // Roast value fields

    private final ObjectProperty<Number> roastValue1 = new SimpleObjectProperty<>();

    private final ObjectProperty<Number> roastValue2 = new SimpleObjectProperty<>();

    // Notes field

    private final StringProperty notes = new SimpleStringProperty();

    // Formats

    private final NumberFormat percentFormat = NumberFormat.getPercentInstance();

    /**
     * Initialize panel
     */
    public FinishPanel() {
        // The percent instance multiplies by 100, so a ratio of -0.15 prints as -15% with no
        // decimals, and up to three decimals are kept only when needed.
        percentFormat.setMinimumFractionDigits(0);
        percentFormat.setMaximumFractionDigits(3);
        // Half-even rounds ties to the even last digit, so -0.1234565 (-12.34565%) becomes
        // -12.346% and -0.1234575 (-12.34575%) becomes -12.348%.
        percentFormat.setRoundingMode(RoundingMode.HALF_EVEN);

        JavaFxUtil.loadComponent(this);
    }

    /** {@inheritDoc} */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // For a two-way binding the editor's value is first set to the property's current value,
        // so values set on the panel before this point show up in the editors.
        startTimeEditor.valueProperty().bindBidirectional(startTime);
        endTimeEditor.valueProperty().bindBidirectional(endTime);
        startWeightEditor.valueProperty().bindBidirectional(startWeight);
        endWeightEditor.valueProperty().bindBidirectional(endWeight);
        // The label text is bound one way, so it can no longer be set directly; it changes only
        // through the two weights.
        weightLossLabel.textProperty().bind(new StringBinding() {
            {
                // Registering both weights as dependencies makes the binding invalid, and so
                // recomputed, whenever either one changes.
                super.bind(startWeight, endWeight);
            }

            /* (non-Javadoc)
             * @see javafx.beans.binding.StringBinding#computeValue()
             */
            @Override
            protected String computeValue() {
                // With either weight missing no ratio can be formed, so a dash is shown instead of
                // a number.
                if (startWeight.get() == null || endWeight.get() == null) {
                    return "-";
                }

                double weightLossPercentage = 0.0;
                double start = startWeight.get().doubleValue();

                // A zero or negative start weight would divide by zero or flip the sign, so the
                // ratio stays 0.0 and the label reads 0%.
                if (start > 0.0) {
                    double end = endWeight.get().doubleValue();
                    // The result is a signed fraction of the start weight, negative for a loss:
                    // start 1000, end 850 gives (850 - 1000) / 1000 = -0.15.
                    weightLossPercentage = (end - start) / start;
                }

                String percentLabel = percentFormat.format(weightLossPercentage);
                // The formatter marks only negative values, so a gain gets an explicit plus sign;
                // start 1000, end 1050 gives +5%, while zero stays unsigned.
                if (weightLossPercentage > 0.0) {
                    percentLabel = "+" + percentLabel;
                }

                return percentLabel;
            }
        });
        // The two roast values are bound like the weights, but their units are kept by the editors
        // themselves and are not part of these bindings.
        roastValue1Editor.valueProperty().bindBidirectional(roastValue1);
        roastValue2Editor.valueProperty().bindBidirectional(roastValue2);
        notesArea.textProperty().bindBidirectional(notes);

        // Average out line heights
        JavaFxUtil.setDefaultLineSpacing(this);
    }

    /**
     * @return the startTime
     */
    public ObjectProperty<Long> startTimeProperty() {
        // Returns the instance the start-time editor is bound to, so a binding or listener on it
        // follows user edits as well.
        return startTime;
    }

    /**
     * @return the startTime
     */
    public Long getStartTime() {
        return startTime.get();
    }

    /**
     * @param startTime the startTime to set
     */
    public void setStartTime(Long startTime) {
        this.startTime.set(startTime);
    }

    /**
     * @return the endTime
     */
    public ObjectProperty<Long> endTimeProperty() {
        return endTime;
    }

    /**
     * @return the endTime
     */
    public Long getEndTime() {
        return endTime.get();
    }

    /**
     * @param endTime the endTime to set
     */
    public void setEndTime(Long endTime) {
        this.endTime.set(endTime);
    }

    /**
     * @return the unit
     */
    public ObjectProperty<Unit> unitProperty() {
        return unit;
    }

    /**
     * @return the unit
     */
    public Unit getUnit() {
        return unit.get();
    }

    /**
     * @param unit the unit to set
     */
    public void setUnit(Unit unit) {
        this.unit.set(unit);
    }

    /**
     * @return the startWeight
     */
    public ObjectProperty<Number> startWeightProperty() {
        return startWeight;
    }

    /**
     * @return the startWeight
     */
    public Number getStartWeight() {
        return startWeight.get();
    }

    /**
     * @param startWeight the startWeight to set
     */
    public void setStartWeight(Number startWeight) {
        // Setting null here, or in setEndWeight, turns the weight-loss label back to a dash.
        this.startWeight.set(startWeight);
    }

    /**
     * @return the endWeight
     */
    public ObjectProperty<Number> endWeightProperty() {
        return endWeight;
    }

    /**
     * @return the endWeight
     */
    public Number getEndWeight() {
        return endWeight.get();
    }

    /**
     * @param endWeight the endWeight to set
     */
    public void setEndWeight(Number endWeight) {
        this.endWeight.set(endWeight);
    }

    /**
     * @return the roastValue1
     */
    public ObjectProperty<Number> roastValue1Property() {
        return roastValue1;
    }

    /**
     * @return the roastValue1
     */
    public Number getRoastValue1() {
        return roastValue1.get();
    }

    /**
     * @param roastValue1 the roastValue1 to set
     */
    public void setRoastValue1(Number roastValue1) {
        this.roastValue1.set(roastValue1);
    }

    /**
     * @return the roastValue1Unit
     */
    public Unit getRoastValue1Unit() {
        // The unit comes straight from the editor rather than from a property on this panel, so it
        // has no property accessor to bind or listen to.
        return roastValue1Editor.getUnit();
    }

    /**
     * @param roastValue1Unit the roastValue1Unit to set
     */
    public void setRoastValue1Unit(Unit roastValue1Unit) {
        // The unit is handed to the editor unchanged; the numeric value in roastValue1 is not
        // touched.
        roastValue1Editor.setUnit(roastValue1Unit);
    }

    /**
     * @return the roastValue2
     */
    public ObjectProperty<Number> roastValue2Property() {
        return roastValue2;
    }

    /**
     * @return the roastValue2
     */
    public Number getRoastValue2() {
        return roastValue2.get();
    }

    /**
     * @param roastValue2 the roastValue2 to set
     */
    public void setRoastValue2(Number roastValue2) {
        this.roastValue2.set(roastValue2);
    }

    /**
     * @return the roastValue2Unit
     */
    public Unit getRoastValue2Unit() {
        return roastValue2Editor.getUnit();
    }

    /**
     * @param roastValue2Unit the roastValue2Unit to set
     */
    public void setRoastValue2Unit(Unit roastValue2Unit) {
        roastValue2Editor.setUnit(roastValue2Unit);
    }

    /**
     * @return the notes
     */
    public StringProperty notesProperty() {
        // Returns the property bound two-way to the notes text area, so it changes as the user
        // types.
        return notes;
    }

    /**
     * @return the notes
     */
    public String getNotes() {
        return notes.get();
    }

    /**
     * @param notes the notes to set
     */
    public void setNotes(String notes) {
        this.notes.set(notes);
    }


}
