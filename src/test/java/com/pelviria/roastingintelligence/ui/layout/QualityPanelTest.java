/*
 * Loads data through DataLoader from a local server that answers from a JSON data file. It then
 * fills a QualityPanel with profile 1's blend components and with the analysis of reference roast
 * 1's lot, and checks the texts the panel shows.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.Data;

import java.net.URI;
import java.text.NumberFormat;
import java.util.List;


import com.pelviria.roastingintelligence.ui.FxThread;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.stubs.CompanyServerStandIn;
import org.pelviria.roastingintelligence.tasks.DataLoader;

class QualityPanelTest {

	@Test
	void showsTheLatestCuppingOfTheReferenceAndThePhysicalOfTheGreenLot() throws Exception {
		CsarConnectionImpl connection = new CsarConnectionImpl(new Version("1.0.0"),
				URI.create("http://localhost:" + CompanyServerStandIn.start(0, "stubs/server-data.json")));
		connection.init("roaster", "roast-demo-7");
		connection.open();
		AppModel appModel = new AppModel(new Version("1.0.0"));
		// run is called directly on this thread, so the data is already in the app model when the
		// next line reads it.
		new DataLoader(connection, 1L, appModel).run();

		Data data = appModel.getData();
		Roast reference = data.getReferences().get(1L);
		List<String> texts = FxThread.call(() -> {
			QualityPanel panel = new QualityPanel();
			panel.setBlendComponents(data.getProfiles().get(1L).getComponents(), data);
			// Analyses are keyed by lot id, so the reference's lot id picks the analysis shown
			// next to that reference.
			panel.setAnalysis(data.getAnalyses().get(reference.getLot().getId()), reference);
			return FxThread.texts(panel);
		});

		// The expected numbers go through the default-locale NumberFormat, so the decimal
		// separator matches in any locale.
		NumberFormat number = NumberFormat.getNumberInstance();
		assertTrue(texts.containsAll(List.of("(R-2001)", number.format(86.5), "chocolate", "red apple", "Sweet and balanced",
				"(G-1001)", number.format(10.8) + " %", number.format(0.56) + " AW")), texts.toString());
	}
}
