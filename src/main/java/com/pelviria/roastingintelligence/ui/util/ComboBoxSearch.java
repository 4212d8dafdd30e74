package com.pelviria.roastingintelligence.ui.util;

import java.text.Normalizer;
import java.util.Collection;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.StringConverter;

/**
 * Makes the combo box editable and filters its items by the typed text, ignoring case and accents.
 * selectedItem only reports selections made outside filtering.
 */
public class ComboBoxSearch<T> {

	private final ComboBox<T> comboBox;
	private ObservableList<T> originalItems;
	private FilteredList<T> filteredItems;
	private int currPos;
	private boolean searching = false;

	private final ObjectProperty<T> selectedItem = new SimpleObjectProperty<>();

	public ObjectProperty<T> selectedItemProperty() {
		return selectedItem;
	}

	private T lastSelection;

	private String lastSearchTerm;

	private Pattern searchPattern;

	public ComboBoxSearch(ComboBox<T> comboBox) {
		// This check only runs with assertions enabled.
		assert Platform.isFxApplicationThread();
		this.comboBox = comboBox;

		// The combo's items are copied here, so later changes to its original list are not seen.
		// Use reset() to replace them.
		originalItems = FXCollections.observableArrayList(comboBox.getItems());
		filteredItems = new FilteredList<>(originalItems);
		this.comboBox.setItems(filteredItems);

		comboBox.setEditable(true);

		// Every item is converted to it's string representation; converting the
		// editor text back simply yields the current value of the combo box.
		comboBox.setConverter(
				new StringConverter<T>() {
					@Override
					public String toString(T object) {
						return object != null ? object.toString() : null;
					}

					@Override
					public T fromString(String string) {
						// The editor text is never parsed, so typed text can never become a new
						// value. Committing keeps the current value.
						return comboBox.getValue();
					}
				});

		// While searching, the filtered list changes the selection, so such
		// selection changes are not taken over as the selected item.

		TextField editor = comboBox.getEditor();

		comboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (!searching) {
				// lastSelection is what Escape and focus loss fall back to.
				lastSelection = newValue;
				selectedItem.set(newValue);
			}
		});

		// On mouse click we clear the editor and show all content.

		comboBox.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
			filteredItems.setPredicate(x -> true);
			editor.setText(null);
			comboBox.show();
		});

		comboBox.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
			filteredItems.setPredicate(x -> true);
			editor.setText(null);
			comboBox.show();
		});

		// On focus we need to handle initial focus in and also focus out.

		comboBox.getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				searching = true;
				filteredItems.setPredicate(e -> true);
				if (newValue) {
					// On focus gain the selection is cleared to show all items. Because searching
					// is set, this null selection does not reach selectedItem.
					comboBox.getSelectionModel().clearSelection();
					editor.setText(null);
					comboBox.show();
				} else {
					if (comboBox.getSelectionModel().getSelectedIndex() < 0) {
						// If focus leaves without a new selection, the last confirmed one is
						// restored.
						comboBox.getSelectionModel().select(lastSelection);
					}
				}
				searching = false;
			}
		});

		// On key released we actually filter once a valid key has been pressed
		comboBox.getEditor().addEventFilter(KeyEvent.KEY_RELEASED, e -> {
			// The caret position is saved before filtering changes the items, and restored
			// afterwards.
			currPos = editor.getCaretPosition();
			if (e.getCode() == KeyCode.ENTER) {
				comboBox.setValue(comboBox.getValue());
			} else if (e.getCode() == KeyCode.ESCAPE) {
				filteredItems.setPredicate(x -> true);
				comboBox.getSelectionModel().select(lastSelection); // reset and show last selection/value
			} else if (e.getCode() == KeyCode.DOWN) {
				if (!comboBox.getItems().isEmpty()) {
					comboBox.show();
				}
			} else if (e.getCode() == KeyCode.BEGIN) {
				editor.positionCaret(0);
			} else if (e.getCode() == KeyCode.END) {
				editor.positionCaret(editor.getText() != null ? editor.getText().length() : 0);
			} else if (e.getCode().isNavigationKey() || e.getCode().isArrowKey() || e.getCode().isFunctionKey() || e.getCode().isMediaKey()) {
				// nothing to do on navigation keys, function keys and media keys
				// which have no character associated with them...
			} else {
				comboBox.hide();
				String searchTerm = editor.getText();
				// For deletions or a blank term the filter is refreshed first. A blank term
				// matches every non-null item.
				if (e.getCode() == KeyCode.BACK_SPACE || e.getCode() == KeyCode.DELETE || searchTerm == null || searchTerm.trim().isEmpty()) {
					searching = true;
					filteredItems.setPredicate(t -> matches(t, searchTerm));
					searching = false;

					// remove any text still selected in the editor
					if (editor.getSelection() != null) {
						editor.replaceSelection("");
					}
				}

				if (searchTerm != null && !searchTerm.trim().isEmpty()) {
					searching = true;
					filteredItems.setPredicate(t -> matches(t, searchTerm));
					searching = false;
				}

				editor.selectPositionCaret(currPos);

				// getItems() is the filtered list here, so the popup stays hidden when nothing
				// matches.
				if (!comboBox.getItems().isEmpty()) {
					comboBox.show();
				}
			}
		});

		// Swallow space key events in the popup.

		ComboBoxListViewSkin<T> comboBoxListViewSkin = new ComboBoxListViewSkin<T>(comboBox);
		comboBoxListViewSkin.getPopupContent().addEventFilter(KeyEvent.ANY, event -> {
			if (event.getCode() == KeyCode.SPACE) {
				event.consume();
			}
		});
		comboBox.setSkin(comboBoxListViewSkin);
	}

	/**
	 * Replace items through this method, not setItems on the combo box, or the filter would stop
	 * applying to the new items.
	 */
	public void reset(Collection<T> items) {
		originalItems.setAll(items);
		filteredItems.setPredicate(e -> true);
	}

	protected String normalize(String text) {
		// decompose accents and remove diacritics
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/**
	 * Null items never match. The test is a case- and accent-insensitive substring check, so
	 * "cafe" matches "Décaféiné" (normalized to "decafeine").
	 */
	protected boolean matches(T obj, String searchTerm) {
		if (obj == null) {
			return false;
		}

		if (searchTerm == null || searchTerm.trim().isEmpty()) {
			return true;
		}

		// checks if the item contains the search text
		String normalizedSearchTerm = normalize(searchTerm.toLowerCase());
		String normalizedText = normalize(obj.toString().toLowerCase());
		return normalizedText.contains(normalizedSearchTerm);
	}
}
