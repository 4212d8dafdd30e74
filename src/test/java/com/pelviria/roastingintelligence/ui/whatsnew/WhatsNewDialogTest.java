package com.pelviria.roastingintelligence.ui.whatsnew;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class WhatsNewDialogTest {

	@Test
	void opensAtTheFirstEnabledPageNotSeenYetAndMarksItSeen() throws Exception {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		AtomicInteger lastSeen = new AtomicInteger(3);
		FutureTask<WhatsNewDialog> shown = new FutureTask<>(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new StackPane(), 800, 600));
			stage.show();
			return WhatsNewDialog.builder(lastSeen::get, lastSeen::set).build()
					.lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages").showAt(stage.getScene());
		});
		Platform.runLater(shown);

		// the dialog shows at start while the last page seen is below the newest page; page 4 is disabled
		assertEquals(11, shown.get(30, TimeUnit.SECONDS).lastPageIdentifier());
		assertEquals(5, lastSeen.get());
	}
}
