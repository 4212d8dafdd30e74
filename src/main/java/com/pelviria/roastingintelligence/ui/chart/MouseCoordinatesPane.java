/*
 * A grid loaded from FXML that shows time, temperature and rate-of-rise labels. The rorVisible
 * property, true by default, drives the visibility and layout management of the ror label and its
 * caption. It also decides whether grid columns 5 to 8 are present: initialize captures those four
 * column constraints, and each later change of the property adds or removes them. The @FXML labels
 * are null until initialize has run.
 */
package com.pelviria.roastingintelligence.ui.chart;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

public class MouseCoordinatesPane extends GridPane implements Initializable {
	@FXML
	private Label time;

	@FXML
	private Label temperature;

	@FXML
	private Label ror;

	@FXML
	private Label rorCaption;

	private final BooleanProperty rorVisible = new SimpleBooleanProperty(true);

	private final List<ColumnConstraints> rorCcolumnConstraints = new ArrayList<>(4);

	public MouseCoordinatesPane() {
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		rorCaption.managedProperty().bind(rorVisible);
		rorCaption.visibleProperty().bind(rorVisible);
		ror.managedProperty().bind(rorVisible);
		ror.visibleProperty().bind(rorVisible);

		// This assumes the FXML declares at least nine column constraints; with fewer, get throws
		// IndexOutOfBoundsException. The columns are captured while rorVisible is still true, so
		// all four are present at this point.
		rorCcolumnConstraints.add(getColumnConstraints().get(5));
		rorCcolumnConstraints.add(getColumnConstraints().get(6));
		rorCcolumnConstraints.add(getColumnConstraints().get(7));
		rorCcolumnConstraints.add(getColumnConstraints().get(8));

		// The listener only fires on an actual change, so setting true while already true adds no
		// duplicate columns.
		rorVisible.addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				// addAll appends the saved constraints at the end of the column constraint list.
				getColumnConstraints().addAll(rorCcolumnConstraints);
			} else {
				getColumnConstraints().removeAll(rorCcolumnConstraints);
			}
		});
	}

	public Label getTimeLabel() {
		return time;
	}

	public Label getTemperatureLabel() {
		return temperature;
	}

	public Label getRorLabel() {
		return ror;
	}

	public BooleanProperty rorVisibleProperty() {
		return rorVisible;
	}

	public boolean isRorVisible() {
		return rorVisible.get();
	}

	public void setRorVisible(boolean visible) {
		rorVisible.set(visible);
	}
}
