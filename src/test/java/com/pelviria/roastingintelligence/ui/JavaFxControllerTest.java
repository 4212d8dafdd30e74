/*
 * Exercises the desktop controller end to end against a local HTTP server that is started from a
 * JSON fixture. One test packs log files for a support ticket on a controller of its own. The
 * other tests share state built once in @BeforeAll: a demo-source login on machine 1, and a roast
 * of the first schedule that is commented on, stopped, and finished with an earlier end time.
 * Static fields record what that run saw. The tests then inspect the live stage, often through
 * reflection on private fields and methods. @AfterAll restores user.home, unregisters the services
 * and removes the preferences node.
 */
package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.service.impl.StorageServiceImpl;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.HintLabel;
import com.pelviria.roastingintelligence.ui.layout.BetweenBatchPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.ProductionSidebar;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.stubs.CompanyServerStandIn;
import org.pelviria.roastingintelligence.tasks.DataLoader;
import org.pelviria.roastingintelligence.util.Messages;

class JavaFxControllerTest {

	@TempDir
	Path dir;

	@Test
	void supportTicketIsCreatedWithTheLogFilesPacked() throws Exception {
		// Lays out a data directory with a log, its lock file and a preferences file, so the
		// archive can be checked for what it includes and what it skips.
		Files.createDirectories(dir.resolve("log"));
		Files.writeString(dir.resolve("log/ri.log"), "Roasting started");
		Files.writeString(dir.resolve("log/ri.log.lck"), "");
		Files.writeString(dir.resolve("preferences.json"), "{}");
		CsarConnectionImpl connection = new CsarConnectionImpl(new Version("1.0.0"),
				URI.create("http://localhost:" + CompanyServerStandIn.start(0, "stubs/server-data.json")));
		connection.init("roaster", "roast-demo-7");
		connection.open();
		AppModel appModel = new AppModel(new Version("1.0.0"));
		appModel.setDataDirectory(dir.toString());
		// Built on the FX thread with no application and no roasting manager. Only packFiles and
		// the connection are used here.
		JavaFxController controller = FxThread.call(() -> new JavaFxController(null, new PreferencesStore(null, appModel), appModel, null, connection));

		File zip = dir.resolve("ri.log.zip").toFile();
		controller.packFiles(zip);
		try (ZipFile packed = new ZipFile(zip)) {
			List<String> names = packed.stream().map(ZipEntry::getName).toList();
			// Passing the entry names as the message shows the actual archive contents when the
			// check fails.
			assertTrue(names.containsAll(List.of("log/ri.log", "preferences.json")), names.toString());
			assertFalse(names.contains("log/ri.log.lck"));
		}
		// The fixture server answers with a ticket location ending in /helpdesk/ticket/1.
		assertTrue(connection.createSupportTicket("Chart stops", "After the first crack", zip).toString().endsWith("/helpdesk/ticket/1"));
	}

	/**
	 * A static TempDir is shared by the whole class and serves as user.home while the tests run.
	 */
	@TempDir
	static Path demoHome;
	private static final RoastingIntelligenceApp application = new RoastingIntelligenceApp();
	private static final DemoSourceFactory demoSource = new DemoSourceFactory();
	private static final RoastingManager roastingManager = new RoastingManager();
	private static StorageService storage;
	private static String home;
	private static AppModel appModel;
	private static java.util.prefs.Preferences settings;
	private static JavaFxController controller;
	/**
	 * Whether the comments hint was visible, sampled once before and once after the chart click
	 * during setup.
	 */
	private static final List<Boolean> commentsHintShown = new ArrayList<>();
	/**
	 * Answers given to the crop warning dialogs, in the order they were pressed.
	 */
	private static final List<ButtonType> warnings = new ArrayList<>();
	/**
	 * The end time entered in the finish panel, one second before the recorded end.
	 */
	private static long endTime;

