package com.pelviria.roastingintelligence.ui.util;

import javafx.fxml.JavaFXBuilderFactory;
import javafx.util.Builder;
import javafx.util.BuilderFactory;

/**
 * Lets the FXML loader create the program's own components with their default constructors and hands all other types
 * to the JavaFX builder factory.
 */
public class DelegatingBuilderFactory implements BuilderFactory {
	private final BuilderFactory delegate = new JavaFXBuilderFactory();

	@Override
	public Builder<?> getBuilder(Class<?> type) {
		return type.getName().startsWith("com.pelviria.") ? null : delegate.getBuilder(type);
	}
}
