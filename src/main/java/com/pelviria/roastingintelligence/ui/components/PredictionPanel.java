/*
 * An HBox built through JavaFxUtil.loadComponent in the constructor, with initialize then wiring
 * three switch-and-panel pairs (bean, first crack, flick) whose disable, on and visible properties
 * are handed out as bindable properties. The whole panel is shown only while at least one of its
 * three panels is visible.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

public class PredictionPanel extends HBox implements Initializable {

	@FXML
	private ToggleSwitch beanButton;

	@FXML
	private BorderPane beanPanel;

	@FXML
	private ToggleSwitch firstCrackButton;

	@FXML
	private BorderPane firstCrackPanel;

	@FXML
	private ToggleSwitch flickButton;

	@FXML
	private BorderPane flickPanel;
	
	public PredictionPanel() {
		JavaFxUtil.loadComponent(this);
	}

	/** {@inheritDoc} */
	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		// Tying managed to visible means the hidden panel takes no layout space.
		managedProperty().bind(visibleProperty());
		// Once bound, visibility cannot be set directly; it follows the three panel properties.
		visibleProperty().bind(
			beanPredictionVisibleProperty()
				.or(firstCrackPredictionVisibleProperty())
				.or(flickPredictionVisibleProperty())
		);
		beanPredictionVisibleProperty().addListener((observable, oldValue, newValue) -> {
			// The contains check stops the bean panel from being added twice.
			if (newValue && !getChildren().contains(beanPanel)) {
				// Index 1 needs at least one child already present, or add throws
				// IndexOutOfBoundsException.
				getChildren().add(1, beanPanel);
			} else if (!newValue) {
				getChildren().remove(beanPanel);
			}
		});
	}
	
	public BooleanProperty beanPredictionDisableProperty() {
		return beanButton.disableProperty();
	}
	
	public BooleanProperty beanPredictionOnProperty() {
		return beanButton.onProperty();
	}

	public BooleanProperty beanPredictionVisibleProperty() {
		return beanPanel.visibleProperty();
	}	
	
	public BooleanProperty firstCrackPredictionDisableProperty() {
		return firstCrackButton.disableProperty();
	}
	
	public BooleanProperty firstCrackPredictionOnProperty() {
		return firstCrackButton.onProperty();
	}

	public BooleanProperty firstCrackPredictionVisibleProperty() {
		return firstCrackPanel.visibleProperty();
	}	
	
	public BooleanProperty flickPredictionDisableProperty() {
		return flickButton.disableProperty();
	}
	
	public BooleanProperty flickPredictionOnProperty() {
		return flickButton.onProperty();
	}

	public BooleanProperty flickPredictionVisibleProperty() {
		return flickPanel.visibleProperty();
	}	
	
}