	@Test
	void saveAfterARefusedCropWarningWarnsAgainAndKeepsTheEditedEndTime() {
		// The first Save's warning was answered No and the second Yes, so two warnings appeared.
		assertEquals(List.of(ButtonType.NO, ButtonType.YES), warnings);
		// The saved roast for schedule 301 keeps the edited end time as its duration.
		Roast roast = appModel.getRecentRoasts().stream().filter(r -> Long.valueOf(301L).equals(r.getScheduledId())).findFirst().orElseThrow();
		assertEquals(endTime, roast.getDuration());
	}

	@Test
	void finishedRoastLeavesTheProductionListAndTheNextOpenScheduleIsPreselected() throws Exception {
		// The production list is the first ListView found in the scene.
		ListView<?> productionList = find(application.getStage().getScene().getRoot(), ListView.class).findFirst().orElseThrow();
		// Items are read on the FX thread. Only schedule 302 remains, so the finished 301 has left
		// the list.
		assertEquals(List.of(302L), FxThread.call(() -> productionList.getItems().stream()
				.filter(i -> i instanceof Scheduled).map(i -> ((Scheduled) i).getId()).toList()));
		assertEquals(302L, appModel.getCurrentScheduleId());
	}

	@Test
	void betweenBatchChartReadoutCarriesTheTemperatureUnit() throws Exception {
		// Gives the between-batch chart time to record values before one of them is hovered.
		Thread.sleep(3000);

		BetweenBatchChartWrapper chart = find(application.getStage().getScene().getRoot(), BetweenBatchPanel.class).findFirst().orElseThrow().getChartWrapper();
		String readout = FxThread.call(() -> {
			// hover over a recorded value
			CombinedDomainXYPlot plot = (CombinedDomainXYPlot) chart.getChart().getJFreeChart().getXYPlot();
			XYDataset values = plot.getSubplots().get(0).getDataset(0);
			// Uses the middle sample of the first series, so the point lies inside the plotted
			// range.
			double time = values.getXValue(0, values.getItemCount(0) / 2);
			java.awt.geom.Rectangle2D area = chart.getChartViewer().getCanvas().getRenderingInfo().getPlotInfo().getDataArea();
			// The time is converted to a Java2D x inside the last rendered data area, then to
			// scene coordinates at the area's vertical centre, so the move lands on the plot.
			Point2D point = chart.getChartViewer().getCanvas().localToScene(plot.getDomainAxis().valueToJava2D(time, area, plot.getDomainAxisEdge()), area.getCenterY());
			Event.fireEvent(chart.getChartViewer().getCanvas(), new MouseEvent(MouseEvent.MOUSE_MOVED, point.getX(), point.getY(), 0, 0,
					MouseButton.NONE, 0, false, false, false, false, false, false, false, false, false, false, null));
			return chart.getMouseCoordinates().getTemperatureLabel().getText();
		});
		// The localized label of the unit is what the readout must end with.
		assertTrue(readout.endsWith(Messages.m_(Unit.CELSIUS)), readout);
	}

	@Test
	void commentsHintGoesAfterAChartCommentAndIsBackAfterTheHintsAreReset() throws Exception {
		// shown at the roast's start, gone once the chart was clicked into to comment
		assertEquals(List.of(true, false), commentsHintShown);
		// Seeing the hint was recorded in the model's hint set.
		assertTrue(appModel.getHints().contains(AppModel.Hint.COMMENTS));
		// Preferences > General: Reset productivity hints, then the next roast's start
		appModel.getHints().clear();
		// The private main panel is read reflectively, so its comments panel can be rebuilt with
		// the now empty hint set.
		Field mainPanel = JavaFxController.class.getDeclaredField("mainPanelController");
		mainPanel.setAccessible(true);
		assertTrue(FxThread.call(() -> {
			((MainPanelController) mainPanel.get(controller)).initCommentsPanel(appModel.getHints());
			return commentsHintShown();
		}));
	}

