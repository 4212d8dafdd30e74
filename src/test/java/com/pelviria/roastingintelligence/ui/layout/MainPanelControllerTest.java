/*
 * Loads the main panel from its FXML the way the program does and drives its controller with
 * hand-built models. The checks cover channel readout order, start checks, where the stop button
 * sits at small window sizes, the production list and the comments hint. Tests that need
 * measurement sources run inside withDemoSource, which copies the demo roast file into a temporary
 * home and registers the demo source and device simulator, then undoes both. Layout checks give
 * the root a scene, size it, apply CSS and lay it out, so widths and clipped texts are the real
 * ones.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.ChannelConfigurationPanel;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.util.model.Unit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;

class MainPanelControllerTest {

	/**
	 * JUnit creates a new instance and a fresh temporary directory for each test, and
	 * withDemoSource uses that directory as the user's home.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void loadApplicationProperties() throws Exception {
		System.getProperties().load(MainPanelControllerTest.class.getResourceAsStream("/application.properties"));
	}

	/** The main panel as the program loads it. */
	private static FXMLLoader load() throws Exception {
		FXMLLoader loader = new FXMLLoader(MainPanelController.class.getResource("MainPanel.fxml"),
				new JavaFxUtil.FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
		// As in the program, the builder factory is set before load so FXMLLoader uses it while
		// building the panel.
		loader.setBuilderFactory(new DelegatingBuilderFactory());
		FxThread.call(loader::load);
		return loader;
	}

	@Test
	void readoutsFollowTheConfiguredChannelOrder() throws Throwable {
		// The channels are created as gas, exhaust, bean, while the merged order is the reverse.
		// The expected list therefore proves the readouts follow the preferences, not the order of
		// the channel list.
		withDemoSource(() -> {
			AppModel appModel = new AppModel(new Version("1.0.0"));
			List<Channel> channels = Stream.of("gas", "exhaustTemperature", "beanTemperature").map(name -> {
				Channel channel = new Channel(name);
				channel.setSourceFactory(DemoSourceFactory.class);
				return channel;
			}).toList();
			appModel.mergeChannelOrder("beanTemperature", "exhaustTemperature", "gas");
			RoastingModel model = new RoastingModel(appModel.getPreferences(), appModel.getData(), channels);

			FXMLLoader loader = load();
			MainPanelController controller = loader.getController();
			List<String> names = FxThread.call(() -> {
				// settingsChanged hands over the app model with the merged order before
				// updateStatusPanels builds the readouts from the roasting model's channels.
				controller.settingsChanged(appModel);
				controller.updateStatusPanels(model);
				// Only labels whose grandparent is a ChannelStatusLabel count as readout names.
				// The first text of each gives the channel name shown, in scene-graph order.
				return ((Parent) loader.getRoot()).lookupAll(".label").stream().filter(n -> n.getParent().getParent() instanceof ChannelStatusLabel)
						.map(n -> FxThread.texts(n).get(0)).toList();
			});
			// The channel names go through Messages.m_, so the check holds in any language.
			assertEquals(List.of(Messages.m_("beanTemperature"), Messages.m_("exhaustTemperature"), Messages.m_("gas")), names);
		});
	}

	@Test
	void startChecksMessageIsShownWholeBesideFiveReadoutsAt1200x800() throws Throwable {
		withDemoSource(() -> {
			FXMLLoader loader = loadWithFiveReadouts();
			String shown = FxThread.call(() -> {
				Label statusText = (Label) loader.getNamespace().get("statusText");
				MainPanelController controller = loader.getController();
				// 20 kg against the selected machine's 5 kg capacity triggers the over-capacity
				// message.
				controller.getPreparationPanel().setStartWeight(20.0);
				layOut(loader.getRoot(), 1200, 800);
				// The inner Text node holds what the Label actually draws. Comparing it with the
				// full message proves the message was not cut to an ellipsis at this width.
				return ((Text) statusText.lookup(".text")).getText();
			});
			assertEquals(Messages.m_("Start weight is larger than the machine's capacity!"), shown);
		});
	}

	@Test
	void stopButtonStaysInsideTheWindowAt700x500WithTheProductionSidebarOpenAfterFirstCrack() throws Throwable {
		withDemoSource(() -> {
			FXMLLoader loader = loadWithFiveReadouts();
			double right = FxThread.call(() -> {
				MainPanelController controller = loader.getController();
				// The sliding panel is switched to the production panel and shown, so the stop
				// button must share the width with that open sidebar.
				controller.getSlidingPanel().switchPanel(controller.getProductionPanel());
				controller.getSlidingPanel().setVisible(true);
				// a roast shows the reference comments beside the chart, no start checks, the timers in place of
				// the source status, and after first crack the development time and ratio
				controller.getCommentsPanel().setVisible(true);
				controller.getStatusLabel().getChildren().clear();
				controller.getSourceStatusPanel().setVisible(false);
				controller.getSourceStatusPanel().setManaged(false);
				controller.getTimerPanel().setVisible(true);
				controller.getSecondaryTimerLabel().setText(Messages.m_("Development"));
				controller.getSecondaryTimerLabel().setVisible(true);
				controller.getPercentageLabel().setText(Messages.m_("Dev. time ratio"));
				controller.getPercentageLabel().setVisible(true);
				controller.getPrimaryButton().setText(Messages.m_("Stop"));
				// at 1200x800 the readouts are cut before the timers
				layOut(loader.getRoot(), 1200, 800);
				// At 1200 px the timer panel must get its full preferred width, within half a
				// pixel, which shows the readouts give way first.
				assertEquals(controller.getTimerPanel().prefWidth(-1), controller.getTimerPanel().getWidth(), 0.5);
				layOut(loader.getRoot(), 700, 500);
				// The button's layout bounds are mapped into scene coordinates, and their right
				// edge must not pass the 700 px window width.
				return controller.getPrimaryButton().localToScene(controller.getPrimaryButton().getLayoutBounds()).getMaxX();
			});
			assertTrue(right <= 700, "Stop ends at " + right);
		});
	}

	/** The main panel with the simulated roaster's five readouts (bean and exhaust temperature, gas, airflow, drum speed) and its start panel. */
	private static FXMLLoader loadWithFiveReadouts() throws Exception {
		AppModel appModel = new AppModel(new Version("1.0.0"));
		// Machine 2 with a 5 kg capacity is the selected machine that the start checks compare the
		// start weight against.
		appModel.getData().getMachines().put(2L, new Machine(2L, "coffee.roasting", "Drum 5", "Simulated roaster", new Measure(5.0, Unit.KG)));
		appModel.getPreferences().setSelectedMachineId(2L);
		List<Channel> channels = Stream.of("beanTemperature", "exhaustTemperature", "gasControl", "airflowControl", "drumSpeedControl").map(name -> {
			Channel channel = new Channel(name);
			// The three control channels come from the device simulator and the two temperatures
			// from the demo source, matching the two services withDemoSource registers.
			channel.setSourceFactory(name.endsWith("Control") ? DeviceSimulatorSourceFactory.class : DemoSourceFactory.class);
			// Only the bean temperature is primary, and only it has rate of rise enabled.
			channel.setPrimary(name.equals("beanTemperature"));
			channel.setRorEnabled(name.equals("beanTemperature"));
			return channel;
		}).toList();
		RoastingModel model = new RoastingModel(appModel.getPreferences(), appModel.getData(), channels);
		// Each channel gets one value, 180.5, so every readout has something to show.
		channels.forEach(channel -> model.put(channel, new Date(), 180.5));

		FXMLLoader loader = load();
		FxThread.call(() -> {
			MainPanelController controller = loader.getController();
			// The scene is attached first because applyCss in layOut does nothing for a node
			// outside a scene; the Scene object itself does not need to be kept.
			new Scene(loader.getRoot());
			// The order matches the readouts test: settings first, then the status panels from the
			// roasting model, then the start panel from the app model.
			controller.settingsChanged(appModel);
			controller.updateStatusPanels(model);
			controller.populateStartPanel(appModel);
			return null;
		});
		return loader;
	}

	/** Lays the main panel out in a window of the given size, less its menu bar. */
	private static void layOut(Parent root, double width, double height) {
		// 25 px are taken off the height for the menu bar, so a 1200x800 window lays the panel out
		// at 1200x775.
		root.resize(width, height - 25);
		// CSS is applied before layout so that the sizes layout works with come from the
		// stylesheets.
		root.applyCss();
		root.layout();
	}

	/** Runs the test with the demo roast file in a temporary home and the demo source and device simulator registered. */
	private void withDemoSource(Executable test) throws Throwable {
		// The current home is remembered so the finally block can put it back for the tests that
		// follow.
		String home = System.getProperty("user.home");
		// Files.copy reads the demo file relative to the working directory and fails if the target
		// already exists. Each test's fresh temporary directory keeps the target free.
		Files.copy(Path.of(DemoSourceFactory.DEMO_FILE), dir.resolve(DemoSourceFactory.DEMO_FILE));
		System.setProperty("user.home", dir.toString());
		DemoSourceFactory factory = new DemoSourceFactory();
		DeviceSimulatorSourceFactory controls = new DeviceSimulatorSourceFactory();
		// The factory instances are kept in locals because the same objects must be passed to
		// unregisterService afterwards.
		RoastingIntelligenceApp.registerService(DemoSourceFactory.class, factory);
		RoastingIntelligenceApp.registerService(DeviceSimulatorSourceFactory.class, controls);
		try {
			test.execute();
		} finally {
			// Restoring in finally also runs when the test throws, so a failing test does not
			// leave later tests with the temporary home or these services registered.
			System.setProperty("user.home", home);
			RoastingIntelligenceApp.unregisterService(DemoSourceFactory.class, factory);
			RoastingIntelligenceApp.unregisterService(DeviceSimulatorSourceFactory.class, controls);
		}
	}

	@Test
	void channelRowsCanBeDraggedByTheirDragRegion() throws Exception {
		double width = FxThread.call(() -> {
			// The panel gets a callback that does nothing. A scene, CSS, a resize to its preferred
			// size and a layout give its drag region a real width, and a width of zero would leave
			// nothing to drag by.
			ChannelConfigurationPanel panel = new ChannelConfigurationPanel(channel -> {});
			new Scene(panel);
			panel.applyCss();
			panel.resize(panel.prefWidth(-1), panel.prefHeight(-1));
			panel.layout();
			return panel.getDragRegion().getLayoutBounds().getWidth();
		});
		assertTrue(width > 0, "drag region width " + width);
	}

	@Test
	void commentsHintShowsWhileTheUserHasNotPutItAway() throws Exception {
		AppModel appModel = new AppModel(new Version("1.0.0"));
		MainPanelController controller = load().getController();
		List<String> texts = FxThread.call(() -> {
			// The hints come from a fresh app model, in which no hint has been put away yet.
			controller.initCommentsPanel(appModel.getHints());
			// the upcoming comments' panel holds the roast's comment labels only
			assertTrue(controller.getUpcomingCommentsPanel().getChildren().isEmpty());
			// The hint sits beside the upcoming comments panel, so the texts of that panel's
			// parent are searched.
			return FxThread.texts(controller.getUpcomingCommentsPanel().getParent());
		});
		assertTrue(texts.contains(Messages.m_("Click into the chart to add a comment")), texts.toString());
	}

	@Test
	void puttingTheRoastsBackLeavesTheScheduleAboveASelectedRoastUnselected() throws Exception {
		Scheduled scheduled = new Scheduled();
		scheduled.setId(302L);
		Roast roast = new Roast();
		MainPanelController controller = load().getController();
		Object selected = FxThread.call(() -> {
			// The first call passes a schedule together with an application state; the next calls
			// pass roasts only.
			controller.populateProductionPanel(List.of(scheduled), new JavaFxApplicationState());
			controller.populateProductionPanel(List.of(roast));
			controller.getProductionList().getSelectionModel().select(roast);
			// Populating again with the same roast instance must leave nothing selected, which is
			// what the null expected below checks.
			controller.populateProductionPanel(List.of(roast));
			return controller.getProductionList().getSelectionModel().getSelectedItem();
		});
		assertEquals(null, selected);
	}

	@Test
	void twoSelectedRoastsShowTheBulkBarWithTheirNumber() throws Exception {
		MainPanelController controller = load().getController();
		List<Object> shown = FxThread.call(() -> {
			controller.populateProductionPanel(List.of(new Roast(), new Roast()));
			// Ctrl+click on the second roast after a click on the first
			controller.getProductionList().getSelectionModel().select(0);
			controller.getProductionList().getSelectionModel().select(1);
			// The production panel reports its count text and whether its bottom bar is visible.
			return List.of(controller.getProductionPanel().getNumSelected(), controller.getProductionPanel().getBottom().isVisible());
		});
		assertEquals(List.of(Messages.m_("{0} selected", 2), true), shown);
	}

	@Test
	void startIsDisabledWithItsReasonUntilThePreparationIsValid() throws Exception {
		AppModel appModel = new AppModel(new Version("1.0.0"));
		// The machine holds 15 kg and the lot holds 60 kg, so only the machine's capacity limits
		// the start weight here.
		appModel.getData().getMachines().put(1L, new Machine(1L, "coffee.roasting", "Drum", "Demo roaster", new Measure(15.0, Unit.KG)));
		appModel.getPreferences().setSelectedMachineId(1L);
		Profile profile = new Profile(1L, "Filter light");
		appModel.getData().getProfiles().put(1L, profile);
		Lot lot = new Lot(1001L, "Brazil Cerrado");
		lot.setWeight(new Measure(60.0, Unit.KG));
		appModel.getData().getLots().put(1001L, lot);
		appModel.setSelectedProfile(profile);

		FXMLLoader loader = load();
		List<String> states = FxThread.call(() -> {
			MainPanelController controller = loader.getController();
			Label shown = (Label) loader.getNamespace().get("statusText");
			PreparationPanel preparation = controller.getPreparationPanel();
			// The start panel is filled first and the profile and lot are chosen afterwards, so
			// only the start weight is left to decide the button state.
			controller.populateStartPanel(appModel);
			preparation.getProfileSelect().setValue(profile);
			preparation.resetLots(appModel, new Long[] { 1001L });
			List<String> seen = new ArrayList<>();
			// null gives the invalid-weight message, 20 exceeds the 15 kg capacity, and 12 fits,
			// which enables Start with an empty status text.
			for (Double weight : new Double[] { null, 20.0, 12.0 }) {
				preparation.setStartWeight(weight);
				// Each state is recorded as "<disabled> <status text>", so the valid case reads
				// "false " with a trailing space.
				seen.add(controller.getPrimaryButton().isDisabled() + " " + shown.getText());
			}
			return seen;
		});

		assertEquals(List.of("true " + Messages.m_("Start weight is invalid!"),
				"true " + Messages.m_("Start weight is larger than the machine's capacity!"),
				"false "), states);
	}
}
