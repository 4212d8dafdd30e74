package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.math.RoundingMode;
import java.text.NumberFormat;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.ProcessingAlert;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Shows the details of a single roast: profile, tag, source lots, weights with the weight loss,
 * notes and missed goals. init fills the JavaFX properties from a roast and the shared data.
 * Bindings and a listener set up in the constructor turn those properties into label texts and
 * into rows of the alert grid. Because the bindings use the FXML-injected nodes, the FXML
 * component must be loaded before they are created.
 */
public class RoastInfoPanel extends BorderPane {
    @FXML
    private Label markedAsReferenceTextLabel;
    @FXML
    private Label weightLabel;
    @FXML
    private Tab alertTab;
    @FXML
    private GridPane alertPanel;
    private final StringProperty profile;
    private final StringProperty idTag;
    private final StringProperty lots;
    private final ObjectProperty<Measure> startWeight;
    private final ObjectProperty<Measure> endWeight;
    private final ObjectProperty<Measure> roastValue1;
    private final ObjectProperty<Measure> roastValue2;
    private final StringProperty notes;
    private final ObjectProperty<LotConsistencyCheck> check;
    /**
     * Formats the weights and the lot transaction weights, and the values and deviations in the
     * alerts.
     */
    private final MeasureFormat measureFormat;

