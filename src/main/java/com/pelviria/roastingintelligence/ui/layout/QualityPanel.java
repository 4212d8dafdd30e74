/*
 * Fills two grids of quality results: one for a roast's analysis, with score, descriptors and
 * cupping notes, and one with moisture, water activity and density for the lot found for each
 * blend component. Each setter clears its grid and rebuilds it from row 0. The cupping grid shows
 * only when an analysis is given, and the grading grid only when at least one row was added. The
 * panel itself is visible while either grid is. Both grids get the same zebra striping rule in the
 * constructor, numbers use the default locale's number format, and a missing value shows as a
 * dash.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.LinkToPhysicalLabel;
import com.pelviria.roastingintelligence.ui.components.LinkToSensorialLabel;
import com.pelviria.roastingintelligence.ui.util.GridPaneZebraStyle;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.util.Collect;

import java.net.URL;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.Descriptor;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Physical;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Panel containing "Production Cupping" (aka analyses) and "Green Grading" information.
 */
public class QualityPanel extends VBox implements Initializable {

    @FXML
    private GridPane productionCuppingPane;

    @FXML
    private GridPane greenGradingPane;

    /**
     * Uses the default locale, so decimal separators follow the user's settings; a score of 85.5
     * may print as 85.5 or 85,5.
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    public QualityPanel() {
        JavaFxUtil.loadComponent(this);

        // Visible while either grid is visible, so once both setters have hidden their grids the
        // whole panel hides.
        visibleProperty().bind(productionCuppingPane.visibleProperty().or(greenGradingPane.visibleProperty()));

        // Row 0 and every even row get the neutral background, and odd rows from 1 up get none, so
        // rows 0, 1, 2 and 3 come out shaded, plain, shaded, plain.
        GridPaneZebraStyle.apply(
                productionCuppingPane,
                (r, c) -> (r.intValue() >= 1 && r.intValue() % 2 != 0)
                        ? ""
                        : "-fx-background-color: -fx-color-neutral-20")
                .applyToExisting();

        GridPaneZebraStyle.apply(
                greenGradingPane,
                (r, c) -> (r.intValue() >= 1 && r.intValue() % 2 != 0)
                        ? ""
                        : "-fx-background-color: -fx-color-neutral-20")
                .applyToExisting();
    }

    /*
     * Sets rows in productionCuppingPane.
     */
    public void setAnalysis(Analysis analysis, Roast roast) {
        // Row counter: each block of cells is placed at y and y is advanced afterwards, so rows
        // fill top to bottom from 0.
        int y = 0;

        productionCuppingPane.getChildren().clear();
        // Cleared and hidden together, so a null analysis leaves an empty, invisible grid.
        productionCuppingPane.setVisible(analysis != null);

        if (analysis == null) {
            return;
        }

        Label l = new Label(Messages.m_("Analysis"));
        l.setMaxWidth(Double.POSITIVE_INFINITY);
        l.getStyleClass().add("statistics-separator");
        productionCuppingPane.add(l, 0, y);

        HBox idTagBox = new HBox();
        idTagBox.setMaxWidth(Double.POSITIVE_INFINITY);
        idTagBox.getStyleClass().addAll(
                "statistics-separator");
        LinkToSensorialLabel ll = new LinkToSensorialLabel();
        ll.getStyleClass().add("label--bold");
        ll.init(analysis);
        idTagBox.getChildren().add(ll);
        // The lot's id tag is read through the roast, so a non-null analysis also needs a roast
        // with a lot.
        l = new Label(String.format("(%s)", roast.getLot().getIdTag()));
        l.getStyleClass().add("label--muted");
        idTagBox.getChildren().add(l);

        // A column span of Integer.MAX_VALUE stretches the header box across every column to the
        // right of the title.
        productionCuppingPane.add(idTagBox, 1, y, Integer.MAX_VALUE, 1);

        y++;

        l = new Label(Messages.m_("Final score"));
        // NEGATIVE_INFINITY is the use-preferred-size sentinel, so the row title never shrinks
        // below its text.
        l.setMinWidth(Double.NEGATIVE_INFINITY);
        productionCuppingPane.add(l, 0, y);
        Float score = analysis.getScore();
        // A null score shows as "-" rather than an empty cell.
        l = new Label((score != null) ? numberFormat.format(score) : "-");
        productionCuppingPane.add(l, 1, y);
        GridPane.setHalignment(l, HPos.LEFT);

        y++;

        // Descriptors with their counts; negative ones in the error color
        TextFlow coloredDescriptors = new TextFlow();
        coloredDescriptors.getStyleClass().add("text-flow");
        coloredDescriptors.setPadding(new Insets(1, 0, 0, 0));
        // Entries are joined with ", " and a count above one is appended: a descriptor counted 3
        // times reads "Name (3)", while one counted once reads just "Name".
        for (Map.Entry<Descriptor, Integer> entry : analysis.getDescriptorsCounted().entrySet()) {
            if (!coloredDescriptors.getChildren().isEmpty()) {
                coloredDescriptors.getChildren().add(new Text(", "));
            }
            Descriptor descriptor = entry.getKey();
            Text t = new Text(descriptor.getName() + ((entry.getValue() > 1) ? " (" + entry.getValue() + ")" : ""));
            t.setFill(descriptor.isPositive() ? Color.BLACK : JavaFxUtil.ERROR);
            coloredDescriptors.getChildren().add(t);
        }
        // With no descriptors a single "-" is added, so the cell is never blank.
        if (coloredDescriptors.getChildren().isEmpty()) {
            coloredDescriptors.getChildren().add(new Text("-"));
        }

        // Collect the non-blank cupping notes, one per line.
        StringBuilder comments = new StringBuilder();
        analysis.getCuppings().stream()
                .filter(c -> StringUtils.isNotBlank(c.getNotes()))
                .forEach(c -> {
                    // The newline goes only between notes, so there is no leading or trailing
                    // blank line.
                    if (comments.length() > 0) {
                        comments.append("\n");
                    }
                    comments.append(c.getNotes());
                });

        l = new Label(Messages.m_("Descriptors"));
        l.setMinWidth(Double.NEGATIVE_INFINITY);
        productionCuppingPane.add(l, 0, y);
        GridPane.setValignment(l, VPos.TOP);

        productionCuppingPane.add(coloredDescriptors, 1, y);
        y++;

        l = new Label(Messages.m_("Comments"));
        l.setMinWidth(Double.NEGATIVE_INFINITY);
        productionCuppingPane.add(l, 0, y, Integer.MAX_VALUE, 1);
        GridPane.setValignment(l, VPos.TOP);
        l = new Label((comments.length() > 0) ? comments.toString() : "-");
        // Wrapping lets long notes flow downwards instead of widening the grid.
        l.setWrapText(true);
        productionCuppingPane.add(l, 1, y, Integer.MAX_VALUE, 1);
        y++;
    }

