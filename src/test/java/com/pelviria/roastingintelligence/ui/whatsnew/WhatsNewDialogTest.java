/*
 * Shows a WhatsNewDialog on a stage with the pages found in the pages package. It checks which
 * page the dialog opens at and what it stores as the last page seen.
 */
package com.pelviria.roastingintelligence.ui.whatsnew;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import com.pelviria.roastingintelligence.ui.FxThread;
import org.junit.jupiter.api.Test;

class WhatsNewDialogTest {

	@Test
	void opensAtTheFirstEnabledPageNotSeenYetAndMarksItSeen() throws Exception {
		// The AtomicInteger holds the last page seen, and the dialog reads it through get and
		// writes it through set.
		AtomicInteger lastSeen = new AtomicInteger(3);
		WhatsNewDialog shown = FxThread.call(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new StackPane(), 800, 600));
			stage.show();
			return WhatsNewDialog.builder(lastSeen::get, lastSeen::set).build()
					.lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages").showAt(stage.getScene());
		});

		// the dialog shows at start while the last page seen is below the newest page; page 4 is disabled
		assertEquals(11, shown.lastPageIdentifier());
		// With 3 seen and page 4 disabled, the first enabled unseen page is 5, and that is what
		// gets stored, while the newest page is 11.
		assertEquals(5, lastSeen.get());
	}
}
