package com.pelviria.roastingintelligence.ui.util;

import java.util.concurrent.TimeUnit;

import javafx.event.EventHandler;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/** Attempt to create a re-usable ListCell that handles all the common scenarios. */
public abstract class AbstractListCell<T> extends ListCell<T> {
	protected AbstractListCell() {
		// make the tiles as small as possible and rely on the contained layout preferred width
		setPrefWidth(0);

		// Consumes presses while an edit is in progress, so a click cannot move the selection or
		// start editing another cell until the current edit ends.
		EventHandler<MouseEvent> blockIfEditing = event -> {
			if (getListView().isEditable() && getListView().getEditingIndex() >= 0) {
				event.consume();
			}

			// a single primary click on an already selected cell is not passed on, but for Ctrl+Click (deselects it)
			if (isSelected() && event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 1 && !event.isShortcutDown()) {
				event.consume();
			}
		};
		addEventHandler(MouseEvent.MOUSE_PRESSED, blockIfEditing);
	}

	/** Initialize the viewer <b>for</b> the given value */
	protected abstract void initViewer(T value);

	/** Initialize the editor <b>for</b> the given value */
	protected abstract void initEditor(T value);

	@Override
	public void startEdit() {
		if (! isSelected()) {
			getListView().getSelectionModel().select(getIndex());
		}
		if (isEditable() && getListView().isEditable()) {
			super.startEdit();
			// super.startEdit() can decline, for example on an empty cell, so the editor is only
			// built once editing has actually begun.
			if (isEditing()) {

				initEditor(getItem());
				// text must be null when editing!
				setText(null);

				// after a short delay, scroll the cell into view if the editor lies outside the visible area
				PlatfromScheduler.schedule(()->{

					// The cell's bounds are compared against the list's height, and the list only
					// scrolls when part of the editor is cut off.
					double editorMinY = getLayoutY() + getLayoutBounds().getMinY();
					double editorMaxY = getLayoutY() + getLayoutBounds().getMaxY();
					if (editorMinY < 0 || editorMaxY > getListView().getHeight()) {
						getListView().scrollTo(getIndex());
					}

				}, 222, TimeUnit.MILLISECONDS);

			}
		}
	}

	@Override
	public void cancelEdit() {
		// The edit is ended before the viewer is rebuilt, so initViewer runs with isEditing()
		// already false.
		super.cancelEdit();
		initViewer(getItem());
		// text must be null if we are cancelling to go back to view mode
		setText(null);
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are reused, so an empty cell must drop its graphic or it would keep showing a
		// previous item.
		if (empty || item == null) {
			setGraphic(null);
		} else if (isEditing()) {
			initEditor(item);
		} else {
			initViewer(item);
		}
		setText(null);
	}
}
