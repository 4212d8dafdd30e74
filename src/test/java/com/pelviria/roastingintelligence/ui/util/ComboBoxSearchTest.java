/*
 * Checks that a ComboBoxSearch keeps both the combo box's value and its own selected item when the
 * editor gets focus and then loses it to another field without any choice being made.
 */
package com.pelviria.roastingintelligence.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.roastingintelligence.ui.FxThread;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class ComboBoxSearchTest {

	@Test
	void selectionIsKeptWhenTheFieldIsEnteredAndLeftWithoutChoosing() throws Exception {
		String value = FxThread.call(() -> {
			ComboBox<String> comboBox = new ComboBox<>();
			ComboBoxSearch<String> search = new ComboBoxSearch<>(comboBox);
			// Two items are offered, and the value set below is one of them.
			search.reset(List.of("Brazil Cerrado", "Ethiopia Guji"));
			TextField next = new TextField();
			Platform.setImplicitExit(false); // hiding the window must not end the toolkit for the tests that follow
			Stage stage = new Stage();
			stage.setScene(new Scene(new VBox(next, comboBox)));
			// The stage is shown because requestFocus only moves focus inside a showing window.
			stage.show();
			comboBox.setValue("Ethiopia Guji");
			comboBox.getEditor().requestFocus();
			// Focus goes into the combo box's editor and then straight to the next field, without
			// choosing anything in between.
			next.requestFocus();
			stage.hide();
			// The result joins the box's value and the search's selected item, and both must still
			// read "Ethiopia Guji".
			return comboBox.getValue() + " / " + search.selectedItemProperty().get();
		});
		assertEquals("Ethiopia Guji / Ethiopia Guji", value);
	}
}