    /*
     * Sets rows in greenGradingPane.
     */
    public void setBlendComponents(Collection<BlendComponent> components, Data data) {
        // Rows advance by two for each component that passes every check; skipped components add
        // none.
        int y = 0;

        greenGradingPane.getChildren().clear();

        for (BlendComponent component : components) {
            // A component adds no rows when it has no lot ids, when no analysis is stored for the
            // chosen lot, or when that analysis has no physical data.
            if (component.getLotIds().isEmpty()) {
                continue;
            }
            // The id picked here is the key for both the analyses lookup and the lots lookup.
            Long lotId = Collect.first(component.getLotIds());
            Analysis analysis = data.getAnalyses().get(lotId);
            if (analysis == null) {
                continue;
            }
            Physical physical = analysis.getPhysical();
            if (physical == null) {
                continue;
            }
            Lot lot = data.getLots().get(lotId);
            // A missing lot does not skip the component; its tag shows as "?" instead.
            String lotIdTag = lot != null ? lot.getIdTag() : "?";

            Label l = new Label(Messages.m_("Analysis"));
            l.setMaxWidth(Double.POSITIVE_INFINITY);
            l.getStyleClass().addAll("statistics-separator");
            greenGradingPane.add(l, 0, y);

            HBox idTagBox = new HBox();
            idTagBox.setMaxWidth(Double.POSITIVE_INFINITY);
            idTagBox.getStyleClass().addAll(
                    "statistics-separator");
            LinkToPhysicalLabel ll = new LinkToPhysicalLabel();
            ll.getStyleClass().add("label--bold");
            ll.init(analysis);
            idTagBox.getChildren().add(ll);
            l = new Label(String.format("(%s)", lotIdTag));
            l.getStyleClass().add("label--muted");
            idTagBox.getChildren().add(l);

            greenGradingPane.add(idTagBox, 1, y, Integer.MAX_VALUE, 1);

            y++;

            l = new Label(Messages.m_("Results"));

            greenGradingPane.add(l, 0, y);
            // Each measure falls back to " - " when absent, and a present value gets a unit
            // suffix: a density of 0.72 shows as "0.72 g/ml" in a locale that uses a decimal
            // point.
            String moisture = " - ";
            if (physical.getMoisture() != null) {
                moisture = numberFormat.format(physical.getMoisture()) + " %";
            }
            // Each measurement gets its own column, 1 to 3, with an icon and a tooltip naming it,
            // beside the Results title in column 0.
            l = new Label(moisture, Icon.MOISTURE.load("icon--muted"));
            l.setTooltip(new com.pelviria.roastingintelligence.ui.components.Tooltip(Messages.m_("Moisture")));

            greenGradingPane.add(l, 1, y);

            String waterActivity = " - ";
            if (physical.getWaterActivity() != null) {
                waterActivity = numberFormat.format(physical.getWaterActivity()) + " AW";
            }
            l = new Label(waterActivity, Icon.WATER_ACTIVITY.load("icon--muted"));
            l.setTooltip(new com.pelviria.roastingintelligence.ui.components.Tooltip(Messages.m_("Water activity")));

            greenGradingPane.add(l, 2, y);

            String density = " - ";
            if (physical.getDensity() != null) {
                density = numberFormat.format(physical.getDensity()) + " g/ml";
            }
            l = new Label(density, Icon.DENSITY.load("icon--muted"));
            l.setTooltip(new com.pelviria.roastingintelligence.ui.components.Tooltip(Messages.m_("Density")));

            greenGradingPane.add(l, 3, y);

            y++;
        }

        // Visibility depends on whether any rows were added, so an empty collection, or one where
        // every component was skipped, hides the grid.
        greenGradingPane.setVisible(!greenGradingPane.getChildren().isEmpty());
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Runs after FXML injection and applies the shared line spacing to the whole panel.
        JavaFxUtil.setDefaultLineSpacing(this);
    }
}
