/*
 * Turns one roast into label data with RoastLabel.toData, renders a RoastLabel from that data, and
 * checks the QR value and the texts the label shows. The model supplies the base URI, plus the
 * machine and profile the roast refers to by id 1.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.util.model.Unit;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;


import com.pelviria.roastingintelligence.ui.FxThread;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.Version;

class RoastLabelTest {

	@Test
	void defaultMappingPutsTheRoastsIdTagProfileAndWeightsOnTheLabel() throws Exception {
		AppModel model = new AppModel(new Version("1.0.0"));
		model.setUri(URI.create("http://localhost:8080/"));
		// The roast refers to its machine and profile only by id, so both must be in the model's
		// data under 1L for their names to appear on the label.
		model.getData().getMachines().put(1L, new Machine(1L, "coffee.roasting", "Drum", "Demo roaster", new Measure(15.0, Unit.KG)));
		model.getData().getProfiles().put(1L, new Profile(1L, "Filter light"));
		Roast roast = new Roast();
		roast.getLot().setId(2001L);
		roast.getLot().setIdTag("R-2001");
		roast.getLot().setName("Colombia Filter");
		roast.setMachine(1L);
		roast.setProfile(1L);
		roast.setWorker("Maria Keller");
		// The two dates lie 720 000 ms apart, which is twelve minutes and matches the expected
		// "12:00".
		roast.setStartDate(new Date(1_748_764_800_000L));
		roast.setEndDate(new Date(1_748_765_520_000L));
		roast.setStartWeight(new Measure(12.0, Unit.KG));
		roast.setEndWeight(new Measure(10.2, Unit.KG));

		Map<String, RoastLabel.RoastLabelData> data = RoastLabel.toData(model, roast);
		List<String> texts = FxThread.call(() -> FxThread.texts(new RoastLabel(data, new QrCodeRenderer(100, 100, 0.25))));

		// The QR value is the model's URI followed by a path that ends in the lot id 2001, not in
		// the id tag.
		assertEquals("http://localhost:8080/r/roast/2001", data.get("QR.BOTTOM_RIGHT").getValue());
		// The weight line reads start / end / change: (10.2 − 12) / 12 = −0.15, shown as −15%. The
		// machine appears by its fourth constructor argument, not by "Drum".
		assertTrue(texts.containsAll(List.of("R-2001 Colombia Filter", "Demo roaster", "Maria Keller", "Filter light", "12:00",
				"12 kg / 10.2 kg / -15%")), texts.toString());
	}
}
