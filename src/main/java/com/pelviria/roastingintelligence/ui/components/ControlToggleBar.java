/*
 * A vertical bar of three toggle buttons that slides a panel of control sliders between hidden,
 * gas control only, and all controls. The constructor loads the FXML, which calls initialize for
 * icons, tooltips and button styles. init must then be called with the panes and sliders; it binds
 * the buttons' visibility to the sliders' configured flags and connects the buttons to a
 * SlidingAnimation. The bar itself is visible only while at least one slider is configured.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.IntegerBooleanBinding;
import com.pelviria.roastingintelligence.ui.util.SlidingAnimation;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ObservableNumberValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.util.Messages;

public class ControlToggleBar extends VBox implements Initializable {

	@FXML private ToggleButton toggleButtonHideAll;
	@FXML private ToggleButton toggleButtonGas;
	@FXML private ToggleButton toggleButtonShowAll;
	
	public ControlToggleBar() {
		JavaFxUtil.loadComponent(this);
	}
	
	/**
	 * Called automatically when the FXML is loaded.
	 * Use only for parts which don't change!
	 * GUI items are actually constructed upon call to {@link #init(Pane, Pane, ControlSlider...)} 
	 */
	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		toggleButtonHideAll.setGraphic(Icon.HIDE.load());
		toggleButtonHideAll.setTooltip(new Tooltip(Messages.m_("Hide all")));
		
		// show button
		toggleButtonGas.setGraphic(Icon.SLIDER_CONTROL.load());
		toggleButtonGas.setTooltip(new Tooltip(Messages.m_("Show gas control")));
		toggleButtonGas.managedProperty().bind(toggleButtonGas.visibleProperty());
		toggleButtonShowAll.setGraphic(Icon.SLIDER_CONTROL_MULTIPLE.load());
		toggleButtonShowAll.setTooltip(new Tooltip(Messages.m_("Show all")));
		toggleButtonShowAll.managedProperty().bind(toggleButtonShowAll.visibleProperty());
		// When show-all is hidden, the gas button becomes the last button of the group and takes
		// the right-end style instead of the center style.
		toggleButtonShowAll.visibleProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				toggleButtonGas.getStyleClass().remove("toggle-button-group__center");
				toggleButtonGas.getStyleClass().add("toggle-button-group__right");				
			} else {
				toggleButtonGas.getStyleClass().add("toggle-button-group__center");
				toggleButtonGas.getStyleClass().remove("toggle-button-group__right");				
			}
		});
		
		JavaFxUtil.configureTooltips(this);
	}
	
	/**
	 * Creates the UI.
	 */
	public void init(Pane slidingPane, Pane shrinkingPane, ControlSlider... controls) {

		final SlidingAnimation slidingAnimation = new SlidingAnimation(slidingPane, shrinkingPane, SlidingAnimation.SlidingDirection.RTL);

		ObservableList<ControlSlider> allControls = FXCollections.observableArrayList(controls);
		// Precondition: one control has the id gasControl; otherwise Optional.get throws
		// NoSuchElementException.
		ReadOnlyBooleanProperty gasControlConfigured = allControls.stream()
		  .filter(c -> c.getId().equals("gasControl"))
		  .findFirst()
		  .map(ControlSlider::configuredProperty)
		  .get();
		// Sums one IntegerBooleanBinding per control's configured flag; controls must hold at
		// least one element because index 0 is read directly.
		ObservableNumberValue numConfigured = new IntegerBooleanBinding(controls[0].configuredProperty());
		for (int i = 1; i < controls.length; i++) {
			
			numConfigured = Bindings.add(numConfigured, new IntegerBooleanBinding(controls[i].configuredProperty()));
		}
		// 0 < numConfigured, so the bar shows once any slider is configured.
		visibleProperty().bind(Bindings.lessThan(0, numConfigured));
				
		// when all should be hidden...
		toggleButtonHideAll.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				slidingAnimation.hideAll();
			}
		});
		
		toggleButtonGas.visibleProperty().bind(gasControlConfigured);
		toggleButtonGas.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				slidingAnimation.showMain();
			} 
		});
		
		// Shown when two or more sliders are configured (1 < numConfigured) or gas is not
		// configured. Example: only airflow configured means the gas button is hidden, show-all is
		// visible, and selecting it calls showMain.
		toggleButtonShowAll.visibleProperty().bind(Bindings.or(Bindings.lessThan(1, numConfigured), gasControlConfigured.not()));
		toggleButtonShowAll.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				if (gasControlConfigured.get()) {
					slidingAnimation.showAll();
				} else {
					slidingAnimation.showMain();
				}
			}
		});
		
	}

	public ToggleButton getToggleButtonHideAll() {
		return toggleButtonHideAll;
	}

	public ToggleButton getToggleButtonGas() {
		return toggleButtonGas;
	}

	public ToggleButton getToggleButtonShowAll() {
		return toggleButtonShowAll;
	}
	
}
