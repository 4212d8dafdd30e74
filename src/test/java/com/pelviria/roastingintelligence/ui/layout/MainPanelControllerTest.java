package com.pelviria.roastingintelligence.ui.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;

class MainPanelControllerTest {

	@BeforeAll
	static void loadApplicationProperties() throws Exception {
		// the program puts its application properties (version, base URL of links) into the system properties at start
		System.getProperties().load(MainPanelControllerTest.class.getResourceAsStream("/application.properties"));
	}

	@Test
	void startIsDisabledWithItsReasonUntilThePreparationIsValid() throws Exception {
		AppModel appModel = new AppModel(new Version("1.0.0"));
		appModel.getData().getMachines().put(1L, new Machine(1L, "coffee.roasting", "Drum", "Demo roaster", new Measure(15.0, Unit.KG)));
		appModel.getPreferences().setSelectedMachineId(1L);
		Profile profile = new Profile(1L, "Filter light");
		appModel.getData().getProfiles().put(1L, profile);
		Lot lot = new Lot(1001L, "Brazil Cerrado");
		lot.setWeight(new Measure(60.0, Unit.KG));
		appModel.getData().getLots().put(1001L, lot);
		appModel.setSelectedProfile(profile);

		List<String> states = FxThread.call(() -> {
			FXMLLoader loader = new FXMLLoader(MainPanelController.class.getResource("MainPanel.fxml"),
					new JavaFxUtil.FailSafeResourceBundle(Messages.getBundle()));
			loader.setBuilderFactory(new DelegatingBuilderFactory());
			loader.load();
			MainPanelController controller = loader.getController();
			PreparationPanel preparation = controller.getPreparationPanel();
			controller.populateStartPanel(appModel);
			preparation.getProfileSelect().setValue(profile);
			preparation.resetLots(appModel, new Long[] { 1001L });
			List<String> seen = new ArrayList<>();
			for (Double weight : new Double[] { null, 20.0, 12.0 }) {
				preparation.setStartWeight(weight);
				seen.add(controller.getPrimaryButton().isDisabled() + " " + FxThread.texts(controller.getStatusLabel()));
			}
			return seen;
		});

		assertEquals(List.of("true [" + Messages.m_("Start weight is invalid!") + "]",
				"true [" + Messages.m_("Start weight is larger than the machine's capacity!") + "]",
				"false []"), states);
	}
}