	@Test
	void savingConfigurationWithoutADragStoresTheChannelOrderItShowsAndAnEmptiedGasResetDelayTurnsTheResetOff() throws Exception {
		// A nonzero threshold is set first, so a -1 afterwards can only come from saving the
		// emptied field.
		appModel.getPreferences().setResetGasThreshold(45);
		List<String> shown = FxThread.call(() -> {
			// Account > Preferences, then Save
			Method show = JavaFxController.class.getDeclaredMethod("showPreferences");
			show.setAccessible(true);
			show.invoke(controller);
			Field preferences = JavaFxController.class.getDeclaredField("preferencesController");
			preferences.setAccessible(true);
			// Captures the channel order the Configuration page shows before any save.
			List<String> order = ((PreferencesWindowController) preferences.get(controller)).getPage(ConfigurationPreferencesPage.class)
					.getChannels().stream().map(Channel::getName).toList();
			((TextField) ((PreferencesWindowController) preferences.get(controller)).getPage(SmartPreferencesPage.class)
					.lookup("#resetGasThresholdField")).setText("");
			Method save = JavaFxController.class.getDeclaredMethod("savePreferences");
			save.setAccessible(true);
			save.invoke(controller);
			return order;
		});
		assertEquals(shown, List.of(appModel.getPreferences().getChannelOrder()));
		// -1 is the value that turns the gas reset off.
		assertEquals(-1, appModel.getPreferences().getResetGasThreshold());
	}