    public RoastInfoPanel() {
        this.profile = new SimpleStringProperty();
        this.idTag = new SimpleStringProperty();
        this.lots = new SimpleStringProperty();
        this.startWeight = new SimpleObjectProperty<>();
        this.endWeight = new SimpleObjectProperty<>();
        this.roastValue1 = new SimpleObjectProperty<>();
        this.roastValue2 = new SimpleObjectProperty<>();
        this.notes = new SimpleStringProperty();
        this.check = new SimpleObjectProperty<>();
        this.measureFormat = MeasureFormat.getInstance();

        // Injects the @FXML nodes, which the bindings below dereference.
        JavaFxUtil.loadComponent(this);

        MeasureFormat measureFormat = MeasureFormat.getInstance();
        // Shows the weight ratio as a percentage with up to one decimal, rounding half to even.
        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMinimumFractionDigits(0);
        percentFormat.setMaximumFractionDigits(1);
        percentFormat.setRoundingMode(RoundingMode.HALF_EVEN);

        // The label shows only when it has text, and a null text counts as empty too. Tying
        // managed to visible keeps a hidden label from taking layout space.
        markedAsReferenceTextLabel.managedProperty().bind(markedAsReferenceTextLabel.visibleProperty());
        markedAsReferenceTextLabel.visibleProperty().bind(markedAsReferenceTextLabel.textProperty().isNotEmpty());
        // Recomputes whenever either weight changes. It shows "-" until both are set.
        weightLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            if (startWeight.get() == null || endWeight.get() == null) {
                return "-";
            } else {
                // Divides the amount of end minus start by the start amount, so the result is
                // negative for a loss. For example, a start of 10 and a difference of -1.5 give
                // -0.15, which shows as "-15%". A start amount of zero gives an infinite or NaN
                // ratio.
                double weightLoss = endWeight.get().subtract(startWeight.get()).getAmount() /
                        startWeight.get().getAmount();

                String text = String.format(
                        "%s/%s (%s)",
                        measureFormat.format(startWeight.get()),
                        measureFormat.format(endWeight.get()),
                        percentFormat.format(weightLoss)
                );
                return text;
            }
        }, startWeight, endWeight));

        // Runs only when the check actually changes, so the alert grid and tab title stay as they
        // are until a different value is set. Each run rebuilds the grid from scratch.
        check.addListener((ChangeListener<LotConsistencyCheck>)(observable, oldValue, newValue) -> {
            LotConsistencyCheck consistencyCheck = newValue;
            alertPanel.getChildren().clear();
            if (consistencyCheck != null) {
                // The count includes zero, giving for example "0 Missed goals" for a roast with no
                // alerts.
                alertTab.setText(consistencyCheck.getAlerts().size() + " " + Messages.m_("Missed goals"));

                int row = 0;
                Label label = new Label(Messages.m_("Missed goals"));
                label.getStyleClass().addAll("input-label");
                // Added without grid constraints, so the heading sits at column 0, row 0. The
                // entries go in column 1 from row 0 and span the rest of the columns.
                alertPanel.getChildren().add(label);

                if (consistencyCheck.getAlerts().isEmpty()) {
                    alertPanel.add(new Label(Messages.m_("This roast did not miss any goals.")),
                            1, row++, Integer.MAX_VALUE, 1);
                }

                // Each alert takes two rows, its message and then its reason, so two alerts fill
                // rows 0 to 3.
                for (ProcessingAlert alert: consistencyCheck.getAlerts()) {
                    Label goalLabel = new Label(alert.getLocalizedMessage());
                    goalLabel.getStyleClass().addAll("input-label", "input-label--small");

                    alertPanel.add(goalLabel, 1, row++, Integer.MAX_VALUE, 1);

                    TextFlow textFlow = new TextFlow();
                    textFlow.setMaxWidth(Double.MAX_VALUE);

                    Text reason = new Text(alert.getLocalizedReason());
                    reason.setFill(Color.DARKRED);
                    textFlow.getChildren().add(reason);

                    // The value and the deviation are shown only when the alert has a checked
                    // value.
                    if (alert.getCheckedValue() != null) {
                        textFlow.getChildren().add(new Text(String.format(" — %s: ", "Value")));
                        Text value = new Text(measureFormat.format(alert.getCheckedValue()));
                        value.setFill(Color.DARKRED);
                        textFlow.getChildren().add(value);

                        textFlow.getChildren().add(new Text(String.format(" — %s: ", Messages.m_("Deviation"))));
                        Text deviation = new Text(measureFormat.format(alert.getDeviation()));
                        deviation.setFill(Color.DARKRED);
                        textFlow.getChildren().add(deviation);
                    }

                    alertPanel.add(textFlow, 1, row++, Integer.MAX_VALUE, 1);
                }
            } else {
                // The tab title keeps its previous text in this case.
                alertPanel.getChildren().add(new Label(Messages.m_("There is no data available for this roast at the moment.")));
            }
        });
    }


    /**
     * Gives the localized caption for the weight row, the start and end weight captions joined by
     * a slash.
     */
    public String getWeightLabel() {
        return Messages.m_("Start weight") + "/" + Messages.m_("End weight");
    }

    /**
     * Standard JavaFX property accessors. The getters and setters delegate to the property
     * objects, so setting through them fires the bindings and the listener above.
     */
    public StringProperty profileProperty() {
        return this.profile;
    }

    public String getProfile() {
        return this.profileProperty().get();
    }

    public void setProfile(final String profile) {
        this.profileProperty().set(profile);
    }

    public StringProperty idTagProperty() {
        return this.idTag;
    }

    public String getIdTag() {
        return this.idTagProperty().get();
    }

    public void setIdTag(final String idTag) {
        this.idTagProperty().set(idTag);
    }

    public StringProperty lotsProperty() {
        return this.lots;
    }

    public String getLots() {
        return this.lotsProperty().get();
    }

    public void setLots(final String lots) {
        this.lotsProperty().set(lots);
    }

    public ObjectProperty<Measure> startWeightProperty() {
        return this.startWeight;
    }

    public Measure getStartWeight() {
        return this.startWeightProperty().get();
    }

    public void setStartWeight(final Measure startWeight) {
        this.startWeightProperty().set(startWeight);
    }

    public ObjectProperty<Measure> endWeightProperty() {
        return this.endWeight;
    }

    public Measure getEndWeight() {
        return this.endWeightProperty().get();
    }

    public void setEndWeight(final Measure endWeight) {
        this.endWeightProperty().set(endWeight);
    }

    public ObjectProperty<Measure> roastValue1Property() {
        return this.roastValue1;
    }

    public Measure getRoastValue1() {
        return this.roastValue1Property().get();
    }

    public void setRoastValue1(final Measure roastValue1) {
        this.roastValue1Property().set(roastValue1);
    }

    public ObjectProperty<Measure> roastValue2Property() {
        return this.roastValue2;
    }

    public Measure getRoastValue2() {
        return this.roastValue2Property().get();
    }

    public void setRoastValue2(final Measure roastValue2) {
        this.roastValue2Property().set(roastValue2);
    }

    public StringProperty notesProperty() {
        return this.notes;
    }

    public String getNotes() {
        return this.notesProperty().get();
    }

    public void setNotes(final String notes) {
        this.notesProperty().set(notes);
    }

    public ObjectProperty<LotConsistencyCheck> checkProperty() {
        return this.check;
    }

    public LotConsistencyCheck getCheck() {
        return this.checkProperty().get();
    }

    public void setCheck(final LotConsistencyCheck check) {
        this.checkProperty().set(check);
    }

    /**
     * Copies the roast's data into the properties. Missing parts become "-", or null for the
     * reference note, which hides its label.
     */
    public void init(Data data, Roast roast) {
        // The profile name is shown only when the roast names a profile that exists in the data's
        // profile map.
        this.setProfile(roast.getProfile() == null || !data.getProfiles().containsKey(roast.getProfile()) ?
                "-" :
                data.getProfiles().get(roast.getProfile()).getName());
        this.setIdTag(roast.getLot() == null || roast.getLot().getIdTag() == null ?
                "-" :
                roast.getLot().getIdTag());
        markedAsReferenceTextLabel.setText(roast.getMarkedAsReferenceDate() == null ?
                null :
                Messages.m_("Marked as reference on {0}", JavaFxUtil.formatDateTime(roast.getMarkedAsReferenceDate())));

        // Builds one line per source transaction, like "[tag] name (weight)". A source whose lot
        // is not in the data shows "Lot not available" followed by the weight. A roast without a
        // lot leaves this empty.
        String lots = "";
        if (roast.getLot() != null) {
            for (LotTransaction transaction : roast.getLot().getSources()) {
                Lot lot = data.getLots().get(transaction.getLot());

                lots += (lot != null ? String.format("[%s] %s", lot.getIdTag(), lot.getName()) : Messages.m_("Lot not available"));
                lots += String.format(" (%s)", measureFormat.format(transaction.getWeight()));
                lots += "\n";
            }
        }

        this.setLots(lots);
        this.setStartWeight(roast.getStartWeight());
        this.setEndWeight(roast.getEndWeight());
        // Both roast values come from the roast's measures map by key and stay null when absent.
        this.setRoastValue1(roast.getMeasures().get("roastValue"));
        this.setRoastValue2(roast.getMeasures().get("roastValue2"));
        this.setNotes(roast.getNotes() != null ? roast.getNotes() : "-");
        // Looked up by the roast lot's id. A roast without a lot sets null, which the listener
        // shows as no data.
        this.setCheck(roast.getLot() != null ? data.getChecks().get(roast.getLot().getId()) : null);
    }
}
