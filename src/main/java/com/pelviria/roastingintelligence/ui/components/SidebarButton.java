/*
 * Toggles a sidebar pane and mirrors its state as a selected style on the button. Setting the
 * target pane moves the visibility and detach listeners from the old pane to the new one and takes
 * the new pane's parent as the sliding panel. Those listeners add the selected class when the pane
 * is visible and docked and remove it otherwise.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.layout.DetachableSidebar;
import com.pelviria.roastingintelligence.ui.layout.SlidingPanel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class SidebarButton extends Button {

	private final ObjectProperty<Pane> targetPane = new SimpleObjectProperty<>();
	private SlidingPanel slidingPanel;

	/**
	 * Fires on detach changes: marks the button selected only when the pane is visible and has
	 * just been docked again. removeAll clears any duplicate additions.
	 */
	private final ChangeListener<Boolean> detachListener = (s, o, n) -> {
		if (targetPane.get().isVisible() && !n) {
			getStyleClass().add("button--selected");
		} else {
			getStyleClass().removeAll("button--selected");
		}
	};

	private final ChangeListener<Boolean> visibleListener = (v, o, n) -> {
		if (n && !isDetached()) {
			getStyleClass().add("button--selected");
		} else {
			getStyleClass().removeAll("button--selected");
		}
	};

	public SidebarButton() {

		targetPane.addListener((ChangeListener<? super Pane>) (s, o, n) -> {

			Pane oldPane = (Pane) o;
			Pane newPane = (Pane) n;

			if (oldPane != null) {
				oldPane.visibleProperty().removeListener(visibleListener);
			}

			if (newPane != null) {
				// The target pane's parent must be a SlidingPanel, or this cast fails.
				slidingPanel = (SlidingPanel) newPane.getParent();
				newPane.visibleProperty().addListener(visibleListener);
			} else {
				slidingPanel = null;
			}

			if (oldPane instanceof DetachableSidebar) {
				((DetachableSidebar) oldPane).detachedProperty().removeListener(detachListener);
			}

			if (newPane instanceof DetachableSidebar) {
				((DetachableSidebar) newPane).detachedProperty().addListener(detachListener);
			}
		});

		setOnAction(e -> togglePanel((ActionEvent) e));
	}

	private boolean isDetached() {
		boolean detached = false;

		if (targetPane.get() instanceof DetachableSidebar) {
			DetachableSidebar sidebar = (DetachableSidebar) targetPane.get();
			detached = sidebar.isDetached();
		}
		return detached;
	}

	public ObjectProperty<Pane> targetPaneProperty() {
		return targetPane;
	}

	public Pane getTargetPane() {
		return targetPane.get();
	}

	public void setTargetPane(Pane targetPane) {
		this.targetPane.set(targetPane);
	}

	/**
	 * A detached sidebar's window is brought to front instead of toggling the panel; with no
	 * target pane nothing happens.
	 */
	public void togglePanel(ActionEvent e) {

		if (isDetached()) {
			Stage window = (Stage) targetPane.get().getScene().getWindow();
			window.toFront();
		} else if (slidingPanel != null) {
			slidingPanel.toggleSlidingPanel(targetPane.get());
		}
	}
}
