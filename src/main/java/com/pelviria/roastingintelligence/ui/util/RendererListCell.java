/*
 * A list cell whose text is computed by the given function from its item; empty cells and null
 * items get no text, so reused cells drop text from earlier items.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.util.function.Function;

import javafx.scene.control.ListCell;

public class RendererListCell<T> extends ListCell<T> {
	private final Function<T, String> renderer;

	public RendererListCell(Function<T, String> renderer) {
		this.renderer = renderer;
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		setText(empty || item == null ? null : renderer.apply(item));
	}
}
