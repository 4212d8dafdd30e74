/*
 * A card on the production page that shows either a finished roast or a scheduled one, depending
 * on which init overload is called. Both overloads first call resetLabels, then add style classes,
 * set the title and notes properties, and fill the sub-grid with one row per lot. The notes label
 * is bound in the constructor and cuts multi-line notes to their first line while wrapping is off.
 * Callers fill the context menu through getContextMenu; the more button opens it, and resetLabels
 * empties it.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.ComponentLot;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.girod.javafx.svgimage.SVGImage;

/**
 * GUI component for showing a label on the production page
 */
public class ProductionLabel extends GridPane {
    @FXML
    private Label goalStatusSuccessLabel;

    @FXML
    private Label goalStatusFailureLabel;

    @FXML
    private Label notesLabel;

    @FXML
    private Label titleLeftLabel;

    @FXML
    private GridPane subSection;

    @FXML
    private Label statusIcon;

    @FXML
    private Button moreButton;

    @FXML
    private Label selectedTag;

    @FXML
    private HBox goalTag;

    /**
     * Loaded once; init swaps them onto statusIcon.
     */
    private final SVGImage iconOnline = Icon.ONLINE.load("icon--success");
    private final SVGImage iconOffline = Icon.OFFLINE.load("icon--error");
    private final SVGImage iconSync = Icon.SYNC.load("icon--warning");
    private final ContextMenu contextMenu = new ContextMenu();
    private final StringProperty titleLeft = new SimpleStringProperty();
    private final StringProperty titleRight = new SimpleStringProperty();
    private final StringProperty notes = new SimpleStringProperty();
    private final BooleanProperty selected = new SimpleBooleanProperty();
    private final BooleanProperty wrapText = new SimpleBooleanProperty();
    private final MeasureFormat format = MeasureFormat.getInstance();
    /**
     * A percent format with no fraction digits, so 0.333 is shown as 33 percent.
     */
    private NumberFormat percentageFormat;

