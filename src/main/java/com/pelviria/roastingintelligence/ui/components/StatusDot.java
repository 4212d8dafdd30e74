/*
 * Shows a status as a styled SVG icon loaded through JavaFxUtil.loadComponent. Changing the status
 * swaps the injected statusIcon's style class from the old status to the new one. ON shares the
 * success class, and OFF uses the off class.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.shape.SVGPath;

public class StatusDot extends SVGPath {

	@FXML
	private SVGPath statusIcon;

	private final ObjectProperty<Status> statusProperty = new SimpleObjectProperty<>(Status.WARNING);

	public enum Status {
		SUCCESS,
		WARNING,
		ERROR,
		ON,
		OFF
	}

	public StatusDot() {

		JavaFxUtil.loadComponent(this);

		// Reacts only to changes, so the initial WARNING adds no class through this code.
		statusProperty.addListener((v, o, n) -> {
			statusIcon.getStyleClass().remove(getStyleClass(o));
			statusIcon.getStyleClass().add(getStyleClass(n));
		});
	}

	private String getStyleClass(Status status) {
		switch (status) {
		case ON:
		case SUCCESS:
			return "status-icon--success";
		case WARNING:
			return "status-icon--warning";
		case ERROR:
			return "status-icon--error";
		case OFF:
		default:
			return "status-icon--off";
		}
	}

	public Status getStatus() {
		return statusProperty.get();
	}

	public void setStatus(Status status) {
		statusProperty.set(status);
	}

	public ObjectProperty<Status> statusProperty() {
		return statusProperty;
	}
}
