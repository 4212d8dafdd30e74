package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.util.model.Unit;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.text.Text;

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
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		AppModel model = new AppModel(new Version("1.0.0"));
		model.setUri(URI.create("http://localhost:8080/"));
		model.getData().getMachines().put(1L, new Machine(1L, "coffee.roasting", "Drum", "Demo roaster", new Measure(15.0, Unit.KG)));
		model.getData().getProfiles().put(1L, new Profile(1L, "Filter light"));
		Roast roast = new Roast();
		roast.getLot().setId(2001L);
		roast.getLot().setIdTag("R-2001");
		roast.getLot().setName("Colombia Filter");
		roast.setMachine(1L);
		roast.setProfile(1L);
		roast.setWorker("Maria Keller");
		roast.setStartDate(new Date(1_748_764_800_000L));
		roast.setEndDate(new Date(1_748_765_520_000L));
		roast.setStartWeight(new Measure(12.0, Unit.KG));
		roast.setEndWeight(new Measure(10.2, Unit.KG));

		Map<String, RoastLabel.RoastLabelData> data = RoastLabel.toData(model, roast);
		FutureTask<List<String>> label = new FutureTask<>(() -> texts(new RoastLabel(data, new QrCodeRenderer(100, 100, 0.25)), new ArrayList<>()));
		Platform.runLater(label);
		List<String> texts = label.get(30, TimeUnit.SECONDS);

		assertEquals("http://localhost:8080/r/roast/2001", data.get("QR.BOTTOM_RIGHT").getValue());
		assertTrue(texts.containsAll(List.of("R-2001 Colombia Filter", "Demo roaster", "Maria Keller", "Filter light", "12:00",
				"12 kg / 10.2 kg / -15%")), texts.toString());
	}

	private static List<String> texts(Node node, List<String> texts) {
		if (node instanceof Labeled labeled) {
			texts.add(labeled.getText());
		} else if (node instanceof Text text) {
			texts.add(text.getText());
		}
		if (node instanceof Parent parent) {
			parent.getChildrenUnmodifiable().forEach(child -> texts(child, texts));
		}
		return texts;
	}
}