    /**
     * creates the FXML component
     */
    public ProductionLabel() {
        JavaFxUtil.loadComponent(this);
        this.percentageFormat = NumberFormat.getPercentInstance();
        this.percentageFormat.setMinimumFractionDigits(0);
        this.percentageFormat.setMaximumFractionDigits(0);

        // Hidden notes take no layout space, because managed follows visible.
        notesLabel.managedProperty().bind(notesLabel.visibleProperty());
        notesLabel.visibleProperty().bind(notes.isNotEmpty());
        notesLabel.wrapTextProperty().bind(wrapText);
        // With wrapping off, only the first non-empty line is shown, followed by " ...". For
        // example, "dark\nsmoky" shows as "dark ...". With wrapping on, the full text is shown.
        notesLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            String n = notes.get();
            if (n != null && !wrapText.get() && n.contains("\n")) {
                n = StringUtils.split(n, "\n")[0] + " ...";
            }
            return n;
        }, notes, wrapText));
        // The sync icon is a placeholder until the roast init picks online or offline.
        statusIcon.setGraphic(iconSync);

        titleLeftLabel.wrapTextProperty().bind(wrapText);

        goalStatusSuccessLabel.setGraphic(Icon.CHECK_MARK.load("icon--success"));
        goalStatusFailureLabel.setGraphic(Icon.CLOSE.load("icon--error"));
        moreButton.setGraphic(Icon.SEE_MORE.load());
        // Opens the menu below the button; its items come from callers of getContextMenu.
        moreButton.setOnAction((event) -> contextMenu.show(moreButton, Side.BOTTOM, 0, 0));
        contextMenu.setAutoHide(true);
    }

    /**
     * Get the context menu for this label
     * @return - context menu
     */
    public ContextMenu getContextMenu() {
        return contextMenu;
    }

    /**
     * Reset all labels to initial state
     */
    public void resetLabels() {
        // Removes only the variant classes that init adds, keeping the component's other style
        // classes.
        getStyleClass().removeIf(c -> c.startsWith("production-label--"));
        titleLeft.set(null);
        titleRight.set(null);
        subSection.getChildren().clear();
        notes.set(null);
        notesLabel.setStyle(null);
        statusIcon.setVisible(false);
        // Unbinding comes first because a bound property cannot be set; the scheduled init binds
        // it to the selection.
        selectedTag.visibleProperty().unbind();
        selectedTag.setVisible(false);
        contextMenu.getItems().clear();
    }

    /**
     * Initialize labels for a {@link Roast}
     * @param roast - roast to display
     * @param appModel - app model
     */
    public void init(Roast roast, int goalCount, int errorCount, AppModel appModel) {
        resetLabels();
        notes.set(roast.getNotes());
        // The notes height cap applies to roast cards only; resetLabels removes it.
        notesLabel.setStyle("-fx-max-height: 4em");
        getStyleClass().add("production-label--roast");
        // Zero errors marks success and any positive count marks failure; a negative count adds
        // neither class.
        if (errorCount == 0) {
            getStyleClass().add("production-label--success");
        } else if (errorCount > 0) {
            getStyleClass().add("production-label--failure");
        }
        goalTag.setVisible(goalCount > 0);
        // The success count is goals minus errors, so 5 goals and 2 errors show 3 and 2.
        goalStatusSuccessLabel.setText(String.valueOf(goalCount - errorCount));
        goalStatusFailureLabel.setText(String.valueOf(errorCount));

        updateRoastData(roast);

        // One row per source transaction of the lot: the lot name in column 0 and the transferred
        // weight in column 1. A source missing from the lot map shows a placeholder.
        int y = 0;
        for (LotTransaction transaction : roast.getLot().getSources()) {
            Lot source = appModel.getData().getLots().get(transaction.getLot());
            if (source != null) {
                subSection.add(new Label(String.format("[%s] %s", source.getIdTag(), source.getName())), 0, y);
            } else {
                subSection.add(new Label(m_("Lot not available")), 0, y);
            }
            subSection.add(new MeasureLabel(transaction.getWeight()), 1, y++);
        }
        // The worker gets a full-width row only when it differs from the app's current worker.
        if (roast.getWorker() != null && !roast.getWorker().equals(appModel.getWorker())) {
            subSection.add(new Label(roast.getWorker()), 0, y++, Integer.MAX_VALUE, 1);
        }

        statusIcon.setGraphic(roast.isSynced() ? iconOnline : iconOffline);
        // Old tag classes are removed first, so repeated init calls don't pile up success and
        // error classes.
        statusIcon.getStyleClass().removeIf(s -> s.startsWith("tag--"));
        statusIcon.getStyleClass().add(roast.isSynced() ? "tag--success" : "tag--error");
        statusIcon.setVisible(true);
        
        if (roast.isSynced()) {
            moreButton.setVisible(true);
        } else {
            // Visibility is unbound before it is set, since setting a bound property fails.
            moreButton.visibleProperty().unbind();
            moreButton.setVisible(false);
        }
    }

    /**
     * Initialize labels for a {@link Scheduled} roast
     * @param scheduled - scheduled roast to display
     * @param appModel - app model
     */
    public void init(Scheduled scheduled, Profile profile, AppModel appModel) {
        resetLabels();
        getStyleClass().add("production-label--scheduled");
        goalTag.setVisible(false);
        moreButton.visibleProperty().unbind();
        moreButton.setVisible(false);
        titleLeft.set(profile != null ? profile.getName() : m_("No profile"));
        titleRight.set(format.format(scheduled.getWeight()));
        int y = 0;
        for (ComponentLot component : scheduled.getComponentLots()) {
            // A lone component spans all columns; with several, the label takes one column so the
            // percentage and weight fit beside it.
            int colspan = scheduled.getComponentLots().size() > 1 ? 1 : Integer.MAX_VALUE;
            // Looks up the profile's component with the same id; a null profile or no match gives
            // null.
            BlendComponent blendComponent = Optional.ofNullable(profile).map(Profile::getComponents).map(Collection::stream).orElse(Stream.empty())
                .filter(c -> c.getId().equals(component.getComponentId()))
                .findFirst()
                .orElse(null);
            Label lotLabel;
            // The label prefers a known lot, then the component's name, then a placeholder.
            if (component.getLotId() != null && appModel.getData().getLots().containsKey(component.getLotId())) {
                Lot lot = appModel.getData().getLots().get(component.getLotId());
                lotLabel = new Label(String.format("[%s] %s", lot.getIdTag(), lot.getName()));
            } else if (blendComponent != null && blendComponent.getName() != null) {
                lotLabel = new Label(blendComponent.getName());
            } else {
                lotLabel = new Label(m_("Lot not available"));
            }
            lotLabel.setMaxWidth(Double.POSITIVE_INFINITY);
            subSection.add(lotLabel, 0, y, colspan, 1);
            // Percentage and weight share appear only for blends with a matching component. For
            // example, 10 kg at 0.4 shows (40%) and 4 kg.
            if (blendComponent != null && scheduled.getComponentLots().size() > 1) {
                String percentage = this.percentageFormat.format(blendComponent.getPercentage().doubleValue());
                Label percentageLabel = new Label(String.format("(%s)", percentage));
                percentageLabel.getStyleClass().add("percentage");
                subSection.add(percentageLabel, 1, y);
                subSection.add(new MeasureLabel(scheduled.getWeight().multiply(blendComponent.getPercentage().doubleValue())), 2, y++);
            } else {
                // no percentage or weight shown, so the lot label spans the whole row
                GridPane.setColumnSpan(lotLabel, Integer.MAX_VALUE);
                ++y;
            }
        }
        // The roasting person gets its own row, in column 0 only.
        if (scheduled.getRoastingPerson() != null) {
            subSection.add(new Label(scheduled.getRoastingPerson()), 0, y++);
        }

        notes.set(scheduled.getNotes());
        // The selection tag follows the selected property only on scheduled cards; resetLabels
        // unbinds it.
        selectedTag.visibleProperty().bind(selectedProperty());
    }

    /**
     * Re-render the labels for new lot or synced weights of a {@link Roast}
     * @param roast - roast to display
     */
    public void updateRoastData(Roast roast) {
        // A lot without an id tag is shown as still syncing.
        if (roast.getLot().getIdTag() != null) {
            titleLeft.set(String.format("[%s] %s", roast.getLot().getIdTag(), roast.getLot().getName()));
        } else {
            titleLeft.set(m_("Syncing ..."));
        }
        String startWeightText;
        // When both weights share a unit, the start amount is printed without its unit and the
        // unit appears once, after the end weight. Otherwise both weights carry their units.
        if (roast.getStartWeight().getUnit().equals(roast.getEndWeight().getUnit())) {
            startWeightText = format.getNumberFormat().format(roast.getStartWeight().getAmount());
        } else {
            startWeightText = format.format(roast.getStartWeight());
        }
        titleRight.set(String.format("%s/%s", startWeightText, format.format(roast.getEndWeight())));
    }

    public StringProperty titleLeftProperty() {
        return titleLeft;
    }

    public String getTitleLeft() {
        return titleLeft.get();
    }

    public void setTitleLeft(String titleLeft) {
        this.titleLeft.set(titleLeft);
    }

    public StringProperty titleRightProperty() {
        return titleRight;
    }

    public String getTitleRight() {
        return titleRight.get();
    }

    public void setTitleRight(String titleRight) {
        this.titleRight.set(titleRight);
    }

    public StringProperty notesProperty() {
        return notes;
    }

    public String getNotes() {
        return notes.get();
    }

    public void setNotes(String notes) {
        this.notes.set(notes);
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public boolean isSelected() {
        return selected.get();
    }

    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }

    public BooleanProperty wrapTextProperty() {
        return wrapText;
    }

    public boolean isWrapText() {
        return wrapText.get();
    }

    public void setWrapText(boolean wrapText) {
        this.wrapText.set(wrapText);
    }
}