	@Test
	void selectAllWithAScheduleInTheListPrintsTheRoastsOnly() throws Exception {
		ProductionSidebar sidebar = find(application.getStage().getScene().getRoot(), ProductionSidebar.class).findFirst().orElseThrow();
		// Polls every 200 ms, for at most 50 tries (10 s), until a synced roast is listed.
		for (int i = 0; i < 50 && !sidebar.getListView().getItems().stream().anyMatch(r -> r instanceof Roast roast && roast.isSynced()); i++) {
			Thread.sleep(200);
		}
		List<String> closed = new ArrayList<>();
		FxThread.call(() -> {
			Button selectAll = (Button) sidebar.lookup("#bulkSelectButton");
			// Selection is cleared first, so the Select All button alone decides what is selected.
			sidebar.getListView().getSelectionModel().clearSelection();
			selectAll.fire();
			assertTrue(sidebar.getListView().getSelectionModel().getSelectedItems().stream().anyMatch(Scheduled.class::isInstance));
			// the print window, or the message that no printer is found, is closed once it shows
			List<String> titles = List.of(Messages.m_("Print"), Messages.m_("Error"));
			// This runs on the FX thread after the print button's handler has shown its window. It
			// hides every showing stage titled Print or Error and records its title.
			Platform.runLater(() -> Window.getWindows().stream().filter(w -> w instanceof Stage stage && stage.getTitle() != null && titles.contains(stage.getTitle()) && w.isShowing())
					.toList().forEach(w -> {
						closed.add(((Stage) w).getTitle());
						w.hide();
					}));
			sidebar.getBulkPrintButton().fire();
			// Ctrl+Click on a selected roast deselects it
			sidebar.getListView().getSelectionModel().selectAll();
			// CSS and layout are applied so the list cells exist and have positions before one of
			// them is found and clicked.
			sidebar.applyCss();
			sidebar.layout();
			ListCell<?> roastCell = find(sidebar, ListCell.class).filter(c -> c.getItem() instanceof Roast).findFirst().orElseThrow();
			Point2D point = roastCell.localToScene(10, 10);
			for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
				// Control is held with the primary button, and stillSincePress is true, so the
				// press and release pair acts as a Ctrl+Click.
				Event.fireEvent(roastCell, new MouseEvent(type, point.getX(), point.getY(), 0, 0, MouseButton.PRIMARY, 1,
						false, true, false, false, true, false, false, false, false, true, null));
			}
			assertFalse(sidebar.getListView().getSelectionModel().getSelectedItems().contains(roastCell.getItem()));
			// the next open schedule is selected again
			sidebar.getListView().getSelectionModel().clearSelection();
			sidebar.getListView().getSelectionModel().select(sidebar.getListView().getItems().get(0));
			return null;
		});
		// Exactly one of the print window or the no-printer message appeared and was closed.
		assertEquals(1, closed.size(), closed.toString());
	}

	private static boolean commentsHintShown() {
		Parent root = application.getStage().getScene().getRoot();
		// Applying CSS builds control skins and their child nodes, so the search can reach the
		// hint labels.
		root.applyCss();
		return find(root, HintLabel.class).anyMatch(h -> h.getText().equals(Messages.m_("Click into the chart to add a comment")));
	}

	/** Logs in with the demo source on machine 1, then starts a roast of the first schedule, clicks into its chart to comment, stops and finishes it. */
	@BeforeAll
	static void roastFirstSchedule() throws Exception {
		// Loads the application properties into the system properties before anything reads them.
		System.getProperties().load(JavaFxControllerTest.class.getResourceAsStream("/application.properties"));
		URI uri = URI.create("http://localhost:" + CompanyServerStandIn.start(0, "stubs/server-data.json"));
		// Prediction requests go to the same local server.
		System.setProperty("org.pelviria.roastingintelligence.predictionUrl", uri.toString());
		// The real user.home is kept for restore. The demo data file is copied into the temporary
		// home that replaces it.
		home = System.getProperty("user.home");
		Files.copy(Path.of(DemoSourceFactory.DEMO_FILE), demoHome.resolve(DemoSourceFactory.DEMO_FILE));
		System.setProperty("user.home", demoHome.toString());
		CsarConnectionImpl connection = new CsarConnectionImpl(new Version("1.0.0"), uri);
		connection.init("roaster", "roast-demo-7");
		connection.open();
		appModel = new AppModel(new Version("1.0.0"));
		appModel.setDataDirectory(demoHome.toString());
		// One persister is shared by the app model and the roasting manager.
		FilePersister persister = new FilePersister(appModel.getVersion(), appModel.getOutboxDirectory(), appModel.getSentDirectory());
		appModel.setRoastPersister(persister);
		appModel.getPreferences().setSelectedMachineId(1L);
		appModel.getPreferences().setBetweenBatchProtocolEnabled(true);
		Channel bean = new Channel("beanTemperature");
		bean.setSourceFactory(DemoSourceFactory.class);
		bean.setProbeType("Demo");
		appModel.getPreferences().setChannels(List.of(bean));
		// Loads machine 1's data synchronously on this thread before the UI starts.
		new DataLoader(connection, 1L, appModel).run();
		roastingManager.setRoastPersister(persister);
		roastingManager.setConnection(connection);
		storage = new StorageServiceImpl(appModel.getVersion(), demoHome.toFile(), appModel.getOutboxDirectory());
		RoastingIntelligenceApp.registerService(StorageService.class, storage);
		RoastingIntelligenceApp.registerService(RoastingManager.class, roastingManager);
		// The demo factory is registered under both the generic factory type and its own class.
		RoastingIntelligenceApp.registerService(MeasurementSourceFactory.class, demoSource);
		RoastingIntelligenceApp.registerService(DemoSourceFactory.class, demoSource);

		controller = FxThread.call(() -> {
			// the toolkit hands the application its stage at launch
			Field stage = RoastingIntelligenceApp.class.getDeclaredField("stage");
			stage.setAccessible(true);
			stage.set(application, new Stage());
			// A random node keeps these stored settings apart from those of other runs. restore
			// removes it.
			settings = java.util.prefs.Preferences.userRoot().node("org/pelviria/roastingintelligence-test/" + UUID.randomUUID());
			settings.putInt(JavaFxController.PREF_WHATS_NEW_IDENTIFIER, Integer.MAX_VALUE);
			JavaFxController c = new JavaFxController(application, new PreferencesStore(settings, appModel), appModel, roastingManager, connection);
			try {
				// start can throw any Throwable, which is wrapped because a Callable may only
				// throw Exception.
				c.start(List.of());
			} catch (Throwable e) {
				throw new Exception(e);
			}
			c.proceedLogin();
			return c;
		});
		FxThread.call(() -> {
			ListView<Object> productionList = find(application.getStage().getScene().getRoot(), ListView.class).findFirst().orElseThrow();
			// Selects the first schedule in the production list and starts roasting it.
			productionList.getSelectionModel().select(productionList.getItems().stream().filter(i -> i instanceof Scheduled).findFirst().orElseThrow());
			return controller.startRoasting();
		});
		FxThread.call(() -> {
			commentsHintShown.add(commentsHintShown());
			Node chart = find(application.getStage().getScene().getRoot(), RoastChartWrapper.class).findFirst().orElseThrow().getChartViewer();
			// Sampled before and after a primary press and release on the chart viewer with
			// stillSincePress set. The comments test expects the samples to be true and then
			// false.
			for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
				Event.fireEvent(chart, new MouseEvent(type, 200, 200, 400, 400, MouseButton.PRIMARY, 1,
						false, false, false, false, true, false, false, false, false, true, null));
			}
			commentsHintShown.add(commentsHintShown());
			return null;
		});
		// the roast runs for some seconds, so that an End time a second earlier crops it
		Field roastingModel = JavaFxController.class.getDeclaredField("roastingModel");
		roastingModel.setAccessible(true);
		RoastingModel model = (RoastingModel) roastingModel.get(controller);
		// Polls every 200 ms, for at most 100 tries (20 s), until at least 3 s of roast are
		// recorded.
		for (int i = 0; i < 100 && model.getCurrentEndDate().getTime() - model.getEffectiveStartDate().getTime() < 3000L; i++) {
			Thread.sleep(200);
		}
		FxThread.call(() -> {
			controller.stopRoasting();
			// an End time a second earlier: the crop warning is answered No, then Yes at the next Save
			FinishPanel finishPanel = find(application.getStage().getScene().getRoot(), FinishPanel.class).findFirst().orElseThrow();
			endTime = finishPanel.getEndTime() - 1000L;
			finishPanel.setEndTime(endTime);
			for (ButtonType answer : List.of(ButtonType.NO, ButtonType.YES)) {
				// Queued before finishRoasting. Once the warning is showing, it presses the
				// answer's button in each showing dialog and records that answer.
				Platform.runLater(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
						.toList().forEach(w -> {
							warnings.add(answer);
							((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(answer)).fire();
						}));
				controller.finishRoasting();
			}
			return null;
		});
		// An empty call returns only after everything queued earlier on the FX thread has run,
		// including the dialog answers.
		FxThread.call(() -> null);
	}

	@AfterAll
	static void restore() throws Exception {
		System.setProperty("user.home", home);
		RoastingIntelligenceApp.unregisterService(StorageService.class, storage);
		RoastingIntelligenceApp.unregisterService(RoastingManager.class, roastingManager);
		RoastingIntelligenceApp.unregisterService(MeasurementSourceFactory.class, demoSource);
		RoastingIntelligenceApp.unregisterService(DemoSourceFactory.class, demoSource);
		FxThread.call(() -> {
			application.getStage().hide();
			return null;
		});
		// Deletes the random preferences node created during setup.
		settings.removeNode();
	}

	@SuppressWarnings("unchecked")
	private static <T> Stream<T> find(Node node, Class<T> type) {
		Stream<T> self = type.isInstance(node) ? Stream.of((T) node) : Stream.empty();
		return node instanceof Parent parent
				? Stream.concat(self, parent.getChildrenUnmodifiable().stream().flatMap(child -> find(child, type)))
				: self;
	}
}
