/*
 * Lists roasting comments as grid rows of elapsed time and text, appending the bean temperature at
 * each comment's time in the chosen unit. Row 0 is kept as a header: setComments appends rows from
 * START_Y upward and reset removes them. Because setComments always restarts at START_Y, calling
 * it twice without reset stacks new labels over old rows. A zebra style shades the data rows.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.GridPaneZebraStyle;
import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.NavigableMap;
import java.util.ResourceBundle;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;

public class CommentsGrid extends VBox implements Initializable {

	/**
	 * First data row; rows above it are header content that reset keeps.
	 */
	private static final int START_Y = 1;

    @FXML
    private GridPane gridPane;

    /**
     * Read only inside setComments, so a new unit affects rows built afterwards, not rows already
     * shown.
     */
    private final Property<Unit> temperatureUnit = new SimpleObjectProperty<Unit>(Unit.CELSIUS);

    public CommentsGrid() {
		JavaFxUtil.loadComponent(this);
		// Shades odd rows from START_Y on, i.e. rows 1, 3, 5, and leaves row 0 plain.
		GridPaneZebraStyle.apply(gridPane,
				(r, c) -> (r >= START_Y && r % 2 != 0) ? "-fx-background-color: -fx-color-neutral-20" : "")
				.applyToExisting();
	}

	public Property<Unit> temperatureUnitProperty() {
		return temperatureUnit;
	}

	public Unit getTemperatureUnit() {
    	return temperatureUnit.getValue();
	}

	public void setTemperatureUnit(Unit temperatureUnit) {
    	this.temperatureUnit.setValue(temperatureUnit);
	}

    public void setComments(Collection<RoastingComment> comments, Curve tempCurve) {
        int y = START_Y;

        MeasureFormat measureFormat = MeasureFormat.getInstance();

		DurationFormat durationFormat = DurationFormat.getDurationInstance();

		for (RoastingComment comment : comments) {
        	Measure beanTemp = null;
        	if (tempCurve != null) {
        		// Inclusive head map, so the temperature is the last sample at or before the
        		// comment; with samples keyed 0, 1000 and 2000, a comment at 1500 takes the value
        		// at 1000.
        		NavigableMap<Long, Double> headMap = tempCurve.headMap(comment.getTime(), true);
        		// A comment earlier than the first sample gets no temperature suffix.
        		if (!headMap.isEmpty()) {
        			beanTemp = new Measure(headMap.lastEntry().getValue(), tempCurve.getUnit());
				}
			}

			String timeLabel = durationFormat.format(comment.getTime());

			String commentLabel = "";
			// An event comment shows its translated event name, followed by ": " and the text if
			// there is text; a plain comment shows only its text.
			if (comment.getEvent() != null) {
				commentLabel += Messages.m_(comment.getEvent());
				if (comment.getText() != null) {
					commentLabel += ": " + comment.getText();
				}
			} else {
				commentLabel += comment.getText();
			}

			if (beanTemp != null) {
				commentLabel += " @ " + measureFormat.format(beanTemp.toUnit(temperatureUnit.getValue()));
			}

            gridPane.add(new Label(timeLabel), 0, y);
            gridPane.add(new Label(commentLabel), 1, y);

            y++;
		}

	    JavaFxUtil.setDefaultLineSpacing(this);

	}

	public void reset() {

		// Removes through the iterator so nodes can be dropped while walking the list; nodes
		// without a row index stay.
		Iterator<Node> it = gridPane.getChildren().iterator();

		Node node;
		Integer rowIndex;

		while (it.hasNext()) {
			node = it.next();

			rowIndex = GridPane.getRowIndex(node);
			if (rowIndex != null && rowIndex >= START_Y) {
				it.remove();
			}
		}
	}

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        JavaFxUtil.setDefaultLineSpacing(this);
    }

}
