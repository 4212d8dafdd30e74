/*
 * Runs the desktop side of the application: it logs in, builds the main window and moves the UI
 * through the setup, detecting, roasting and stopped phases. It implements the measurement,
 * data-sync, roasting-lifecycle, analyzer, settings and auto-start listener interfaces. Callbacks
 * from those collaborators land here and are mostly passed to the FX thread with
 * Platform.runLater. Shared state is the phase object `state`, the volatile `roastingModel`
 * (non-null only from startRoasting until switchToStartPanel) and the sets of running replayers
 * and scheduled control writes. The required order is start, then proceedLogin, then
 * startRoasting, then stopRoasting followed by finishRoasting, or abortRoasting. Shutdown goes
 * through startShutdown on its own thread. Preferences editing, label printing, log export and
 * task sync hang off the same controller.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.LabelsPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitsPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.roastingintelligence.util.MinusPlusIterator;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;
import org.pelviria.roastingintelligence.util.Measures;
import org.ocpsoft.prettytime.PrettyTime;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import jakarta.ws.rs.WebApplicationException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import javafx.beans.binding.Bindings;
import javafx.scene.control.MenuBar;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Machine;
import com.pelviria.roastingintelligence.ui.components.KeyCodeCombinationLabel;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.util.Tours;
import com.sun.javafx.print.PrintHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintResolution;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.stage.Modality;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.MathUtil;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.util.Icon;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.input.TouchEvent;
import javafx.stage.PopupWindow;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Scheduled;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.bindButtonToBoolean;
import static com.pelviria.roastingintelligence.ui.util.KeyboardShortcut.CTRL_ENTER;
import static com.pelviria.roastingintelligence.ui.util.KeyboardShortcut.CTRL_ESC;
import static com.pelviria.roastingintelligence.ui.util.KeyboardShortcut.SHIFT_ENTER;
import static org.pelviria.roastingintelligence.util.Messages.m_;
import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.listener.FirstCrackPredictionListener;
import com.pelviria.roastingintelligence.listener.FlickPredictionListener;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent.RoastingModelValueProvider;
import com.pelviria.roastingintelligence.ui.components.CommentPopupHeader;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.ToastNotification;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.util.PlatfromScheduler;
import java.util.concurrent.TimeUnit;
import javafx.event.WeakEventHandler;
import javafx.scene.input.MouseEvent;
import org.pelviria.roastingintelligence.model.Channel.Visibility;
import org.pelviria.roastingintelligence.model.impl.CombinedCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.SkipCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.TailCurveModel;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.applyButtonStyles;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.center;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.createAlert;
import static com.pelviria.roastingintelligence.util.DataUtil.formatSourceLotsInfo;
import static org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSource.NON_LEGACY_VERSION;
import static org.pelviria.roastingintelligence.util.Messages.p_;
import static org.pelviria.roastingintelligence.util.NanoTime.currentTimeMillis;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.components.skin.AccessibleListViewSkin;
import com.pelviria.roastingintelligence.ui.layout.LoginWindowController;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import java.text.MessageFormat;
import javafx.beans.InvalidationListener;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.control.TitledPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.WindowEvent;
import org.pelviria.roastingintelligence.listener.MessageListener.MessageType;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSource;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.BoolMap;
import com.pelviria.roastingintelligence.Data;
import java.util.Date;
import java.util.Iterator;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.NanoTime;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;
import jakarta.ws.rs.NotAuthorizedException;
import java.util.concurrent.CompletableFuture;
import javafx.concurrent.Task;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.util.RoastFilters;
import com.pelviria.roastingintelligence.service.AlarmService;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;
import com.pelviria.roastingintelligence.ui.components.TitledValueLabel;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.layout.AlarmsSidebar;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;
import com.pelviria.roastingintelligence.ui.util.ChartUtils;
import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;
import javafx.beans.value.ObservableValue;
import javafx.stage.FileChooser;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.FileComparator;
import org.jfree.chart.fx.ChartViewer;
import com.pelviria.roastingintelligence.ui.layout.BetweenBatchPanel;
import javafx.print.PrintQuality;
import javafx.scene.control.ListCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import org.pelviria.roastingintelligence.model.BlendComponent;
import java.awt.Toolkit;
import javafx.animation.SequentialTransition;
import com.pelviria.roastingintelligence.ui.components.ProductionErrorLabel;
import com.pelviria.roastingintelligence.ui.components.ProductionLabel;
import com.pelviria.roastingintelligence.ui.util.AbstractListCell;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;

public class JavaFxController
		implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener
{

	/**
	 * Preference key for the lot ids chosen at the last roast start. startRoasting writes it,
	 * proceedLogin reads it back (an empty array when absent) and logout clears it.
	 */
	public static final String PREF_SELECTED_LOTS = "RoastingStartPanel.selectedLots";
	public static final String PREF_NOTIFICATION_INDEX = "notificationIndex";
	/**
	 * Preference key holding the highest "What's new" page identifier already seen. It reads as -1
	 * when nothing has been stored yet.
	 */
	public static final String PREF_WHATS_NEW_IDENTIFIER = "whatsNewIdentifier";
	private static final int CHART_STORKE_WIDTH = 2;
	/**
	 * Window ids passed to WindowManager.register. A window is shown only when register returns
	 * true for its id.
	 */
	private static final String KEYBOARD_SHORTCUTS_WINDOW_ID = "KEYBOARD_SHORTCUTS_WINDOW_ID";
	private static final String PREFERENCES_WINDOW_ID = "PREFERENCES_WINDOW_ID";
	private static final String WHATS_NEW_WINDOW_ID = "WHATS_NEW_WINDOW_ID";
	/**
	 * Tag given to the between-batch toast so that ToastNotification.hide can remove it when the
	 * protocol is reset or a new roast begins.
	 */
	private static final String BETWEEN_BATCH_TOAST_TAG = "BETWEEN_BATCH_TOAST_TAG";
	/**
	 * Curve name under which reference comments are added to the chart. removeReference and the
	 * comment-history hiding in updateStatusDisplay must pass the same name to remove them.
	 */
	public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_( "beanTemperature" );


	/**
	 * Stylesheet chosen once by operating system and added to every scene this controller creates:
	 * preferences, print, preview, label and popup scenes.
	 */
	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

	private final Log log = LogFactory.getLog( JavaFxController.class );
	private final PrettyTime prettyTime = new PrettyTime();

	/**
	 * Single-thread executors. syncExecutor runs manual sync tasks one after another.
	 * controlExecutor is handed to each RoastReplayer so its control commands run serially.
	 * shutdown stops both.
	 */
	private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor( new RenamingThreadFactory( "BlockingSync" ) );
	private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor( new RenamingThreadFactory( "Control" ) );

	/**
	 * Copy-on-write sets, so iterating them (cancelling futures, pausing replayers) does not fail
	 * if another thread adds an entry meanwhile. controlFutures holds both replay loops and
	 * delayed output resets, and it is cleared whenever they are cancelled.
	 */
	private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

	private final RoastingIntelligenceApp application;
	/**
	 * Observable UI state: phase, roast-in-progress, replay flags, between-batch stop flag,
	 * selected schedule and auto-marked events. Many button and panel bindings depend on it.
	 */
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	/**
	 * Tracks whether Shift was down at the last key press or release. showPreferences uses it to
	 * reveal demo options and resets it afterwards.
	 */
	private final AtomicBoolean shiftDown = new AtomicBoolean();

	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;
	private final SyncService syncService;
	private final ComponentManager componentManager;
	private final AlarmController alarmController = new AlarmController();

	/**
	 * Created in proceedLogin. Before login it is null, which is why shutdown only touches it when
	 * the main panel controller exists.
	 */
	private MeasurementHub measurementHub;
	/**
	 * Non-null only during a roast and its finish stage. Listener callbacks that may arrive off
	 * the FX thread read it, hence volatile. startRoasting refuses to run unless it is null.
	 */
	private volatile RoastingModel roastingModel;

	/**
	 * The one-second status tick that drives updateStatusDisplay. It is replaced by startTimeline
	 * and stopped on shutdown or before a restart.
	 */
	private Timeline timeline;

	private MainPanelController mainPanelController;

	private final ProductionEditor productionEditor = new ProductionEditor();

	private RoastChartWrapper roastChartWrapper;

	/**
	 * Phase bands drawn on the roast chart, keyed by the event that ends them. updateAnnotation
	 * uses the map to skip redrawing unchanged bands. The map is emptied when comments change or a
	 * new chart is built.
	 */
	private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();

	/**
	 * Runs last in shutdown, after the connection is closed.
	 */
	private Runnable shutdownHook;

	/**
	 * Built in initComponents. Its start and end times move the chart markers and become the
	 * roast's offsets in finishRoasting.
	 */
	private FinishPanel finishPanel;

	/**
	 * One-shot timer that shows a toast once the maximum roasting time is exceeded. It is null
	 * while no timer is pending.
	 */
	private Timeline stopRoastingTimer;

	/**
	 * Lot ids handed to the preparation panel when the start panel is rebuilt. startRoasting
	 * refreshes it from the lots actually chosen.
	 */
	private Long[] selectedLotIds;

	private Stage preferencesWindow;
	private Stage printWindow;

	private ButtonBarWindow roastInfoWindow;

	private BorderPane mainPanel;

	private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

	private PopOverHandler<CommentPopupContent> commentPopOver;

	private Popup profilePopup;

	private PreferencesWindowController preferencesController;

	private PrintWindowController printWindowController;
	private BooleanProperty curvePredictionEnabledProperty;
	private BooleanProperty firstCrackPredictionEnabledProperty;
	private BooleanProperty flickPredictionEnabledProperty;

	/**
	 * Set by start and read in proceedLogin, so start must run first or the isEmpty check there
	 * fails.
	 */
	private List<String> setupWarnings;

	private ButtonBarWindow keyboardShortcutsWindow;

	private WhatsNewDialog startUpWhatsNewDialog = null;

	/**
	 * Stores the collaborators. It builds a SyncService over the same connection and model, and a
	 * ComponentManager over the preference node that later stores and restores window and pane
	 * state.
	 */
	public JavaFxController(
			RoastingIntelligenceApp application,
			PreferencesStore preferences,
			AppModel appModel,
			RoastingManager roastingManager,
			CsarConnection connection
	)
	{
		this.application = application;
		this.preferences = preferences;
		this.appModel = appModel;
		this.roastingManager = roastingManager;
		this.connection = connection;
		this.syncService = new SyncService( connection, appModel );
		this.componentManager = new ComponentManager( preferences.getPreferences() );
	}

	/**
	 * Loads an FXML template with a bundle that merges the message texts with the Unit enum names,
	 * wrapped in FailSafeResourceBundle. The loader is returned so the caller can take both
	 * controller and root. An IOException becomes an unchecked exception, so a missing template
	 * stops initialisation.
	 */
	private FXMLLoader loadPage( String templateFile )
	{
		try
		{
			URL fxmlResource = getClass().getResource( templateFile );
			FXMLLoader loader = new FXMLLoader(
					fxmlResource,
					new JavaFxUtil.FailSafeResourceBundle(
							new MultiResourceBundle(
									Messages.getBundle(),
									Messages.forEnum( Unit.class )
							)
					)
			);
			loader.setBuilderFactory( new DelegatingBuilderFactory() );
			loader.load();
			return loader;
		}
		catch( IOException ex )
		{
			throw new RuntimeException( "Error loading page", ex );
		}
	}

	/**
	 * Adds the comment at the first free time slot, searching alternately before and after its own time.
	 */
	private void addAutoComment( RoastingComment autoComment )
	{
		// The first pass tests the comment's own time. Each later pass tests the original time
		// shifted by the next iterator value times 1000 ms. If the iterator runs out without a
		// free slot, nothing is added and the event stays unmarked, so a later status tick may try
		// again.
		MinusPlusIterator iterator = new MinusPlusIterator( 10 );
		long time = autoComment.getTime();
		while( iterator.hasNext() )
		{
			if( roastingModel.getComment( time ) == null )
			{
				roastingModel.addComment( new RoastingComment( time, autoComment.getEvent(), autoComment.getText() ) );
				// Recording the event stops updateStatusDisplay from auto-marking it a second time
				// during this roast.
				state.getAutoMarkedEvents().add( autoComment.getEvent() );
				break;
			}
			time = autoComment.getTime() + iterator.next().intValue() * 1000L;
		}
	}


	/**
	 * Stops any running tick first, so only one status timeline exists. updateStatusDisplay then
	 * runs on the FX thread every second until stopTimeline.
	 */
	private void startTimeline()
	{
		stopTimeline();
		timeline = new Timeline( new KeyFrame( Duration.seconds( 1 ), e -> updateStatusDisplay( e ) ) );
		timeline.setCycleCount( Animation.INDEFINITE );
		timeline.play();
	}

	/**
	 * The timeline reference is kept after stopping. Calling this before any timeline was created
	 * does nothing.
	 */
	public void stopTimeline()
	{
		if( timeline != null )
		{
			timeline.stop();
		}
	}

	/**
	 * The preference is read when the handler is created, so a change takes effect the next time
	 * the stop button is set up. That happens in switchToProgressPanel or roastingForced. With
	 * confirmation on, a second click inside the countdown is needed.
	 */
	private EventHandler<ActionEvent> createStopHandler()
	{
		if( appModel.getPreferences().isStopRoastingConfirmationEnabled() )
		{
			return new ConfirmStopHandler( e -> onStopRoastingConfirmed( e ) );
		}
		else
		{
			return e -> onStopRoastingClicked( e );
		}
	}

	/**
	 * Makes the upcoming-comments box hold exactly `size` CommentLabel children. Surplus children
	 * are removed from the end, existing labels are reused and missing ones appended. Slot 0 gets
	 * the past style, slot 1 the current style and the rest neither. For example, size 4 with 6
	 * children removes two and restyles four. Every child is cast, so the box must hold only
	 * CommentLabels.
	 */
	private void initUpcomingCommentsPanel( int size )
	{
		ObservableList<Node> upcomingCommentsPanelList = mainPanelController.getUpcomingCommentsPanel().getChildren();
		while( upcomingCommentsPanelList.size() > size )
		{
			upcomingCommentsPanelList.remove( upcomingCommentsPanelList.size() - 1 );
		}
		for( int idx = 0; idx < size; idx++ )
		{
			CommentLabel label;
			if( idx < upcomingCommentsPanelList.size() )
			{
				label = (CommentLabel)upcomingCommentsPanelList.get( idx );
			}
			else
			{
				label = new CommentLabel();
				upcomingCommentsPanelList.add( label );
			}
			label.removeContentStyleClass( "comment-label--past" );
			label.removeContentStyleClass( "comment-label--current" );
			if( idx == 0 )
			{
				label.addContentStyleClass( "comment-label--past" );
			}
			else if( idx == 1 )
			{
				label.addContentStyleClass( "comment-label--current" );
			}
		}
	}

	/**
	 * A null accelerator leaves the item without a shortcut. The item is appended to the end of
	 * the menu.
	 */
	private MenuItem addMenuItem( Menu menu, String label, KeyCodeCombination accelerator, EventHandler<ActionEvent> actionHandler )
	{
		MenuItem item = new MenuItem( label );
		if( accelerator != null )
		{
			item.setAccelerator( accelerator );
		}
		item.setOnAction( actionHandler );
		menu.getItems().add( item );
		return item;
	}

	private MenuItem addMenuItem( Menu menu, String label, KeyboardShortcut shortcut, EventHandler<ActionEvent> actionHandler )
	{
		return addMenuItem( menu, label, shortcut.getKeyCodeCombination(), actionHandler );
	}

	/**
	 * The cast selects the KeyCodeCombination overload, which would otherwise be ambiguous with a
	 * null argument.
	 */
	private MenuItem addMenuItem( Menu menu, String label, EventHandler<ActionEvent> actionHandler )
	{
		return addMenuItem( menu, label, (KeyCodeCombination)null, actionHandler );
	}

	private MenuItem addMenuSeparator( Menu menu )
	{
		SeparatorMenuItem separator = new SeparatorMenuItem();
		menu.getItems().add( separator );
		return separator;
	}
	// ********************************************************** DIALOG WINDOWS **********************************************************
	/**
	 * Opens the preferences window and copies the current application settings to the dialog.
	 */
	private void showPreferences()
	{
		assert Platform.isFxApplicationThread();

		boolean isDemoModeActivated = shiftDown.get();
		File demoRoastFile = new File( FileUtils.getUserDirectory(), DemoSourceFactory.DEMO_FILE );

		// Demo mode was requested but the file is missing. The flag is cleared so the next normal
		// open hides the demo options, and the dialog is not shown.
		if( isDemoModeActivated && !demoRoastFile.exists() )
		{

			shiftDown.set( false );

			JavaFxUtil.showAlert(
					Alert.AlertType.ERROR,
					application.getStage(),
					"File not found",
					String.format( "Demo file to " +
							" simulate roast curve not found!\nPut a roast file named \"%s\" in your home directory (%s).",
							new Object[]{ DemoSourceFactory.DEMO_FILE,
										  FileUtils.getUserDirectoryPath() } )
			);
			return;
		}

		Preferences jsonPreferences = appModel.getPreferences();
		UnitsPreferencesPage unitsPage = preferencesController.getPage( UnitsPreferencesPage.class );
		ConfigurationPreferencesPage configurationPage = this.preferencesController.getPage( ConfigurationPreferencesPage.class );
		// Clear the units page before new values are set on it.
		unitsPage.reset();
		configurationPage.setShowDemoOptions( isDemoModeActivated || this.appModel.isDemoMode() );

		// Configuration tab
		configurationPage.setChannelOrder( appModel.getPreferences().getChannelOrder() );
		configurationPage.setTimeLapseEnabled( jsonPreferences.isTimeLapseEnabled() );

		// Units tab
		unitsPage.setWeightUnit( jsonPreferences.getWeightUnit() );
		unitsPage.setTemperatureUnit( jsonPreferences.getPreferredUnit( Unit.CELSIUS ) );
		unitsPage.setPressureUnit( jsonPreferences.getPreferredUnit( Unit.PASCAL ) );
		unitsPage.setRoastValueUnit( jsonPreferences.getRoastValueUnit() );
		unitsPage.setRoastValue2Unit( jsonPreferences.getRoastValue2Unit() );

		// General tab
		GeneralPreferencesPage generalPage = preferencesController.getPage( GeneralPreferencesPage.class );
		generalPage.setLocale( jsonPreferences.getLocale() );

		ChartPreferencesPage chartPreferencesPage = preferencesController.getPage( ChartPreferencesPage.class );
		InterfacePreferencesPage interfacePreferencesPage = preferencesController.getPage( InterfacePreferencesPage.class );
		SmartPreferencesPage smartPreferencesPage = preferencesController.getPage( SmartPreferencesPage.class );
		RorPreferencesPage rorPreferencesPage = preferencesController.getPage( RorPreferencesPage.class );

		// Interface preferences page
		chartPreferencesPage.setCommentingByTempEnabled( jsonPreferences.isCommentingByTemp() );
		interfacePreferencesPage.setTimerType( jsonPreferences.getTimerType() );
		interfacePreferencesPage.setStopRoastingConfirmationEnabled( jsonPreferences.isStopRoastingConfirmationEnabled() );

		// Smart preferences page
		smartPreferencesPage.setCurvePredictionEnabled( jsonPreferences.isCurvePredictionEnabled() );
		smartPreferencesPage.setFirstCrackEnabled( jsonPreferences.isFirstCrackPredictionEnabled() );
		smartPreferencesPage.setFlickPredictionEnabled( jsonPreferences.isFlickPredictionEnabled() );
		smartPreferencesPage.setSoundAlarmOnEventsEnabled( jsonPreferences.isSoundAlarmOnEventsEnabled() );
		smartPreferencesPage.setAlarmsToastNotificationEnabled( jsonPreferences.isAlarmsToastNotificationEnabled() );
		smartPreferencesPage.setAlarmSoundRepetitions( jsonPreferences.getAlarmsSoundRepetitions() );
		smartPreferencesPage.setAlarmSoundVolume( jsonPreferences.getAlarmsSoundVolume() );

		// Interface page: the between-batch protocol flag.
		interfacePreferencesPage.setBetweenBatchProtocolEnabled( jsonPreferences.isBetweenBatchProtocolEnabled());
		interfacePreferencesPage.setBetweenBatchProtocolEnabled( jsonPreferences.isBetweenBatchProtocolEnabled() );

		rorPreferencesPage.setRorSmoothing( jsonPreferences.getRorSmoothing() );
		rorPreferencesPage.setRor( jsonPreferences.getRor() );

		configurationPage.setMachines( appModel.getData().getMachines().values() );
		configurationPage.setMachine( appModel.getSelectedMachine() );

		// The machine list and selection are set first, so the page applies the stored preferences
		// against the machine shown as selected.
		configurationPage.applyPreferences( appModel.getSelectedMachine(), jsonPreferences );

		smartPreferencesPage.setReplayEnabled( jsonPreferences.isReplayEnabled() );
		smartPreferencesPage.setResetGasThreshold( jsonPreferences.getResetGasThreshold() );
		chartPreferencesPage.setEventAutoMarkingEnabled( jsonPreferences.isEventAutoMarking() );
		smartPreferencesPage.setAutoDetectionEnabled( jsonPreferences.isAutoDetectionEnabled() );
		smartPreferencesPage.setAutoStartEnabled( jsonPreferences.isAutoStartEnabled() );
		smartPreferencesPage.setStartThreshold( (int)jsonPreferences.getStartThreshold() );
		smartPreferencesPage.setEndThreshold( (int)jsonPreferences.getEndThreshold() );

		chartPreferencesPage.setChartXAxis( jsonPreferences.getTime() );
		chartPreferencesPage.setChartYAxisMin( (int)jsonPreferences.getMinTemp() );
		chartPreferencesPage.setChartYAxisMax( (int)jsonPreferences.getMaxTemp() );
		chartPreferencesPage.setChartRorMin( (int)jsonPreferences.getMinRiseRate() );
		chartPreferencesPage.setChartRorMax( (int)jsonPreferences.getMaxRiseRate() );
		chartPreferencesPage.setReferenceCommentHistoryHidden( jsonPreferences.isReferenceCommentHistoryHidden() );
		chartPreferencesPage.setGasCurveAsCommentsThreshold( jsonPreferences.getGasCurveAsCommentsThreshold() );
		chartPreferencesPage.setEnabledEventsPopup( jsonPreferences.getEnabledEventsPopup() );
		chartPreferencesPage.setEnabledEventsSidebar( jsonPreferences.getEnabledEventsSidebar() );
		chartPreferencesPage.setEnabledEventsChart( jsonPreferences.getEnabledEventsChart() );
		chartPreferencesPage.setPreFills( jsonPreferences.getPreFills() );
		chartPreferencesPage.setNumCommentsSidebar( jsonPreferences.getNumCommentsSidebar() );

		// Label presets preferences
		LabelsPreferencesPage labelsPreferencesPage = preferencesController.getPage( LabelsPreferencesPage.class );
		labelsPreferencesPage.setPrintLabelFontSize( jsonPreferences.getPrintFontSize() );
		labelsPreferencesPage.setPrintLabelQrCodePosition( jsonPreferences.getPrintQrCodePosition() );
		labelsPreferencesPage.setPrintLabelStyle( jsonPreferences.getPrintLabelStyle() );
		labelsPreferencesPage.setPrintLabelMapping( jsonPreferences.getPrintLabelMapping() );

		// Handlers are reinstalled on every open. All of them point at this controller, so
		// reinstalling changes nothing.
		generalPage.setResetHintsHandler( e -> onClearHints( e ) );

		preferencesController.setSaveHandler( e -> onSavePreferences( e ) );
		preferencesController.setCancelHandler( e -> onClosePreferences( e ) );

		// Outside the SETUP phase only part of the dialog stays editable. Correspondingly,
		// updateAppModel writes only the chart axis ranges while a roast is in the ROASTING phase.
		preferencesController.setDisablePartially( !JavaFxApplicationState.Phase.SETUP.equals( state.getPhase() ) );
		preferencesController.resetChangeLabels();

		// The dialog is shown at 870 by 700 only if no window with this id is already registered.
		if( WindowManager.get().register( preferencesWindow, PREFERENCES_WINDOW_ID ) )
		{
			JavaFxUtil.showSafeStage( preferencesWindow, 870, 700, 0, 0, 32D );
		}
		shiftDown.set( false );
	}

	private void showPreferences( ActionEvent event )
	{
		showPreferences();
	}

	/**
	 * Selects the chart page before opening, so the dialog lands on it. The same applies to the
	 * machine variants below with the configuration page.
	 */
	private void showChartPreferences()
	{
		preferencesController.selectPage( ChartPreferencesPage.class );
		showPreferences();
	}

	private void showMachinePreferences()
	{
		preferencesController.selectPage( ConfigurationPreferencesPage.class );
		showPreferences();
	}

	private void showMachinePreferences( ActionEvent event )
	{
		preferencesController.selectPage( ConfigurationPreferencesPage.class );
		showPreferences( event );
	}

	/**
	 * Inspects the preferences and returns whether any of them requires a full restart.
	 */
	private boolean isRestartRequired()
	{
		UnitsPreferencesPage unitsPage = preferencesController.getPage( UnitsPreferencesPage.class );
		ConfigurationPreferencesPage configurationPage = preferencesController.getPage( ConfigurationPreferencesPage.class );
		Preferences jsonPreferences = appModel.getPreferences();

		boolean unitChanged =
				appModel.getPreferences().getTemperatureUnit() != unitsPage.getTemperatureUnit() ||
						appModel.getPreferences().getPressureUnit() != unitsPage.getPressureUnit() ||
						appModel.getPreferences().getWeightUnit() != unitsPage.getWeightUnit();

		Long selectedMachineId = configurationPage.getMachine() != null ? configurationPage.getMachine().getId() : null;

		boolean machineChanged = !Objects.equals( selectedMachineId, appModel.getPreferences().getSelectedMachineId() );

		boolean channelChanged = configurationPage.getChannels()
				.stream()
				.filter( c -> Objects.nonNull( c.getSourceFactory() ) )
				.anyMatch( c -> isRestartRequired( c, appModel.getChannel( c.getName() ) ) );
		return unitChanged || machineChanged || channelChanged;
	}

	/**
	 * A channel without a source factory never requires a restart. With one, a restart is needed
	 * when the time-lapse flag differs from the model, when the channel did not exist before, when
	 * its factory class changed, or when the page's device parameters differ from the factory's
	 * current parameters.
	 */
	private boolean isRestartRequired( Channel channel, Channel oldChannel )
	{
		if( channel.getSourceFactory() != null )
		{
			ConfigurationPreferencesPage configurationPage = preferencesController.getPage( ConfigurationPreferencesPage.class );
			// The factory singleton for the class; its live parameters are what the page is
			// compared against.
			MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton( channel.getSourceFactory() );
			if( appModel.getPreferences().isTimeLapseEnabled() != configurationPage.getTimeLapseEnabled() )
			{
				return true;
			}
			if( oldChannel == null )
			{
				return true;
			}
			if( channel.getSourceFactory() != oldChannel.getSourceFactory() )
			{
				return true;
			}
			if( !configurationPage.getDeviceParameters( channel.getSourceFactory() ).equals( sourceFactory.getParameters() ) )
			{
				return true;
			}
		}
		return false;
	}

    /**
     * Validates the dialog, checks channel use, sets up changed sources and then stores
     * everything. Each failed check shows an error and returns with the window still open. If the
     * machine changed, data is synced in the background first and the window closes only when that
     * sync succeeds.
     */
    private void savePreferences() {
        // Computed before anything in the model changes, because isRestartRequired compares the
        // dialog with the current model.
        appModel.setRestartRequired(isRestartRequired());
        ConfigurationPreferencesPage configurationPage = preferencesController
                .getPage(
                        ConfigurationPreferencesPage.class);
        SmartPreferencesPage smartPage = preferencesController
                .getPage(SmartPreferencesPage.class);
        ChartPreferencesPage chartPage = preferencesController
                .getPage(ChartPreferencesPage.class);
        // Check settings that have implications
        int minTemp = chartPage.getChartYAxisMin();
        int maxTemp = chartPage
                .getChartYAxisMax();
        // Axis ranges must be strictly increasing: a minimum of 250 with a maximum of 250 is
        // rejected.
        if (minTemp >= maxTemp) {
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                    Messages.m_("Error saving preferences"),
                    Messages.m_("Minimum temperature has to "
                            + "be less than maximum temperature!"));
            return;
        }
        int minRiseRate = chartPage
                .getChartRorMin();
        int maxRiseRate = chartPage
                .getChartRorMax();
        if (minRiseRate >= maxRiseRate) {
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                    Messages.m_("Error saving preferences"),
                    Messages.m_("Minimum rise rate has to be "
                            + "less than maximum rise rate!"));
            return;
        }
        // The value is in seconds, so 600 is the ten-minute limit named in the message.
        if (smartPage.getResetGasThreshold() > 600) {
            JavaFxUtil.showAlert(Alert.AlertType.ERROR,
                    application.getStage(), Messages.m_("Error saving preferences"),
                    Messages.m_("The maximum delay to reset the gas "
                            + "setting is 10 minutes (600 seconds)!"));
            return;
        }
        Machine selectedMachine = appModel.getSelectedMachine();
        try {
            // ensure that enabled channels are not duplicated
            Set<Integer> hashCodes = new HashSet<>();
            // The key for the duplicate check combines the channel index and the factory class.
            // Two enabled channels that both read index 1 of the same factory get the same key and
            // stop the save. Channels whose factory reports zero channels are left out of the
            // check. The LinkedHashSet keeps page order and drops repeated names.
            Set<String> channelOrder = new LinkedHashSet<>();
            for (Channel channel : configurationPage.getChannels()) {
                channelOrder.add(channel.getName());
                if (channel.getSourceFactory() != null) {
                    MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp
                            .retrieveSingleton(channel.getSourceFactory());
                    if (sourceFactory.getChannelCount() == 0) {
                        continue;
                    }
                    int hashCode = 31 + channel.getIndex();
                    hashCode = 31 * hashCode + channel.getSourceFactory().hashCode();
                    if (hashCodes.contains(hashCode)) {
                        JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                                Messages.m_("Error saving preferences"),
                                Messages.m_("{0}: Duplicate use of channel "
                                                + "{1} of {2}!",
                                        Messages.m_(channel.getName()), channel.getIndex(),
                                        Messages.m_(channel.getSourceFactory().getSimpleName())));
                        return;
                    }
                    hashCodes.add(hashCode);
                }
            }
            // The de-duplicated order is written back to the page so updateAppModel merges it into
            // the model.
            configurationPage.setChannelOrder(channelOrder.toArray(new String[channelOrder.size()]));

            // setup sources
            Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
            // Device parameters are stored per factory simple name. A later channel with the same
            // factory overwrites the earlier entry with the same page values.
            for (Channel channel : configurationPage.getChannels()) {
                if (channel.getSourceFactory() == null) {
                    continue;
                }
                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp
                        .retrieveSingleton(channel.getSourceFactory());
                Channel previousChannel = appModel.getChannel(channel.getName());
                // A source is set up again only when this channel needs a restart. Any setup
                // failure shows a setup alert and ends the save, before the machine check and
                // before anything is written to the model beyond what has already been done.
                if (isRestartRequired(channel, previousChannel)) {
                    try {
                        sourceFactory.setup(configurationPage.getDeviceParameters(sourceFactory.getClass()));
                    } catch (LinkageError e) {
                        JavaFxUtil.showSetupAlert(application.getStage(), e);
                        return;
                    } catch (UnknownHostException e) {
                        JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
                        return;
                    } catch (Exception ex) {
                        JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), ex);
                        return;
                    }
                }
                sourceConfigurations
                            .put(sourceFactory.getClass().getSimpleName(),
                                    configurationPage.getDeviceParameters(sourceFactory.getClass()));
            }
            appModel.getPreferences()
                    .setSourceConfigurations(sourceConfigurations);
            if (configurationPage.getMachine() == null) {
                JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                        Messages.m_("Error saving preferences"), Messages.m_("Please select a machine!"));
                return;
            }
            if (!configurationPage.getMachine().getId().equals(appModel.getPreferences().getSelectedMachineId())) {
                // Sync device data before proceeding
                Machine oldMachine = appModel.getSelectedMachine();
                // The new machine is selected at once so the background sync works against it. The
                // old one is kept for rollback if the sync fails.
                appModel.setSelectedMachine(configurationPage.getMachine());
                // ProgressTask is a JavaFX Task, so call runs on the executor while succeeded,
                // cancelled and failed run on the FX thread. succeeded finishes the save the same
                // way the same-machine branch below does.
                ProgressTask<Void> syncTask = new ProgressTask<Void>(application.getStage()) {
                    protected Void call() throws Exception {
                        syncService.uploadRoastsBlocking();
                        syncService.syncDataBlocking();
                        return null;
                    }

                    protected void succeeded() {
                        log.info("Sync done");
                        updateAppModel();
                        closePreferences(appModel.isRestartRequired());
                    }

                    protected void cancelled() {
                        log.info("Syncing data cancelled");
                    }

                    // get() rethrows the task's failure so it can be classified. A cancellation
                    // only logs. Any other failure restores the previous machine, walks to the
                    // innermost cause and shows one of four messages.
                    protected void failed() {
                        try {
                            get();
                            log.info("Sync done");
                        } catch (CancellationException ex) {
                            log.info("Syncing data cancelled");
                        } catch (Exception ex) {
                            appModel.setSelectedMachine(oldMachine);
                            if (log.isInfoEnabled()) {
                                log.info("Error syncing data: " + ex.getMessage());
                            } else if (log.isDebugEnabled()) {
                                log.debug("Error syncing data", ex);
                            }
                            Throwable cause = ex;
                            while (Objects.nonNull(cause.getCause())) {
                                cause = cause.getCause();
                            }
                            // For an IOException the class chain is climbed to the class directly
                            // below IOException, and its package decides the message.
                            // UnknownHostException extends IOException directly and
                            // ConnectException sits below SocketException; both lie in java.net
                            // and give the connection message. Other packages give the
                            // corrupted-file message.
                            if (cause instanceof IOException) {
                                Class<?> clazz = cause.getClass();
                                while (!clazz.equals(IOException.class)
                                        && !clazz.getSuperclass().equals(IOException.class)) {
                                    clazz = clazz.getSuperclass();
                                }
                                if (clazz.getPackage().equals(SocketTimeoutException.class.getPackage())) {
                                    Platform.runLater(() -> {
                                        JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                                                Messages.m_("Error saving preferences"),
                                                Messages.m_("An active internet connection is required to change "
                                                        + "the machine preferences."));
                                    });
                                } else {
                                    Platform.runLater(() -> {
                                        JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                                                Messages.m_("Error saving preferences"),
                                                Messages.m_("A corrupted roast file cannot be read!"));
                                    });
                                }
                                return;
                            }
                            // An HTTP 403 from the server gives the permission message. Any other
                            // status falls through to the generic error.
                            if (cause instanceof WebApplicationException) {
                                switch ((((WebApplicationException) cause).getResponse().getStatus())) {
                                    case HttpURLConnection.HTTP_FORBIDDEN:
                                        Platform.runLater(() -> {
                                            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                                                    Messages.m_("Error saving preferences"),
                                                    Messages.m_("Access to group denied! Missing or invalid permissions."));
                                        });
                                        return;
                                }
                            }
                            Platform.runLater(() -> {
                                JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                                        Messages.m_("Error saving preferences"),
                                        Messages.m_("Unexpected error occurred! Contact support for help."));
                            });
                        }
                    }
                };
                // Returning here leaves the window open. It closes only from the task's succeeded
                // callback.
                roastingManager.getExecutor().execute(syncTask);
                return;
            }
            // Same machine: copy the values into the model and close synchronously.
            updateAppModel();
            closePreferences(appModel.isRestartRequired());
        } catch (Exception ex) {
            appModel.setSelectedMachine(selectedMachine);
            log.error("Error saving preferences", ex);
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                    Messages.m_("Error"), Messages.m_("Error saving preferences") + ": "
                            + ex.getLocalizedMessage());
        }
    }

    /**
     * Copies the dialog values into the Preferences object and persists it. Outside the ROASTING
     * phase every page is copied; during a roast only the chart axis ranges below are. A storage
     * failure is only logged, so the caller still closes the window.
     */
    private void updateAppModel() {
        Preferences jsonPreferences = appModel.getPreferences();
        ChartPreferencesPage chartPage = preferencesController
                .getPage(ChartPreferencesPage.class);
        if (!JavaFxApplicationState.Phase.ROASTING
                .equals(state.getPhase())) {
            UnitsPreferencesPage unitsPage = preferencesController
                    .getPage(UnitsPreferencesPage.class);
            // A changed temperature unit resets the sync time to zero. updateStatusDisplay then
            // shows "Never" as the last sync.
            if (!unitsPage.getTemperatureUnit().equals(appModel.getPreferences()
                    .getPreferredUnit(Unit.CELSIUS))) {
                appModel.setSyncTime(0);
            }
            ConfigurationPreferencesPage configurationPage = preferencesController
                    .getPage(
                            ConfigurationPreferencesPage.class);
            appModel.mergeChannelOrder(configurationPage.getChannelOrder());
            GeneralPreferencesPage generalPage = preferencesController
                    .getPage(GeneralPreferencesPage.class);
            Locale locale = generalPage.getLocale();
            jsonPreferences.setLocale(locale);
            // The locale is also mirrored into the preference node under PREF_LOCALE, and the key
            // is removed when the page gives null.
            if (locale != null) {
                preferences.getPreferences().put(RoastingIntelligenceApp.PREF_LOCALE, locale.toString());
            } else {
                preferences.getPreferences().remove(RoastingIntelligenceApp.PREF_LOCALE);
            }
            jsonPreferences.setPreferredUnit(unitsPage.getTemperatureUnit());
            jsonPreferences.setPreferredUnit(unitsPage.getPressureUnit());
            jsonPreferences.setWeightUnit(unitsPage.getWeightUnit());
            jsonPreferences.setRoastValueUnit(unitsPage.getRoastValueUnit());
            jsonPreferences.setRoastValue2Unit(unitsPage.getRoastValue2Unit());
            InterfacePreferencesPage interfacePage = preferencesController
                    .getPage(InterfacePreferencesPage.class);
            RorPreferencesPage rorPage = preferencesController
                    .getPage(RorPreferencesPage.class);
            SmartPreferencesPage smartPage = preferencesController
                    .getPage(SmartPreferencesPage.class);
            jsonPreferences.setCommentingByTemp(chartPage.isCommentingByTempEnabled());
            jsonPreferences.setTimerType(interfacePage.getTimerType());
            jsonPreferences.setStopRoastingConfirmationEnabled(
                    interfacePage.isStopRoastingConfirmationEnabled());
            jsonPreferences.setCurvePredictionEnabled(smartPage.isCurvePredictionEnabled());
            jsonPreferences.setFirstCrackPredictionEnabled(smartPage.isFirstCrackPredictionEnabled());
            jsonPreferences.setFlickPredictionEnabled(smartPage.isFlickPredictionEnabled());
            jsonPreferences.setSoundAlarmOnEventsEnabled(smartPage.isSoundAlarmOnEventsEnabled());
            jsonPreferences.setAlarmsToastNotificationEnabled(smartPage.isAlarmsToastNotificationEnabled());
            jsonPreferences.setAlarmsSoundRepetitions(smartPage.getAlarmSoundRepetitions());
            jsonPreferences.setAlarmsSoundVolume(smartPage.getAlarmSoundVolume());
            // The sound manager gets the new repetitions and volume right away, not only after
            // settings are fired.
            SoundManager.get().setRepetitions(jsonPreferences.getAlarmsSoundRepetitions());
            SoundManager.get().setVolume(jsonPreferences.getAlarmsSoundVolume());
            jsonPreferences.setBetweenBatchProtocolEnabled(
                    interfacePage.isBetweenBatchProtocolEnabled());
            jsonPreferences.setRorSmoothing(rorPage.getRorSmoothing());
            jsonPreferences.setRor(rorPage.getRor());
            jsonPreferences.setReplayEnabled(smartPage.isReplayEnabled());
            jsonPreferences.setResetGasThreshold(smartPage.getResetGasThreshold());
            jsonPreferences.setEventAutoMarking(chartPage.isEventAutoMarkingEnabled());
            jsonPreferences.setAutoDetectionEnabled(smartPage.isAutoDetectionEnabled());
            jsonPreferences.setAutoStartEnabled(smartPage.isAutoStartEnabled());
            jsonPreferences.setStartThreshold(smartPage.getStartThreshold());
            jsonPreferences.setEndThreshold(smartPage.getEndThreshold());
            // Runs after the auto-start, auto-detection and threshold values are written, so the
            // model derives its mode from the new values.
            appModel.updateAutoStartMode();
            jsonPreferences.setReferenceCommentHistoryHidden(chartPage.isReferenceCommentHistoryHidden());
            jsonPreferences.setGasCurveAsCommentsThreshold(chartPage.getGasCurveAsCommentsThreshold());
            jsonPreferences.setEnabledEventsChart(chartPage.getEnabledEventsChart());
            jsonPreferences.setEnabledEventsSidebar(chartPage.getEnabledEventsSidebar());
            jsonPreferences.setEnabledEventsPopup(chartPage.getEnabledEventsPopup());
            // Only the "gas" and "airflow" pre-fill flags are read from the page.
            jsonPreferences.setPreFill("gas", chartPage.getPreFills().contains("gas"));
            jsonPreferences.setPreFill("airflow", chartPage.getPreFills().contains("airflow"));
            jsonPreferences.setNumCommentsSidebar(chartPage.getNumCommentsSidebar());
            jsonPreferences.setTimeLapseEnabled(configurationPage.getTimeLapseEnabled());
            jsonPreferences.setChannels(configurationPage.getChannels());
            LabelsPreferencesPage labelsPage = preferencesController
                    .getPage(LabelsPreferencesPage.class);
            jsonPreferences.setPrintFontSize(labelsPage.getPrintFontSize());
            jsonPreferences.setPrintQrCodePosition(labelsPage.getPrintLabelQrCodePosition());
            jsonPreferences.setPrintLabelStyle(labelsPage.getPrintLabelStyle());
            jsonPreferences.setPrintLabelMapping(labelsPage.getPrintLabelMapping());
        }
        // The axis ranges are written in every phase, so a running roast can still change its
        // chart scales.
        jsonPreferences.setTime(chartPage.getChartXAxis());
        jsonPreferences.setMinTemp(chartPage.getChartYAxisMin());
        jsonPreferences.setMaxTemp(chartPage.getChartYAxisMax());
        jsonPreferences.setMinRiseRate(chartPage.getChartRorMin());
        jsonPreferences.setMaxRiseRate(chartPage.getChartRorMax());
        try {
            log.info("Saving preferences");
            StorageService storageService = RoastingIntelligenceApp
                    .retrieveSingleton(StorageService.class);
            storageService.savePreferences(appModel.getPreferences());
            // After the preferences are saved, pending roasts are queued for upload.
            syncService.uploadRoasts();
        } catch (IOException ex) {
            log.error("Error storing preferences", ex);
        }
    }

    /**
     * Must run on the FX thread. When a restart is needed, the status tick is stopped, a warning
     * shown and close() requested; that still passes through confirmClose, where the user can
     * decline. Otherwise the window hides and settings listeners are notified so the chart, hub,
     * controls and panels pick up the changes.
     */
    private void closePreferences(boolean restartRequired) {
        assert Platform.isFxApplicationThread();
        if (restartRequired) {
            stopTimeline();
            JavaFxUtil.showAlert(Alert.AlertType.WARNING, application.getStage(),
                    Messages.m_("Restart required"),
                    Messages.m_("Some of the changes will only be applied after a "
                            + "restart of the Roasting intelligence application. The "
                            + "application is closed now."));
            preferencesWindow.hide();
            close();
        } else {
            preferencesWindow.hide();
            appModel.fireSettingsChanged();
        }
    }

    private MenuBar createMenuBar() {
        // On macOS the menu bar becomes the system menu bar. "Exit" is added only on other
        // systems.
        MenuBar menuBar = new MenuBar();
        // Use system menu bar on OSX
        menuBar.setUseSystemMenuBar(SystemUtils.IS_OS_MAC);

        // Account menu
        Menu menuAccount = new Menu(Messages.m_("_Account"));
        MenuItem menuItem = addMenuItem(menuAccount, Messages.m_("_Synchronize"),
                KeyboardShortcut.CTRL_S, e -> onSyncAll(e));
        // Manual sync is disabled while a roast is in progress.
        menuItem.disableProperty().bind(state.roastInProgressProperty());
        addMenuItem(menuAccount, Messages.m_("_Preferences"), KeyboardShortcut.CTRL_COMMA,
                e -> onShowPreferences(e));
        addMenuItem(menuAccount, Messages.m_("_Logout"), e -> onLogout(e));
        if (!SystemUtils.IS_OS_MAC) {
            addMenuItem(menuAccount, Messages.m_("_Exit"), e -> onClose(e));
        }
        menuBar.getMenus().addAll(menuAccount);

        // Links menu
        if (application.getHostServices() != null) {
            // Link items open through host services, so this menu exists only when they are
            // available. LINK_URLS and LINK_LABELS are parallel arrays matched by index, and each
            // URL is resolved against the model's base URI.
            Menu menuLinks = new Menu(Messages.m_("_Links"));
            for (int i = 0; i < Defaults.LINK_URLS.length; i++) {
                final URI uri = appModel.getUri().resolve(Defaults.LINK_URLS[i]);
                addMenuItem(menuLinks, Defaults.LINK_LABELS[i], e -> openUri(uri, e));
            }
            menuBar.getMenus().add(menuLinks);
        }

        // Help menu
        Menu menuHelp = new Menu(Messages.m_("_Help"));
        // Help entries. Interface tour and "What's new" are enabled only in the SETUP phase.
        addMenuItem(menuHelp, Messages.m_("Keyboard shortcuts"),
                KeyboardShortcut.SHIFT_CTRL_COMMA, this::showKeyboardShortcuts);
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Export log files"), KeyboardShortcut.CTRL_E,
                e -> onExportFiles(e));
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Online help"), KeyboardShortcut.F1,
                e -> openHelp(e));
        menuItem = addMenuItem(menuHelp, Messages.m_("Interface Tour"), this::showInterfaceTour);
        menuItem.disableProperty().bind(Bindings.createBooleanBinding(
                () -> state.getPhase() != JavaFxApplicationState.Phase.SETUP, state.phaseProperty()));
        menuItem = addMenuItem(menuHelp, Messages.m_("What's New?"), this::showWhatsNew);
        menuItem.disableProperty().bind(Bindings.createBooleanBinding(
                () -> state.getPhase() != JavaFxApplicationState.Phase.SETUP, state.phaseProperty()));
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Release notes"), e -> openReleaseNotes(e));
        menuBar.getMenus().add(menuHelp);
        return menuBar;
    }

    /**
     * Builds a comment at the current roast duration whose text is the channel's current value,
     * formatted with the popup's number format. It is empty when the roast has no such channel or
     * no curve model for it. The Ctrl+4 and Ctrl+5 shortcuts beep on empty.
     */
    private Optional<RoastingComment> commentForMeasure(String measure) {
        final Channel channel = roastingModel.getChannel(measure);
        if (channel != null) {
            final CurveModel curveModel = roastingModel.getCurveModel(channel);
            if (curveModel != null) {
                long time = roastingModel.getDuration();
                return Optional.of(new RoastingComment(time, measure,
                        CommentPopupContent.NUMBER_FORMAT.format(curveModel.getValue(time))));
            }
        }
        return Optional.empty();
    }

    private void setupKeyboardShortcuts(Scene scene) {
        // Registered as an event filter, so shortcuts are seen in the capturing phase before the
        // focused control handles the key.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> handleKeyboardShortcut(e));
    }

    /**
     * Fills the info panel for the roast and titles the window with the lot tag. When the window
     * is not yet showing, the size limits are applied before show, except on Windows where they
     * are applied after show through runLater.
     */
    private void showRoastInfo(Roast roast) {
        roastInfoPanel.init(appModel.getData(), roast);
        roastInfoWindow.setTitle(roast.getLot().getIdTag());
        roastInfoWindow.toFront();
        if (!roastInfoWindow.isShowing()) {
            final Runnable sizeSetter = () -> {
                roastInfoWindow.setMinWidth(600);
                roastInfoWindow.setMinHeight(300);

                roastInfoWindow.setMaxWidth(800);
                roastInfoWindow.setMaxHeight(600);
            };
            if (!SystemUtils.IS_OS_WINDOWS) {
                sizeSetter.run();
            }
            roastInfoWindow.show();
            if (SystemUtils.IS_OS_WINDOWS) {
                Platform.runLater(sizeSetter);
            }
        }
    }

    /**
     * The shortcut window is built once, on first use, and reused afterwards. The LinkedHashMap
     * keeps the group order, so each heading is followed by its shortcuts as listed. Later calls
     * only show it again, and only if it is not already registered as showing.
     */
    public void showKeyboardShortcuts() {
        assert Platform.isFxApplicationThread();

        if (keyboardShortcutsWindow == null) {
            final Map<String, Collection<KeyboardShortcut>> shortcuts = new LinkedHashMap<>();
            shortcuts.put(Messages.m_("General"), Arrays.asList(
                    KeyboardShortcut.ESC,
                    KeyboardShortcut.F1,
                    KeyboardShortcut.CTRL_E,
                    KeyboardShortcut.CTRL_P,
                    KeyboardShortcut.CTRL_S,
                    KeyboardShortcut.CTRL_COMMA,
                    KeyboardShortcut.SHIFT_CTRL_COMMA
            ));
            shortcuts.put(Messages.m_("Roasting"), Arrays.asList(
                    KeyboardShortcut.CTRL_ENTER,
                    KeyboardShortcut.SHIFT_ENTER,
                    KeyboardShortcut.SHIFT_CTRL_ENTER,
                    KeyboardShortcut.CTRL_ESC,
                    KeyboardShortcut.SHIFT_CTRL_A
            ));
            shortcuts.put(Messages.m_("Slider controls"), Arrays.asList(
                    KeyboardShortcut.ADD,
                    KeyboardShortcut.SUBTRACT,
                    KeyboardShortcut.ARROW_UP,
                    KeyboardShortcut.ARROW_DOWN,
                    KeyboardShortcut.CTRL_ARROW_LEFT,
                    KeyboardShortcut.CTRL_ARROW_RIGHT,
                    KeyboardShortcut.CTRL_WHEEL_SLIDER
            ));
            shortcuts.put(Messages.m_("Charts"), Arrays.asList(
                    KeyboardShortcut.CTRL_R,
                    KeyboardShortcut.CTRL_WHEEL_CHART
            ));
            shortcuts.put(Messages.m_("Comments"), Arrays.asList(
                    KeyboardShortcut.CTRL_1,
                    KeyboardShortcut.CTRL_2,
                    KeyboardShortcut.CTRL_3,
                    KeyboardShortcut.CTRL_4,
                    KeyboardShortcut.CTRL_5
            ));

            final VBox shortcutList = new VBox();
            shortcutList.getStyleClass().add("keyboard-shortcut-list");
            for (Map.Entry<String, Collection<KeyboardShortcut>> e : shortcuts.entrySet()) {
                final Node headingLabel = new Label(e.getKey());
                headingLabel.getStyleClass().add("keyboard-shortcut-heading");
                shortcutList.getChildren().add(headingLabel);
                for (KeyboardShortcut shortcut : e.getValue()) {
                    shortcutList.getChildren().add(new KeyCodeCombinationLabel(shortcut));
                }
            }
            final ScrollPane shortcutsContainer = new ScrollPane(shortcutList);
            shortcutsContainer.getStyleClass().add("keyboard-shortcut-container");

            keyboardShortcutsWindow = new ButtonBarWindow()
                    .withButton(Messages.m_("Close"), true, true, e -> closeKeyboardShortcuts(e));
            keyboardShortcutsWindow.initOwner(application.getStage());
            keyboardShortcutsWindow.setMinWidth(520);
            keyboardShortcutsWindow.setMaxHeight(800);
            keyboardShortcutsWindow.setTitle(Messages.m_("Keyboard shortcuts"));
            keyboardShortcutsWindow.getRoot().setCenter(shortcutsContainer);
        }
        if (WindowManager.get().register(keyboardShortcutsWindow, KEYBOARD_SHORTCUTS_WINDOW_ID)) {
            JavaFxUtil.showSafeStage(keyboardShortcutsWindow, 520, 600, 0, 1, 32);
        }
    }

    public void showKeyboardShortcuts(@SuppressWarnings("unused") ActionEvent e) {
        showKeyboardShortcuts();
    }

    /**
     * Runs the onboarding tour over the main panel, using the model's preferences.
     */
    public void showInterfaceTour(@SuppressWarnings("unused") ActionEvent e) {
        Tours.onboardingTour(appModel.getPreferences()).show(mainPanel);
    }

    /**
     * The dialog reads and writes the last-seen page identifier through the two preference
     * lambdas. Its pages are found by package name. It is shown only when not already registered.
     */
    public void showWhatsNew(@SuppressWarnings("unused") ActionEvent e) {
        final WhatsNewDialog whatsNewDialog = WhatsNewDialog.builder(
                () -> preferences.getPreferences().getInt(PREF_WHATS_NEW_IDENTIFIER, -1),
                i -> preferences.getPreferences().putInt(PREF_WHATS_NEW_IDENTIFIER, i)
        )
        .withTitle("Roasting Intelligence 5.0: What\u2019s new?")
        .centered(true)
        .build()
        .lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");
        if (WindowManager.get().register(whatsNewDialog, WHATS_NEW_WINDOW_ID)) {
            whatsNewDialog.showAt(application.getStage().getScene());
        }
    }

    /**
     * Shows a scaled preview of one label in a modal window. Width and height swap outside
     * portrait: a 62 by 29 page in landscape gives pageWidth 29 and pageHeight 62. The QR
     * renderer's third argument grows by 0.01 per font point above 6: font size 10 gives 0.24.
     */
    private void previewRoast(Map<String, RoastLabel.RoastLabelData> data, Integer baseFontSize) {
        final boolean portraitMode = PageOrientation.PORTRAIT.equals(printWindowController.getOrientation());
        final double pageWidth = portraitMode ? printWindowController.getWidth() : printWindowController.getHeight();
        final double pageHeight = portraitMode ? printWindowController.getHeight() : printWindowController.getWidth();
        final RoastLabel roastLabel = new RoastLabel(data, new QrCodeRenderer(100, 100, 0.20 + (baseFontSize - 6) * 0.01));
        roastLabel.setPrefWidth(pageWidth);
        roastLabel.setPrefHeight(pageHeight);

        final Runnable sizeSetter = () -> {
            roastLabel.setMinWidth(pageWidth);
            roastLabel.setMinHeight(pageHeight);

            roastLabel.setMaxWidth(pageWidth);
            roastLabel.setMaxHeight(pageHeight);
        };
        if (!SystemUtils.IS_OS_WINDOWS) {
            sizeSetter.run();
        }
        // A narrow page is magnified: below 100 by 4, below 200 by 3, below 300 by 2, otherwise 1.
        // A pageWidth of 150 gives a 450-wide window.
        double scaleFactor = 1;
        // scale up harder when the label is particularly small
        if (pageWidth < 100) {
            scaleFactor = 4;
        } else if (pageWidth < 200) {
            scaleFactor = 3;
        } else if (pageWidth < 300) {
            scaleFactor = 2;
        }
        roastLabel.getTransforms().add(Scale.scale(scaleFactor, scaleFactor));

        // Reverse landscape is drawn rotated 180 degrees about the page centre.
        if (PageOrientation.REVERSE_LANDSCAPE.equals(printWindowController.getOrientation())) {
            roastLabel.getTransforms().add(Rotate.rotate(180, pageWidth / 2, pageHeight / 2));
        }

        final Stage window = new Stage();
        window.initOwner(application.getStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle(Messages.m_("Print preview"));
        window.setMinWidth(pageWidth * scaleFactor);
        window.setWidth(pageWidth * scaleFactor);
        window.setMinHeight(pageHeight * scaleFactor);
        window.setHeight(pageHeight * scaleFactor);
        window.setScene(new Scene(new AnchorPane(roastLabel)));
        window.getScene().getStylesheets().add(STYLE_SHEET);
        // The root font size is the label font size times 0.29 points, so size 10 previews at
        // 2.9pt.
        window.getScene().getRoot().setStyle(String.format("-fx-font-size: %spt", baseFontSize * 0.29));
        window.show();
        if (SystemUtils.IS_OS_WINDOWS) {
            Platform.runLater(sizeSetter);
        }
    }

    /**
     * Prints each region on the roasting manager's executor, logging the page and resolution of
     * every page that prints. The job is ended once all regions are tried.
     */
    private void printRegions(PrinterJob printerJob, Region... regions) {
        roastingManager.getExecutor().submit(() -> {
            for (Region region : regions) {
                if (printerJob.printPage(region)) {
                    final PrintResolution resolution = printerJob.getJobSettings().getPrintResolution();
                    final PageLayout pageLayout = printerJob.getJobSettings().getPageLayout();
                    log.info(String.format("Printing %s %s x %s to %s %s x %s w/ print res %s x %s",
                            region.getClass().getSimpleName(), region.getWidth(), region.getHeight(),
                            pageLayout.getPaper(), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight(),
                            resolution.getFeedResolution(), resolution.getCrossFeedResolution()));
                }
            }
            if (printerJob.endJob()) {
                log.info("Printing done");
            }
        });
    }

    /**
     * Printing path through the system print dialog, run later on the FX thread. The job name is
     * the first roast's lot tag, plus " + 2" when three roasts are given. The range offered is
     * pages 1 to n.
     */
    private void printRoasts(AppModel model, Roast... roasts) {
        Platform.runLater(() -> {
            final PrinterJob printerJob = PrinterJob.createPrinterJob();
            String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
            if (roasts.length > 1) {
                jobName += " + " + (roasts.length - 1);
            }
            printerJob.getJobSettings().setJobName(jobName);
            printerJob.getJobSettings().setPageRanges(new PageRange(1, roasts.length));

            final Paper paper = PrintHelper.createPaper("CustomLabel",
                    printWindowController.getWidth(), printWindowController.getHeight(),
                    JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
            PageLayout pageLayout = printerJob.getPrinter().createPageLayout(paper, printWindowController.getOrientation(),
                    0, 0, 0.0, 0);
            printerJob.getJobSettings().setPageLayout(pageLayout);
            if (printerJob.showPrintDialog(application.getStage())) {
                List<RoastLabel> labels = new ArrayList<>();
                // updated page layout w/ user choices from the print dialog
                pageLayout = printerJob.getJobSettings().getPageLayout();
                // Page numbers map back to roasts: page p prints roasts[p - 1], so a chosen range
                // 2-3 prints indexes 1 and 2. Each label's scene is shown and hidden on a
                // throwaway stage before printing, as the custom path below also does.
                for (PageRange range : printerJob.getJobSettings().getPageRanges()) {
                    for (int i = range.getStartPage() - 1; i < range.getEndPage(); i++) {
                        Roast roast = roasts[i];
                        RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast),
                                new QrCodeRenderer(model.getPreferences().getPrintFontSize() * 30,
                                        model.getPreferences().getPrintFontSize() * 30, 0.25));
                        roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
                        roastLabel.setPrefHeight(pageLayout.getPrintableHeight());
                        final Scene scene = new Scene(new AnchorPane(roastLabel), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
                        scene.getStylesheets().add(STYLE_SHEET);
                        scene.getRoot().setStyle(String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));
                        final Stage stage = new Stage();
                        stage.setScene(scene);
                        stage.show();
                        stage.hide();
                        labels.add(roastLabel);
                    }
                }
                printRegions(printerJob, labels.toArray(new Region[labels.size()]));
            }
        });
    }

    private void printRoastsCustom(Roast... roasts) {
        printRoastsCustom(appModel, roasts);
    }

    /**
     * Prepares and opens the custom print window, blocking until it closes. The printer saved last
     * time is tried first, then the system default. Job creation falls back from that printer to a
     * plain job and then to the first installed printer. With no printer at all, an error is
     * shown.
     */
    private void printRoastsCustom(AppModel model, Roast... roasts) {
        assert Platform.isFxApplicationThread();
        printWindowController.init(Printer.getAllPrinters());
        PrinterJob defaultPrinterJob = null;
        final String orientation = preferences.getPreferences().get("PrinterJob.orientation", PageOrientation.PORTRAIT.name());
        printWindowController.setOrientation(PageOrientation.valueOf(orientation));
        final String printerName = preferences.getPreferences().get("PrinterJob.printer", null);
        // try to find the printer we used earlier ...
        Printer defaultPrinter = Printer.getAllPrinters().stream()
                .filter(p -> p.getName().equals(printerName)).findFirst().orElse(null);
        if (defaultPrinter == null) {
            defaultPrinter = Printer.getDefaultPrinter();
        }
        if (defaultPrinter != null) {
            defaultPrinterJob = PrinterJob.createPrinterJob(defaultPrinter);
            printWindowController.setSelectedPrinter(defaultPrinter);
        }
        if (defaultPrinterJob == null) {
            defaultPrinterJob = PrinterJob.createPrinterJob();
            if (defaultPrinterJob == null) {
                defaultPrinterJob = Printer.getAllPrinters().stream().findFirst()
                        .map(PrinterJob::createPrinterJob).orElse(null);
                if (defaultPrinterJob == null) {
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                            Messages.m_("Error"),
                            Messages.m_("No printer found!"));
                    return;
                }
            }
        }
        // try to restore the label size from the last app run
        final double labelWidth = preferences.getPreferences().getDouble("PrintDialog.pageFormat.width", -1);
        // A saved label size is used only when both values are positive. The -1 default means
        // nothing is stored.
        final double labelHeight = preferences.getPreferences().getDouble("PrintDialog.pageFormat.height", -1);
        if (labelWidth > 0 && labelHeight > 0) {
            printWindowController.setWidth(labelWidth);
            printWindowController.setHeight(labelHeight);
        } else if (defaultPrinter != null) {
            // Paper size comes in points (1/72 inch). 612 points gives 8.5 in, which in
            // millimetres is 215.9 and rounds to 216.
            final Paper paper = defaultPrinter.getDefaultPageLayout().getPaper();
            // round a bit to display something nicer than 62.57748740366482 over and over again
            final Measure w = new Measure(paper.getWidth() / 72., Unit.IN);
            final Measure h = new Measure(paper.getHeight() / 72., Unit.IN);
            printWindowController.setWidth(MathUtil.roundHalfToEven(w.toUnit(printWindowController.getUnit()).getAmount(), 0));
            printWindowController.setHeight(MathUtil.roundHalfToEven(h.toUnit(printWindowController.getUnit()).getAmount(), 0));
        }
        // The three window actions go to the system dialog, preview or direct custom printing,
        // each receiving the same model and roasts.
        printWindowController.setOnSwitchToSystemDialogue(e -> printRoastsFromWindow(model, roasts, e));
        printWindowController.setOnPreview(e -> previewCustomLabel(model, roasts, e));
        printWindowController.setOnPrint(e -> printCustomLabels(roasts, model, e));
        printWindow.showAndWait();
    }

	/**
	 * Marks the application as used on a touch screen at the first touch event. It then removes
	 * itself, so later touches cost nothing.
	 */
	private class TouchScreenDetector implements EventHandler<TouchEvent> {

		private final Scene scene;

		TouchScreenDetector(Scene scene) {
			this.scene = scene;
		}

		@Override
		public void handle(TouchEvent event) {
			JavaFxUtil.setTouchScreenDetected(true);
			// no need to check this anymore as we only do this once
			scene.removeEventFilter(TouchEvent.ANY, this);
		}
	}

	/**
	 * Builds the windows and panels that proceedLogin needs: finish panel, preferences and print
	 * dialogs, roast-info window and main panel. The finish panel's time listeners move the roast
	 * chart's start and end markers. Requires the alarm system to be initialised first, since the
	 * alarm sidebar is handed to the alarm controller here.
	 */
	private void initComponents() {
		finishPanel = new FinishPanel();
		finishPanel.setStartTime(0L);
		finishPanel.setEndTime(0L);
		finishPanel.startTimeProperty().addListener((s, o, n) -> onStartMarkerChanged(s, o, n));
		finishPanel.endTimeProperty().addListener((s, o, n) -> onEndMarkerChanged(s, o, n));

		FXMLLoader fxmlLoader = loadPage("layout/PreferencesWindow.fxml");
		preferencesController = (PreferencesWindowController) fxmlLoader.getController();
		preferencesController.getPage(ConfigurationPreferencesPage.class).setConnection(syncService.getConnection());
		// The labels page prints test labels through the same custom print flow as the production
		// list.
		preferencesController.getPage(LabelsPreferencesPage.class).setPrintFunction((model, roasts) -> JavaFxController.this.printRoastsCustom(model, roasts));
		preferencesWindow = new Stage();
		preferencesWindow.initOwner(application.getStage());
		preferencesWindow.initModality(Modality.APPLICATION_MODAL);
		preferencesWindow.setTitle(Messages.m_("Preferences"));
		preferencesWindow.setMinWidth(800);
		preferencesWindow.setMinHeight(600);
		preferencesWindow.setScene(new Scene(fxmlLoader.getRoot()));
		preferencesWindow.getScene().getStylesheets().add(STYLE_SHEET);
		// Closing preferences stops a test alarm sound that is still playing.
		preferencesWindow.setOnHiding(e -> stopTestSound(e));

		// The roast-info window is non-modal, so it can stay open next to the main window.
		roastInfoWindow = new ButtonBarWindow().withButton(Messages.m_("Close"), this::hideRoastInfoWindow);
		roastInfoWindow.initModality(Modality.NONE);
		roastInfoWindow.setAlwaysOnTop(false);
		roastInfoWindow.getRoot().setCenter(roastInfoPanel);
		JavaFxUtil.reverseButtonBars(roastInfoWindow.getRoot());

		fxmlLoader = loadPage("layout/PrintWindow.fxml");
		printWindowController = (PrintWindowController) fxmlLoader.getController();
		printWindow = new Stage();
		printWindow.initOwner(application.getStage());
		printWindow.initModality(Modality.APPLICATION_MODAL);
		printWindow.setTitle(Messages.m_("Print"));
		printWindow.setResizable(false);
		printWindow.setScene(new Scene(fxmlLoader.getRoot()));
		printWindow.getScene().getStylesheets().add(STYLE_SHEET);

		FXMLLoader mainPanelLoader = loadPage("layout/MainPanel.fxml");
		mainPanelController = (MainPanelController) mainPanelLoader.getController();
		mainPanelController.setMessageListener(this);
		mainPanelController.getProductionPanel().getRandomShortcutPane().setButtonEventHandler(e -> showKeyboardShortcuts(e));
		mainPanelController.getCommentsSlidingPanel().getRandomShortcutPane().setButtonEventHandler(e -> showKeyboardShortcuts(e));
		mainPanelController.getAlarmsSlidingPanel().getAlarmsRandomShortcutPane().setButtonEventHandler(e -> showKeyboardShortcuts(e));
		mainPanelController.getAlarmsSlidingPanel().getTriggeredAlarmsRandomShortcutPane().setButtonEventHandler(e -> showKeyboardShortcuts(e));

		alarmController.initSidebar(mainPanelController.getAlarmsSlidingPanel());
		// The unacknowledged-alarms badge shows when its count is above zero and the alarm sidebar
		// is hidden or on its manage tab. It is recomputed whenever any of the three observables
		// changes.
		mainPanelController.getUnacknowledgedTriggeredAlarmsTag().visibleProperty()
				.bind(Bindings.createBooleanBinding(() -> alarmController.getUnacknowledgedTriggeredAlarms() > 0
										&& (!mainPanelController.getAlarmsSlidingPanel().isVisible()
										|| mainPanelController.getAlarmsSlidingPanel().isManageSelected()),
						alarmController.unacknowledgedTriggeredAlarmsProperty(),
						mainPanelController.getAlarmsSlidingPanel().visibleProperty(),
						mainPanelController.getAlarmsSlidingPanel().manageSelectedProperty()
				)
		);
		// Badge text is the count, or empty when there are none.
		mainPanelController.getUnacknowledgedTriggeredAlarmsTag().textProperty()
				.bind(Bindings.createStringBinding(() -> {
							String text = "";
							if (alarmController.getUnacknowledgedTriggeredAlarms() > 0) {
								text = String.valueOf(alarmController.getUnacknowledgedTriggeredAlarms());
							}
							return text;
						},
						alarmController.unacknowledgedTriggeredAlarmsProperty()));

		mainPanel = (BorderPane) mainPanelLoader.getRoot();
		// The menu bar is created last, after the main panel is loaded.
		mainPanel.setTop(createMenuBar());
	}

	/**
	 * Login success callback that turns the login window into the main window. The order matters:
	 * sources and hub first, then listeners and the alarm system, then components, bindings and
	 * handlers, then the scene. After that the hub starts, the initial data is shown and the first
	 * sync runs.
	 */
	public void proceedLogin() {
		application.getStage().hide();
		application.getStage().setResizable(true);
		application.getStage().setMinWidth(700);
		application.getStage().setMinHeight(500);
		try {
			// Measurement source factories are discovered as services. A failure here ends startup
			// with an unchecked exception.
			Set<MeasurementSourceFactory> sourceFactories = RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class);
			measurementHub = new MeasurementHub(roastingManager, appModel, sourceFactories, this, this);
		} catch (IOException e) {
			throw new RuntimeException("Error setting up measurement sources", e);
		}

		// From here on, settings changes reach this controller and the hub, and data and roasting
		// events reach this controller.
		appModel.addSettingsListener(this);
		appModel.addSettingsListener(measurementHub);
		appModel.addCsarDataListener(this);
		roastingManager.addRoastingListener(this);

		alarmController.initializeAlarmSystem(appModel.getPreferences(), syncService, connection);

		this.initComponents();

		mainPanelController.getProductionPanel().setVisible(false);

		mainPanelController.getProductionList().setCellFactory(view -> createProductionListCell(view));

		mainPanelController.getProductionPanel().lastSyncedProperty().bind(state.lastSyncedProperty());
		mainPanelController.getProductionPanel().getBulkPrintButton().setOnAction(e -> this.onPrintSelectedRoasts(e));

		mainPanelController.getPreparationPanel().getUserPanel().workerProperty().addListener(this::onRoastingPersonChanged);
		// Selecting a schedule loads it into the preparation panel. Changes are ignored during a
		// roast or while the list is disabled. Deselecting the current schedule resets it.
		// Selecting a Roast item changes nothing here.
		mainPanelController.getProductionList().getSelectionModel().selectedItemProperty().addListener((o, p, c) -> {
			if (state.getRoastInProgress()) {
				return;
			}
			if (mainPanelController.getProductionList().isDisabled()) {
				return;
			}
			if (c == null && p == appModel.getCurrentScheduled()) {
				resetSchedule();
				return;
			}
			if (!(c instanceof Scheduled selectedSchedule)) {
				return;
			}
			log.info("Selected scheduled id " + selectedSchedule.getId());
			selectSchedule(selectedSchedule);
		});

		mainPanelController.getTasksPanel().getListView().setOnEditCommit(this::onTasksEdited);

		appModel.addSettingsListener(mainPanelController);

		// The air control uses drum pressure when that channel is active, otherwise airflow. Each
		// active control is bound to the first writable source whose factory reports a unit for
		// the measurement and whose class matches the channel's configured factory.
		String airMeasurement = appModel.isChannelActive("drumPressureControl") ? "drumPressureControl" : "airflowControl";
		for (String controlMeasurement : new String[] {"gasControl", airMeasurement, "drumSpeedControl"}) {
			if (appModel.isChannelActive(controlMeasurement)) {
				ControlSlider control;
				switch (controlMeasurement) {
					case "airflowControl":
					case "drumPressureControl":
						control = mainPanelController.getAirflowControl();
						break;
					case "drumSpeedControl":
						control = mainPanelController.getSpeedControl();
						break;
					default:
						control = mainPanelController.getGasControl();
				}
				measurementHub.getMeasurementSources().stream()
						.filter(source -> source instanceof MeasurementReaderWriter && source.getFactory().getUnit(controlMeasurement) != null && appModel.getChannel(controlMeasurement).getSourceFactory().equals(source.getFactory().getClass()))
						.findFirst()
						.ifPresent(source -> {
							appModel.addSettingsListener(control);
							control.setSource((MeasurementReaderWriter) source, controlMeasurement, source.getFactory().getUnit(controlMeasurement));
						});
			}
		}

		mainPanelController.getSwitchProfileButton().setOnAction(e -> this.onProfileButtonAction(e));

		// The replay switch shows only while a replay has started and a roast runs, and it is
		// bound both ways to the replaying flag.
		mainPanelController.getReplaySwitch().visibleProperty().bind(state.replayStartedProperty().and(state.roastInProgressProperty()));
		mainPanelController.getReplaySwitch().onProperty().bindBidirectional(state.replayingProperty());
		// Replay is available when replay is enabled, the gas control is configured, the selected
		// profile's reference holds a "gasControl" curve and control is active. The last term is
		// recomputed only when the selected profile changes.
		state.replayAvailableProperty().bind(state.replayEnabledProperty().and(mainPanelController.getGasControl().configuredProperty()).and(Bindings.createBooleanBinding(() -> {
			Profile profile = mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().get();
			return profile != null && appModel.getData().getReferences().get(profile.getId()) != null && appModel.getData().getReferences().get(profile.getId()).getCurves().containsKey("gasControl") && appModel.isControlActive();
		}, mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty())));

		// Window title: the version system property (default "0.0"), " - Demo" in demo mode, and
		// the instance property when set.
		String title = System.getProperty("org.pelviria.roastingintelligence.version");
		title = (title == null ? "0.0" : title.trim()) + (appModel.isDemoMode() ? " - Demo" : "");
		String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
		if (instance != null) {
			title += " - " + instance;
		}

		application.getStage().hide();

		Scene scene = application.switchScene(title, mainPanel);
		application.getStage().show();

		// Restores the main frame geometry saved on the previous shutdown.
		componentManager.restore(application.getStage(), "RoastingIntelligenceFrame");

		scene.addEventFilter(TouchEvent.ANY, new TouchScreenDetector(scene));

		// Press and release handlers keep shiftDown and the connected-override flag current; the
		// filter handles the shortcuts.
		scene.setOnKeyPressed(this::onOverrideKeyPressed);
		scene.setOnKeyReleased(this::onOverrideKeyReleased);
		setupKeyboardShortcuts(scene);

		selectedLotIds = preferences.getArray(PREF_SELECTED_LOTS, Long[].class);
		if (selectedLotIds == null) {
			selectedLotIds = new Long[0];
		}

		mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().addListener(this::onProfileChanged);

		SupportSidebar supportSlidingPanel = mainPanelController.getSupportSlidingPanel();
		supportSlidingPanel.getSubmitButton().setOnAction(e -> this.onSupportTicketSubmitted(supportSlidingPanel, e));

		mainPanelController.getSyncButton().setOnAction(e -> this.syncAll(e));

		mainPanelController.getPreferencesButton().setOnAction(e -> showPreferences(e));

		// Anchored at its bottom-left corner, so the profile popup opens upward from the point
		// given in showProfilePopup. It hides on focus loss or Escape, and the Escape filter also
		// consumes the key.
		profilePopup = new Popup();
		profilePopup.getScene().getRoot().getStylesheets().add(STYLE_SHEET);
		profilePopup.setAnchorLocation(PopupWindow.AnchorLocation.WINDOW_BOTTOM_LEFT);
		profilePopup.setAutoHide(true);
		profilePopup.setConsumeAutoHidingEvents(true);
		profilePopup.setHideOnEscape(true);
		profilePopup.addEventFilter(KeyEvent.KEY_PRESSED, e -> this.onPopupKeyPressed(e));

		// Show the start panel before the hub starts, so first readings meet the setup state. The
		// explicit dataReceived fills the lists from data already loaded.
		switchToStartPanel();
		measurementHub.start();
		appModel.updateAutoStartMode();
		appModel.fireSettingsChanged();
		syncService.addMessageListener(this);
		appModel.activate();
		this.dataReceived(appModel.getData());

		// With stored credentials the first sync starts at once: machines, pending uploads, a
		// non-blocking data sync and the task list.
		if (appModel.areCredentialsSet()) {
			try {
				syncService.loadMachines();
				syncService.uploadRoasts();
				syncService.syncDataNonBlocking();
				syncTasks();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		syncService.execute(new VersionChecker(this, appModel.getVersion()));

		// check if there were issues on setup that need to be announced
		// at this point the GUI is ready
		startTimeline();

		// Whenever roast-in-progress changes, the status line and the profile switcher are
		// updated.
		state.roastInProgressProperty().addListener((o, p, c) -> this.onConnectedChanged(o, p, c));

		// Startup warnings are joined under one heading, separated by blank lines, in a
		// dismissible warning panel.
		if (!setupWarnings.isEmpty()) {
			Button closeButton = new Button();
			closeButton.setAlignment(Pos.TOP_LEFT);
			closeButton.setGraphic(Icon.CLOSE.load("icon--link"));
			closeButton.getStyleClass().add("button--transparent");
			MessageBox warningPanel = mainPanelController.showMessagePanel(Stream.concat(Stream.<String>of(Messages.m_("The following errors occurred on application startup:")), setupWarnings.stream()).collect(Collectors.joining("\n\n")).toString(), "info-message--warning", closeButton);
			warningPanel.setGraphic(Icon.WARNING.load("icon--warning"));

			closeButton.setOnAction(e -> this.onWarningDismissed(warningPanel, e));
		}

		// The replaying flag pauses or resumes every active replayer.
		state.replayingProperty().addListener((o, p, c) -> this.onReplayersPausedChanged(o, p, c));

		// The auto-start icon shows when an auto-start source factory is set and no roast runs.
		// Managed follows visible, so the hidden icon takes no space.
		mainPanelController.getAutoStartReadyIcon().visibleProperty().bind(mainPanelController.autoStartSourceFactoryProperty().isNotNull().and(state.roastInProgressProperty().not()));
		mainPanelController.getAutoStartReadyIcon().managedProperty().bind(mainPanelController.getAutoStartReadyIcon().visibleProperty());

		application.getStage().show();
		// Later shows of the stage move focus to the preparation panel.
		application.getStage().setOnShown(e -> this.focusPreparationPanel(e));

		// The "What's new" check waits until the queued UI work has run.
		Platform.runLater(JavaFxController.this::installWhatsNewHandler);
	}


	/**
	 * Returns the UI to the setup phase after login, finish or abort. It detaches the roast model,
	 * clears roastingModel so a new roast can start, resets the layout and prediction bindings,
	 * rebinds the start buttons and reloads profiles and lots. Must run on the FX thread.
	 */
	private void switchToStartPanel() {
		assert Platform.isFxApplicationThread();

		measurementHub.removeModel(roastingModel);
		if (commentPopOver != null) {
			commentPopOver.hide();
			commentPopOver = null;
		}

		if (roastingModel != null) {
			roastingModel.removeCommentListener(mainPanelController.getCommentsSlidingPanel());
		}

		// Listeners are removed before the reference is dropped, since they are looked up on the
		// model itself.
		roastingModel = null;

		state.setPhase(Phase.SETUP);
	
		mainPanelController.getCenterPanel().setLeft(null);
		mainPanelController.getCenterPanel().setCenter(mainPanelController.getStartPanel());
		mainPanelController.getMessagePanel().setVisible(true);
		mainPanelController.getMessagePanel().setManaged(true);
		mainPanelController.getReferencePanel().setVisible(false);
		mainPanelController.getCommentsPanel().setVisible(false);

		// Unbinding stops the old prediction listeners from following the previous chart's
		// toggles.
		if (curvePredictionEnabledProperty != null) {
			curvePredictionEnabledProperty.unbind();
		}
		if (firstCrackPredictionEnabledProperty != null) {
			firstCrackPredictionEnabledProperty.unbind();
		}
		if (flickPredictionEnabledProperty != null) {
			flickPredictionEnabledProperty.unbind();
		}

		// The primary button switches between Replay and Start according to replayAvailable. The
		// secondary button offers Start, driven by the same property.
		bindButtonToBoolean(mainPanelController.getPrimaryButton(), state.replayAvailableProperty(), 
				Icon.REPLAY.load(), m_("Replay"), event -> onReplayRequested((ActionEvent)event), null,
				Icon.START.load(), m_("Start"), event -> onStartClicked((ActionEvent)event), new Tooltip(m_("Start"), CTRL_ENTER));

		// The plain style added for the Abort button in switchToProgressPanel is removed again.
		mainPanelController.getSecondaryButton().getStyleClass().remove("button--plain");
		bindButtonToBoolean(mainPanelController.getSecondaryButton(), state.replayAvailableProperty(), 
				Icon.START.load(), m_("Start"), event -> onStartTriggered((ActionEvent)event), new Tooltip(m_("Start"), CTRL_ENTER));
		mainPanelController.bindStartButtons(appModel);


		// In connected-override mode a primary click in SETUP fires the start action directly (see
		// onStartPanelMouseClick).
		mainPanelController.getPrimaryButton().setOnMouseClicked(event -> onStartPanelMouseClick((MouseEvent)event));
		
		mainPanelController.getSourceStatusPanel().setVisible(true);
		mainPanelController.getSourceStatusPanel().setManaged(true);
		mainPanelController.getTimerPanel().setVisible(false);
		mainPanelController.getSecondaryTimerLabel().setVisible(false);
		mainPanelController.getPercentageLabel().setVisible(false);
		mainPanelController.getCommentConfigurationButton().setOnAction(event -> onChartPreferencesRequested((ActionEvent)event));

		// Opens the production sidebar once the current event has been handled, if it is not
		// already visible.
		if (!mainPanelController.getProductionPanel().isVisible()) {
			Platform.runLater(() -> mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel()));
		}

		// While a between-batch model exists, its chart gets its own comment popover and the
		// comments sidebar follows that model.
		if (appModel.getBetweenBatchModel() != null) {

			CommentPopupHeader betweenBatchHeader = new CommentPopupHeader();
			CommentPopupContent betweenBatchCommentPopup = new CommentPopupContent(
					appModel.getPreferences(), appModel.getBetweenBatchModel(), betweenBatchHeader);

			PopOverHandler<CommentPopupContent> betweenBatchEventHandler =
					new PopOverHandler<>(betweenBatchHeader, betweenBatchCommentPopup,
							this::showBetweenBatchCommentPopup);

			this.mainPanelController.setBetweenBatchChartHandler(betweenBatchEventHandler);

			mainPanelController.getCommentsSlidingPanel().init(appModel.getBetweenBatchModel());
		}

		// The comments sidebar button appears only when the between-batch protocol is enabled, and
		// stays disabled without a between-batch model.
		mainPanelController.getCommentsSidebarButton().setVisible(appModel.getPreferences().isBetweenBatchProtocolEnabled());
		mainPanelController.getCommentsSidebarButton().setDisable(appModel.getBetweenBatchModel() == null);

		resetProfiles();

		mainPanelController.getPreparationPanel().resetLots(appModel, selectedLotIds);
		// Without a machine, or with a machine that has no channels, an error panel offers the
		// machine preferences.
		if (appModel.getSelectedMachine() == null
				|| appModel.getSelectedMachine().getChannels() == null
				|| appModel.getSelectedMachine().getChannels().length == 0) {
			mainPanelController.showMachineErrorPanel(event -> showMachinePreferences((ActionEvent) event));
		}
	}

	/**
	 * Shows "What's new" automatically when the user has never seen it (-1) or newer pages exist.
	 * The dialog opens 777 ms later, and only if no other window is showing, the app is still in
	 * SETUP and registration succeeds.
	 */
	private void installWhatsNewHandler() {
		int lastSeenPageIdentifier = preferences.getPreferences().getInt(PREF_WHATS_NEW_IDENTIFIER, -1);

		WhatsNewDialog whatsNewDialog = WhatsNewDialog.builder(() -> preferences.getPreferences().getInt(PREF_WHATS_NEW_IDENTIFIER, -1),
				identifier -> preferences.getPreferences().putInt(PREF_WHATS_NEW_IDENTIFIER, identifier))
				.withTitle("Roasting Intelligence 5.0: What\u2019s new?")
				.centered(true)
				.build()
				.lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");

		if (lastSeenPageIdentifier == -1 || lastSeenPageIdentifier < whatsNewDialog.lastPageIdentifier()) {
			Scene scene = application.getStage().getScene();
			PlatfromScheduler.schedule(() -> {
				WindowManager windowManager = WindowManager.get();
				if (windowManager.showingWindows().isEmpty() &&
						state.getPhase() == Phase.SETUP &&
						windowManager.register(whatsNewDialog, WHATS_NEW_WINDOW_ID)) {
					whatsNewDialog.showAt(scene);
				}
			}, 777, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Flick prediction needs both prediction preferences and a roast with "beanTemperature" and
	 * "gas" curves. It reads roastingModel, so it is valid only after startRoasting.
	 */
	private boolean isFlickPredictionPossible() {
		return appModel.getPreferences().isFirstCrackPredictionEnabled() &&
				appModel.getPreferences().isFlickPredictionEnabled() &&
				roastingModel.getCurves().containsKey("beanTemperature") &&
				roastingModel.getCurves().containsKey("gas");
	}

	/**
	 * Builds the roast chart and switches the main area and buttons to the running-roast layout.
	 * Called from startRoasting after the model exists, on the FX thread.
	 */
	private void switchToProgressPanel() {
		assert Platform.isFxApplicationThread();

		roastChartWrapper = createChartWrapper();

		CommentPopupHeader commentPopupHeader = new CommentPopupHeader();
		CommentPopupContent commentPopupContent = new CommentPopupContent(
				roastingModel.getPreferences(), roastingModel, commentPopupHeader);
		if (roastingModel.getPreferences().isCommentingByTemp()) {
			commentPopupContent.initTempInput(roastingModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
		}
		// The popup reads its default values from the running roast.
		commentPopupContent.setCommentValueProvider(new RoastingModelValueProvider(roastingModel));

		commentPopOver = new PopOverHandler<>(commentPopupHeader, commentPopupContent, this::showCommentPopup);
		// The chart viewer holds the popover only through weak handlers. The commentPopOver field
		// keeps it alive until switchToStartPanel drops it.
		roastChartWrapper.getChartViewer().addEventHandler(MouseEvent.MOUSE_PRESSED, new WeakEventHandler<>(commentPopOver));
		roastChartWrapper.getChartViewer().addEventHandler(MouseEvent.MOUSE_RELEASED, new WeakEventHandler<>(commentPopOver));

		// Prediction toggles start in the state given by the preferences.
		PredictionPanel predictionPanel = roastChartWrapper.getPredictionPanel();
		predictionPanel.beanPredictionOnProperty().set(appModel.getPreferences().isCurvePredictionEnabled());
		predictionPanel.firstCrackPredictionOnProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled());
		predictionPanel.flickPredictionOnProperty().set(
				appModel.getPreferences().isFirstCrackPredictionEnabled() &&
						appModel.getPreferences().isFlickPredictionEnabled()
		);

		// Add all visible curves and setup prediction model
		for (Channel channel : appModel.getVisibleChannels(Visibility.CHART)) {
			// Each chart-visible channel gets its curve. Channels with rate of rise enabled also
			// get their RoR curve on the secondary axis, in a brighter shade of the same colour.
			CurveModel curveModel = roastingModel.getCurveModel(channel);
			roastChartWrapper.getChart().putPrimaryCurveModel(
					curveModel, channel.getColor());

			CurveModel riseRateModel = null;
			if (channel.isRorEnabled()) {
				riseRateModel = roastingModel.getRorModel(channel);
				roastChartWrapper.getChart().putSecondaryCurveModel(riseRateModel, channel.getColor().brighter());
			}

			// Curve prediction
			if (appModel.getPreferences().isCurvePredictionEnabled() && 
					appModel.getPreferences().getCurvePredictionRequestInterval() > 0 && 
					curveModel.getName().equals("beanTemperature")) {
				// Bean temperature prediction runs only with a positive request interval. The
				// interval is in seconds and converted to ms, so 5 becomes 5000.
				roastChartWrapper.getChart().setPredictionColor(channel.getColor());

				StandardCurveModel predictionModel = new StandardCurveModel(
						"beanTemperaturePrediction", curveModel.getUnit());

				CurvePredictionListener predictionListener = new CurvePredictionListener(
						roastingManager, roastingModel, predictionModel);
				predictionListener.setRequestInterval(appModel.getPreferences().getCurvePredictionRequestInterval() * 1000L);
				// The listener's enabled flag follows the panel's toggle. The change listener
				// below also attaches or detaches it from the curve.
				predictionListener.getEnabledProperty().bind(predictionPanel.beanPredictionOnProperty());

				curveModel.addListener(predictionListener);

				// make sure that we only show predicted values
				roastChartWrapper.getChart().putPrimaryCurveModel(new SkipCurveModel(predictionModel), channel.getColor());

				// react when curve prediction is switched on or off
				predictionListener.getEnabledProperty().addListener((observable, oldValue, newValue) ->
						onPredictionOnChanged(curveModel, predictionListener, observable, oldValue, newValue));
				// Kept so switchToStartPanel can unbind it later.
				curvePredictionEnabledProperty = predictionListener.getEnabledProperty();

				// Rate of rise prediction
				if (channel.isRorEnabled()) {
					// Predicted rate of rise: actual and predicted curves are combined, turned
					// into rate of rise with the configured smoothing, scaled by the RoR setting
					// and averaged over 4 values. Only the tail from the first predicted time on
					// is drawn, and nothing when there are no predictions yet.
					CombinedCurveModel combinedModel = new CombinedCurveModel(curveModel, predictionModel);

					CurveModel riseRatePredictionModel = new RorCurveModel(
							combinedModel, appModel.getPreferences().getRorSmoothing());

					riseRatePredictionModel = new ScalingCurveModel(riseRatePredictionModel, appModel.getPreferences().getRor());
					riseRatePredictionModel = new MovingAverageCurveModel(riseRatePredictionModel, 4);

					TailCurveModel tailCurveModel = new TailCurveModel(riseRatePredictionModel,
							() -> predictionModel.getValues().isEmpty() ? null : predictionModel.getValues().firstKey());

					roastChartWrapper.getChart().putSecondaryCurveModel(new SkipCurveModel(tailCurveModel), channel.getColor().brighter());
				}
			}

			// First crack prediction
			if (appModel.getPreferences().isFirstCrackPredictionEnabled() && 
					curveModel.getName().equals("beanTemperature")) {
				// First-crack prediction listens to a linearly interpolated copy of the bean
				// temperature curve.
				LinearInterpolationCurveModel filledCurve = new LinearInterpolationCurveModel(curveModel);
				FirstCrackPredictionListener firstCrackPredictionListener = new FirstCrackPredictionListener(
						roastingManager, roastingModel, roastChartWrapper.getChart(), filledCurve);

				filledCurve.addListener(firstCrackPredictionListener);
				firstCrackPredictionListener.getSmartPredictionsEnabledProperty().bind(predictionPanel.firstCrackPredictionOnProperty());
				firstCrackPredictionEnabledProperty = firstCrackPredictionListener.getSmartPredictionsEnabledProperty();

				// Flick prediction
				if (isFlickPredictionPossible()) {
					// Flick prediction builds on the first-crack listener. If its constructor
					// rejects the setup, the error is logged and the roast goes on without flick
					// prediction.
					try {
						FlickPredictionListener flickPredictionListener =
								new FlickPredictionListener(roastingManager, roastingModel,
										firstCrackPredictionListener, roastChartWrapper.getFlickPredictionPanel());

						filledCurve.addListener(flickPredictionListener);
						flickPredictionListener.getSmartPredictionsEnabledProperty().bind(predictionPanel.flickPredictionOnProperty());
						flickPredictionEnabledProperty = flickPredictionListener.getSmartPredictionsEnabledProperty();
					} catch (IllegalArgumentException e) {
						log.error("Error enabling flick prediction", e);
					}
				}
			}
		}

		// Axes are set from the preferences before the crosshairs are placed.
		updateRoastChart();
		roastChartWrapper.updateCrosshairs();

		if (AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode())) {
			// Negative start time leaves room before the detected start
			roastChartWrapper.getChart().setTimeRange(-60L, appModel.getPreferences().getTime());
			// In auto-detection mode a marker shows that the start is still being detected.
			roastChartWrapper.getChart().setDetectingMarker();
		}

		// The reference of the selected profile is drawn behind the live curves.
		if (roastingModel.getCurrentReference() != null) {
			setRoastingReference(roastingModel, roastingModel.getCurrentReference());
		}

		mainPanelController.getCenterPanel().setCenter(roastChartWrapper);
		mainPanelController.getMessagePanel().setVisible(false);
		mainPanelController.getCommentsPanel().setVisible(true);

		predictionPanel.beanPredictionVisibleProperty().set(appModel.getPreferences().isCurvePredictionEnabled());
		predictionPanel.firstCrackPredictionVisibleProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled());
		predictionPanel.flickPredictionVisibleProperty().set(
				appModel.getPreferences().isFirstCrackPredictionEnabled() &&
						appModel.getPreferences().isFlickPredictionEnabled()
		);

		// disable predictions when roasting is stopped
		predictionPanel.beanPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(Phase.STOPPED));
		// Prediction toggles are disabled once the roast is stopped.
		predictionPanel.firstCrackPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(Phase.STOPPED));
		predictionPanel.flickPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(Phase.STOPPED));

		// The start panel bound these button properties. A bound property cannot be set directly,
		// so every binding is released first.
		mainPanelController.getPrimaryButton().disableProperty().unbind();
		mainPanelController.getPrimaryButton().graphicProperty().unbind();
		mainPanelController.getPrimaryButton().textProperty().unbind();
		mainPanelController.getPrimaryButton().tooltipProperty().unbind();
		mainPanelController.getPrimaryButton().onActionProperty().unbind();

		mainPanelController.getPrimaryButton().setDisable(false);
		// During auto-detection the primary button forces the start; roastingForced later turns it
		// into Stop.
		if (AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode())) {
			mainPanelController.getPrimaryButton().setGraphic(Icon.FORCE_START.load());
			mainPanelController.getPrimaryButton().setText(m_("Force start"));
			mainPanelController.getPrimaryButton().setOnAction(event -> onForceStartRequested((ActionEvent) event));
			mainPanelController.getPrimaryButton().setTooltip(new Tooltip(m_("Force start"), CTRL_ENTER));
		} else {
			mainPanelController.getPrimaryButton().setGraphic(Icon.STOP.load());
			mainPanelController.getPrimaryButton().setText(m_("Stop"));
			mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
			mainPanelController.getPrimaryButton().setTooltip(new Tooltip(m_("Stop"), SHIFT_ENTER));
		}
		// Removes the start panel's override click handler.
		mainPanelController.getPrimaryButton().setOnMouseClicked(null);

		mainPanelController.getSecondaryButton().disableProperty().unbind();
		mainPanelController.getSecondaryButton().visibleProperty().unbind();
		mainPanelController.getSecondaryButton().graphicProperty().unbind();
		mainPanelController.getSecondaryButton().textProperty().unbind();
		mainPanelController.getSecondaryButton().tooltipProperty().unbind();
		mainPanelController.getSecondaryButton().onActionProperty().unbind();

		mainPanelController.getSecondaryButton().setGraphic(Icon.CLOSE.load());
		mainPanelController.getSecondaryButton().setText(m_("Abort"));
		mainPanelController.getSecondaryButton().setTooltip(new Tooltip(m_("Abort"), CTRL_ESC));
		mainPanelController.getSecondaryButton().getStyleClass().add("button--plain");
		mainPanelController.getSecondaryButton().setOnAction(event -> onAbortRequested((ActionEvent) event));
		mainPanelController.getSecondaryButton().setDisable(false);
		mainPanelController.getSecondaryButton().setVisible(true);

		mainPanelController.getSourceStatusPanel().setVisible(false);
		mainPanelController.getSourceStatusPanel().setManaged(false);

		mainPanelController.getTimerPanel().setVisible(true);
		mainPanelController.getTimerLabel().setVisible(true);
		mainPanelController.getSecondaryTimerLabel().setText(m_("n/a"));
		mainPanelController.getSecondaryTimerLabel().setTime(null);
		mainPanelController.getPercentageLabel().setText(m_("Dev. time ratio"));
		mainPanelController.getPercentageLabel().setPercentage(0.0);

		mainPanelController.initCommentsPanel(appModel.getHints());
		mainPanelController.hideBetweenBatchTimer();

		// Closes the production sidebar if it is open.
		if (mainPanelController.getSlidingPanel().isVisible()) {
			mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel());
		}

		// The between-batch toast is hidden and its comments listener removed, since the sidebar
		// now follows the roast model.
		if (appModel.getBetweenBatchModel() != null) {
			ToastNotification.hide(BETWEEN_BATCH_TOAST_TAG);
			appModel.getBetweenBatchModel().removeCommentListener(
					mainPanelController.getCommentsSlidingPanel());
		}

		mainPanelController.getCommentsSidebarButton().setVisible(true);
		mainPanelController.getCommentsSidebarButton().setDisable(false);

		mainPanelController.getCommentsSlidingPanel().init(roastingModel);
	}

	/**
	 * Handles the window's close request. The request is always consumed, so the window never
	 * closes by itself; the app ends only through startShutdown. The flag makes a second close
	 * request, arriving while confirmClose's dialogs are open, do nothing.
	 */
	private class AppShutdownEventHandler implements EventHandler<WindowEvent> {

		private final AtomicBoolean quitting = new AtomicBoolean();

		@Override
		public void handle(WindowEvent e) {
			if (quitting.compareAndSet(false, true)) {
				try {
					doClose();
				} finally {
					quitting.set(false);
				}
			}
			e.consume();
		}
	}

	/**
	 * Prefills the comment popup with the current roast duration (negative values shown as 0) and
	 * the temperature at that time. The temperature field is visible only with commenting by
	 * temperature and a known temperature. Opening it also records the COMMENTS hint and refreshes
	 * the comments panel.
	 */
	private void showCommentPopup(PopOverHandler<CommentPopupContent> popup, Point2D location) {
		long time = roastingModel.getDuration();
		Measure temp = roastingModel.getTempAtTime(time);
		CommentPopupContent commentPopupContent = popup.getContentNode();
		commentPopupContent.getTimeInput().setValue(time > 0 ? time : 0L);
		commentPopupContent.getTempInput().setValue(temp != null ? Double.valueOf(temp.getAmount()) : null);
		commentPopupContent.getTempInput().setVisible(appModel.getPreferences().isCommentingByTemp() && temp != null);
		commentPopupContent.updateEventButtons(appModel.getPreferences().getEnabledEventsPopup());
		commentPopupContent.toFront();
		popup.show(roastChartWrapper.getChartViewer(), location);
		appModel.getHints().add(AppModel.Hint.COMMENTS);
		mainPanelController.initCommentsPanel(appModel.getHints());
	}

	/**
	 * Between batches only the gas and airflow event buttons can appear, and only those enabled
	 * for the popup: with "firstCrack" and "gas" enabled, just gas is offered.
	 */
	private void showBetweenBatchCommentPopup(PopOverHandler<CommentPopupContent> popup, Point2D position) {
		long time = appModel.getBetweenBatchModel().getDuration();
		List<String> events = new ArrayList<String>(Arrays.asList("gas", "airflow"));
		events.retainAll(Arrays.asList(appModel.getPreferences().getEnabledEventsPopup()));
		CommentPopupContent commentPopupContent = popup.getContentNode();
		commentPopupContent.getTimeInput().setValue(time > 0 ? time : 0L);
		commentPopupContent.updateEventButtons(events.toArray(new String[0]));
		commentPopupContent.toFront();
		popup.show(mainPanelController.getBetweenBatchPanel(), position);
	}

	/**
	 * Toggles a list of all profiles above the switch button, with the roast's current profile
	 * preselected. Rows are 24 px high, plus 2, capped at 362: 5 profiles give 122, 20 give 362.
	 * The selection listener is added after preselection, so opening does not switch profiles. The
	 * list scrolls to the selection only when its scrollbar is visible.
	 */
	private void showProfilePopup(Node node) {
		if (profilePopup.isShowing()) {
			profilePopup.hide();
			return;
		}
		ListView<Profile> profileView = new ListView<Profile>() {

			@Override
			protected Skin<?> createDefaultSkin() {
				return new AccessibleListViewSkin<Profile>(this);
			}
		};
		profileView.setFixedCellSize(24);
		profileView.setPrefWidth(300);
		profileView.setPrefHeight(Math.min(362, 24 * roastingModel.getData().getProfiles().size() + 2));
		for (Profile profile : roastingModel.getData().getProfiles().values()) {
			profileView.getItems().add(profile);
			if (profile.getId().equals(roastingModel.getRoast().getProfile())) {
				profileView.getSelectionModel().select(profile);
			}
		}
		profileView.getSelectionModel().selectedItemProperty().addListener(this::onProfileSelected);
		profilePopup.getContent().setAll(profileView);
		profilePopup.sizeToScene();
		Point2D offset = node.localToScreen(0, -2);
		profilePopup.show(node, offset.getX(), offset.getY());
		profileView.requestFocus();
		int selectedIndex = profileView.getSelectionModel().getSelectedIndex();
		if (selectedIndex >= 0 && ((AccessibleListViewSkin<?>) profileView.getSkin()).accessVbar().isVisible()) {
			profileView.scrollTo(selectedIndex);
		}
	}

	/**
	 * Removes the overlay of the current reference, assigns the profile to the roast and draws the
	 * new profile's reference if it has one. The status line and alarm service are then refreshed.
	 */
	private synchronized void switchProfile(Profile profile) {
		log.info("Switching profile to " + profile);
		Roast currentReference = roastingModel.getCurrentReference();
		if (currentReference != null) {
			removeReference(currentReference);
		}
		roastingModel.getRoast().setProfile(profile.getId());
		Roast newReference = roastingModel.getData().getReferences().get(profile.getId());
		if (newReference != null) {
			setRoastingReference(roastingModel, newReference);
		}
		updateStatus(profile);
		alarmController.getAlarmService().refresh();
	}

	/**
	 * The profile switcher and the lot text are shown only during a roast. Otherwise the status
	 * line stays empty.
	 */
	private synchronized void updateStatus(Profile profile) {
		assert Platform.isFxApplicationThread();
		mainPanelController.getStatusLabel().getChildren().clear();
		mainPanelController.getSwitchProfilePanel().setVisible(state.getRoastInProgress());
		if (state.getRoastInProgress()) {
			mainPanelController.getProfileLabel().setText(profile != null ? profile.getName() : m_("No profile"));
			Text lotText = new Text(formatSourceLotsInfo(roastingModel.getData(), roastingModel.getRoast()));
			mainPanelController.getStatusLabel().getChildren().add(lotText);
		}
	}

	/**
	 * Turns the stopped roast into the editable finish form. Save stays disabled until start and
	 * end times and both weights are entered. The form starts at 0 to the full duration with the
	 * roast's weights and empty roast values. With the between-batch protocol, the timer shows the
	 * time elapsed since the between-batch start, and moving the end time shifts that model's
	 * offset.
	 */
	private void switchToFinishPanel() {
		assert Platform.isFxApplicationThread();
		state.setRoastConsistent(false);
		roastChartWrapper.getChart().setEndMarker(roastingModel.getDuration());
		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			mainPanelController.showBetweenBatchTimer(
					currentTimeMillis() - appModel.getBetweenBatchModel().getStartDate().getTime());
			finishPanel.endTimeProperty().addListener(this::onBetweenBatchOffsetChanged);
		} else {
			mainPanelController.hideBetweenBatchTimer();
		}
		mainPanelController.getPrimaryButton().setGraphic(Icon.UPLOAD.load());
		mainPanelController.getPrimaryButton().setText(m_("Save"));
		mainPanelController.getPrimaryButton().setOnAction(event -> onFinishRequested(event));
		mainPanelController.getPrimaryButton().disableProperty()
			.bind(finishPanel.startTimeProperty().isNull().or(finishPanel.endTimeProperty().isNull())
					.or(finishPanel.startWeightProperty().isNull())
					.or(finishPanel.endWeightProperty().isNull()));
		mainPanelController.getPrimaryButton()
				.setTooltip(new Tooltip(m_("Save"), KeyboardShortcut.SHIFT_CTRL_ENTER));
		finishPanel.setStartTime(0L);
		finishPanel.setEndTime(roastingModel.getDuration());
		finishPanel.setUnit(roastingModel.getRoast().getStartWeight().getUnit());
		finishPanel.setStartWeight(roastingModel.getRoast().getStartWeight().getAmount());
		finishPanel.setEndWeight(roastingModel.getRoast().getEndWeight().getAmount());
		finishPanel.setRoastValue1(null);
		finishPanel.setRoastValue1Unit(appModel.getPreferences().getRoastValueUnit());
		finishPanel.setRoastValue2(null);
		finishPanel.setRoastValue2Unit(appModel.getPreferences().getRoastValue2Unit());
		finishPanel.setNotes(null);
		// Moving the end time also limits how far the chart's roasting data reaches.
		finishPanel.endTimeProperty().addListener((observable, oldTime, newTime) -> roastChartWrapper
				.getChart().getRoastingData().setMaxTime(newTime));
		mainPanelController.getCenterPanel().setLeft(finishPanel);
		// After 500 ms the open or closed state of the visible titled panes is restored from the
		// post-roast keys.
		PlatfromScheduler.schedule(() -> {
			// restore the saved state of the visible titled panes
			TitledPane referencePanel = mainPanelController.getReferencePanel();
			if (referencePanel.isVisible()) {
				componentManager.restore(referencePanel, "PostRoastReferenceTitledPane");
			}
			TitledPane commentsPanel = mainPanelController.getCommentsPanel();
			if (commentsPanel.isVisible()) {
				componentManager.restore(commentsPanel, "PostRoastCommentsTitledPane");
			}
		}, 500, TimeUnit.MILLISECONDS);
	}

	/**
	 * Repopulates the profile search and reselects the stored profile id. An unknown id selects
	 * nothing.
	 */
	private void resetProfiles() {
		Long selectedProfileId = appModel.getSelectedProfileId();
		mainPanelController.getPreparationPanel().getProfileSearch().reset(appModel.getData().getProfiles().values());
		mainPanelController.getPreparationPanel().getProfileSelect().getSelectionModel()
				.select(appModel.getData().getProfiles().get(selectedProfileId));
	}

	/**
	 * Stores the schedule in both the model and the UI state; the production list's selected-label
	 * binding follows the latter.
	 */
	private void selectSchedule(Scheduled scheduled) {
		appModel.setCurrentScheduledId(scheduled.getId());
		state.setScheduled(scheduled.getId());
		mainPanelController.getPreparationPanel().setSelectedScheduled(scheduled, appModel);
	}

	private void resetSchedule() {
		appModel.setCurrentScheduledId(null);
		state.setScheduled(null);
	}

	/**
	 * Asks for confirmation only while the between-batch log is running. A stopped log is reset
	 * directly. The result listener fires when the dialog closes, and only OK resets.
	 */
	private void resetBetweenBatchLog(ActionEvent ae) {
		if (!state.isBetweenBatchStopped()) {
			Alert alert = createAlert(AlertType.WARNING, m_("Reset between batch timer"),
					m_("Are you sure you want to continue?\n\nThe timer will start again from 00:00 and the between batch data recorded so far will be lost."),
					"button--warning", ButtonType.CANCEL, ButtonType.OK);
			alert.getDialogPane().setMaxWidth(400);
			((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(m_("Reset timer"));
			alert.resultProperty()
					.addListener((InvalidationListener) e -> {
						if (ButtonType.OK.equals(alert.getResult())) {
							resetBetweenBatchLog();
						}
					});
			applyButtonStyles(alert, "button--warning");
			center(application.getStage(), alert).showAndWait();
		} else {
			resetBetweenBatchLog();
		}
	}

	/**
	 * Restarts recording from zero. It clears the stopped state, hides the limit toast and, when
	 * alarms are enabled, attaches the alarm service to the between-batch model again.
	 */
	private void resetBetweenBatchLog() {
		appModel.getBetweenBatchModel().reset();
		state.setBetweenBatchStopped(false);
		ToastNotification.hide(BETWEEN_BATCH_TOAST_TAG);
		if (appModel.getPreferences().isSoundAlarmOnEventsEnabled()) {
			// start alarm service for between batch protocol
			alarmController.getAlarmService().attach(appModel.getBetweenBatchModel(), AlarmTriggeringPhase.BETWEEN_BATCHES);
		}
	}

	private void stopBetweenBatchLog(ActionEvent ae) {
		stopBetweenBatchLog();
	}

	private void stopBetweenBatchLog() {
		state.setBetweenBatchStopped(true);
		appModel.getBetweenBatchModel().setStopped(true);
	}

	/**
	 * The toast appears only when the protocol is enabled, and its action restarts the log.
	 */
	private void stopBetweenBatchLogAndNotify() {
		stopBetweenBatchLog();
		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			ToastNotification.create()
					.tag(BETWEEN_BATCH_TOAST_TAG)
					.title(m_("Between batch time exceeded"))
					.text(m_("The recording limit of {0} minutes was exceeded and the between batch protocol is now stopped.",
							15L))
					.action(new ActionBuilder(
							m_("Restart between batch protocol"),
							e -> resetBetweenBatchLog()).build())
					.showWarning();
		}
	}

	/**
	 * Finds the writable source for a control measurement: the first reader-writer whose factory
	 * class is the channel's configured factory. It is returned only if the roast already has
	 * values for that measurement, so with no readings yet it gives null and replay shows a
	 * warning.
	 */
	private MeasurementReaderWriter findWritableSource(String measurementName) {
		for (MeasurementSource source : measurementHub.getMeasurementSources()) {
			if (!(source instanceof MeasurementReaderWriter)) continue;
			CurveModel curve = roastingModel.getCurves().get(measurementName);
			if (curve != null && !curve.getValues().isEmpty() && source.getFactory().getClass().equals(appModel.getChannel(measurementName).getSourceFactory())) {
				return (MeasurementReaderWriter) source;
			}
		}
		return null;
	}

	/**
	 * Schedules one write of the reference curve's value at time 0 to the control output after the
	 * delay. A negative delay, no reference for the selected profile, or no value at 0 means
	 * nothing is scheduled. The future joins controlFutures, so roastingStarted or suspendRoasting
	 * can cancel it.
	 */
	private void initWritableSource(String replayMeasurement, String controlMeasurement, MeasurementReaderWriter writableSource,
			long delayInSeconds) {
		if (delayInSeconds < 0) return;
		Roast replayRoast = roastingModel.getData().getReferences().get(appModel.getSelectedProfileId());
		if (replayRoast == null) return;
		@SuppressWarnings("rawtypes")
		Curve curve = replayRoast.getCurves().get(replayMeasurement);
		if (curve != null && curve.containsKey(0L)) {
			log.info(String.format("Scheduling %s reset to %s after %s seconds", controlMeasurement, curve.get(0L), delayInSeconds));
			controlFutures.add(this.roastingManager.getExecutor().schedule(
					new WriteCommand(writableSource, controlMeasurement, curve.get(0L)), delayInSeconds, TimeUnit.SECONDS));
		}
	}

	/**
	 * Reads the PLC version number and splits it into major and minor by hundreds: 312 becomes
	 * "3.12". Versions below NON_LEGACY_VERSION are logged and reported as an error. If reading
	 * fails, the version stays null and only the raw number is logged.
	 */
	private void checkGiesenVersion(GiesenPlcSource giesenSource) {
		int plcVersionNr = 0;
		Version version = null;
		try {
			plcVersionNr = giesenSource.getVersion();
			version = new Version(String.format("%d.%d", plcVersionNr / 100, plcVersionNr % 100));
		} catch (Exception ex) {
			log.error("Error checking Giesen PLC version", ex);
		}
		if (version != null && version.compareTo(NON_LEGACY_VERSION) < 0) {
			log.warn(MessageFormat.format("{0}: Version {1} (< {2}) not supported!",
					giesenSource.getClass().getSimpleName(), version, NON_LEGACY_VERSION));
			publishMessage(MessageType.ERROR, m_("{0}: Version {1} (< {2}) not supported!",
					m_(giesenSource.getFactory().getClass().getSimpleName()), version, NON_LEGACY_VERSION));
		} else if (version != null) {
			log.info(String.format("Connected to Giesen PLC version %s", version));
		} else {
			log.info(String.format("Connected to Giesen PLC %s", plcVersionNr));
		}
	}

	@Override
	public void statusChanged(final MeasurementSource source) {
		// Recomputes readiness of all sources on the FX thread. Ready PLC sources get the version
		// check on every status change. Connected means at least one source is ready. With three
		// sources and two ready, the text is the plural form plus " (2/3)".
		Platform.runLater(() -> {
			BoolMap<MeasurementSource> ready = new BoolMap<MeasurementSource>();
			for (MeasurementSource measurementSource : measurementHub.getMeasurementSources()) {
				if (measurementSource.isReady() && measurementSource instanceof GiesenPlcSource) {
					checkGiesenVersion((GiesenPlcSource) measurementSource);
				}
				ready.put(measurementSource, measurementSource.isReady());
			}
			boolean connected = ready.getOr();
			if (connected) {
				String connectedText = p_("Source connected", "Sources connected", ready.size());
				if (ready.size() > 1) {
					connectedText += String.format(" (%d/%d)", ready.getTrueCount(), ready.size());
				}
				mainPanelController.setConnected(connectedText);
			} else {
				mainPanelController.setDisconnected();
			}
		});
	}

	@Override
	public void start(List<String> setupWarnings) throws Throwable {
		this.setupWarnings = setupWarnings;

		log.info("Default font: " + Font.getDefault());
		int screenIndex = 0;
		for (Screen screen : Screen.getScreens()) log.info(String.format("Screen %d: %s", screenIndex++, screen));
		URI passwordForgottenUri = appModel.getUri().resolve("/registration/passwordforgotten");
		// Load login screen
		FXMLLoader fxmlLoader = loadPage("layout/LoginWindow.fxml");
		Parent root = fxmlLoader.getRoot();
		LoginWindowController loginController = fxmlLoader.getController();
		loginController.setUserName(appModel.getUserName());
		loginController.setPassword(appModel.getPassword());
		loginController.setRememberMe(appModel.getRememberPassword());
		loginController.setAppModel(appModel);
		loginController.setConnection(connection);
		loginController.setSuccessAction(this::proceedLogin);
		loginController.setPasswordForgottenAction(event -> openPasswordForgottenPage(passwordForgottenUri, event));
		application.getStage().setOnCloseRequest(new AppShutdownEventHandler());
		application.switchScene(m_("Login"), root);
		application.getStage().show();
		// The login window becomes non-resizable only after it has been shown.
		Platform.runLater(() -> application.getStage().setResizable(false));
		componentManager.restore(application.getStage(), "LoginWindow");
		if (this.appModel.areCredentialsSet()) {
			loginController.handleAutoLogin();
		}
	}



	@Override
	public boolean startRoasting() {
		assert (Platform.isFxApplicationThread());
		if (roastingModel != null) { throw new IllegalStateException(
		"Roasting model already set"); }

		// synchronize the clock
		NanoTime.sync();

		// wipe current measurements
		for (Channel channel : appModel.getActiveChannels()) {
			// The hub's live curves are emptied and listeners notified, so the roast begins with
			// blank curves.
			measurementHub.getCurveModel(channel).getRootModel().getValues().clear();
			measurementHub.getCurveModel(channel).getRootModel().fireCurveChanged();
		}

		if (appModel.getSelectedMachine() == null) {
			publishMessage(MessageListener.MessageType.CRITICAL,
			Messages.m_("Please select a machine first!"));
			return false;
		}

		// check if all components have been set
		Map<Lot, Measure> lotComponents = mainPanelController
		.getPreparationPanel().getLotComponents();
		// The lot map is empty when not every component has a lot.
		if (lotComponents.isEmpty()) {
			publishMessage(MessageListener.MessageType.CRITICAL,
			Messages.m_("You have to select a lot for every component!"));
			return false;
		}

		// check if at least one channel is active
		BoolMap<Channel> channelsActive = new BoolMap<>();
		// A channel counts only if it is visible in both the chart and the status area.
		for (Channel channel : appModel.getActiveChannels()) {
			channelsActive.put(channel, channel.isVisible(Channel.Visibility.CHART)
				&& channel.isVisible(Channel.Visibility.STATUS));
		}
		if (channelsActive.getTrueCount() == 0) {
			publishMessage(MessageListener.MessageType.CRITICAL,
			Messages.m_("Configure at least one channel to start roasting!\nOpen \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility."));
			return false;
		}

		// store selected lot IDs
		int i = 0;
		// Lot ids are stored in the map's iteration order for the next start panel.
		selectedLotIds = new Long[lotComponents.size()];
		for (Lot lot : lotComponents.keySet()) {
			selectedLotIds[i++] = lot.getId();
		}
		preferences.setArray(PREF_SELECTED_LOTS, selectedLotIds);
		preferences.setId("selectedProfileId", appModel.getSelectedProfileId());

		Number startWeight = mainPanelController.getPreparationPanel()
		.getStartWeight().doubleValue();

		// create roasting model
		roastingModel = roastingManager.startRoasting(
			appModel, measurementHub, startWeight, this);

		// Comment changes on the roast model are forwarded to the roast chart.
		roastingModel.addCommentListener(new CommentListener() {

			@Override
			public void commentAdded(RoastingComment comment) {
				JavaFxController.this.addRoastingComment(comment);
			}

			@Override
			public void commentUpdated(RoastingComment comment) {
				JavaFxController.this.updateRoastingComment(comment);
			}

			@Override
			public void commentRemoved(RoastingComment comment) {
				JavaFxController.this.removeRoastingComment(comment);
			}

		});

		// commit selection
		for (Map.Entry<Lot, Measure> entry : lotComponents.entrySet()) {
			// Each chosen lot is committed with its amount.
			roastingModel.addSelectedLot(entry.getKey(), entry.getValue());
			if (log.isInfoEnabled()) {
				log.info("Roasting " + entry.getKey() + " / " + entry.getValue());
			}
		}

		// the LotSources from the transactions should be added to the resulting Roast
		roastingModel.getRoast().getLot().getSources()
		.addAll(roastingModel.createTransactions());

		// The phase is set before the initial values are read.
		state.setPhase(AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel
			.getAutoStartMode()) ? JavaFxApplicationState.Phase.DETECTING
			: JavaFxApplicationState.Phase.ROASTING);

		// put initial values from the current source readings
		Map<MeasurementSource, Map<String, Double>> valuesBySource =
		new HashMap<MeasurementSource, Map<String, Double>>();
		// A channel without a value at time 0 takes the current reading of a source with the
		// channel's configured factory. Readings are fetched once per source and cached. They are
		// rounded to one decimal (201.26 becomes 201.3) and accepted only between -500 and 3000
		// exclusive.
		for (Channel channel : roastingModel.getChannels()) {

			if (roastingModel.getCurveModel(channel).getValue(0L) != null) {
				// channel already has an initial value
				continue;
			}
			for (MeasurementSource source : measurementHub.getMeasurementSources()) {
				Map<String, Double> values = valuesBySource.get(source);
				if (values == null) {
					values = source.getValues();
					valuesBySource.put(source, values);
				}
				if (!values.containsKey(channel.getName())) {
					continue;
				}
				if (!source.getFactory().getClass()
				.equals(channel.getSourceFactory())) {
					continue;
				}
				double initialValue = MathUtil.roundHalfToEven(values.get(channel
					.getName()), 1);
				if (initialValue > -500 && initialValue < 3000) {
					roastingModel.put(channel, roastingModel.getInitialDate(),
						initialValue);
				}
			}
		}

		// The hub starts feeding the model only after the initial values are in place.
		measurementHub.addModel(roastingModel);

		// store ambient temp
		Measure ambientTemperature = measurementHub.getAmbientTemperature();
		// Ambient temperature is stored in the preferred temperature unit.
		if (ambientTemperature != null) {
			roastingModel.getRoast().getMeasures().put("ambientTemperature",
				ambientTemperature.toUnit(appModel.getPreferences()
				.getPreferredUnit(Unit.CELSIUS)));
		}

		switchToProgressPanel();

		// With alarms enabled, the service watches the roast, and the sidebar moves from the
		// manage tab to the log.
		if (appModel.getPreferences().isSoundAlarmOnEventsEnabled()) {
			alarmController.getAlarmService().attach(roastingModel,
				AlarmTriggeringPhase.ROASTING);

			if (mainPanelController.getAlarmsSlidingPanel().isManageSelected()) {
				mainPanelController.getToggleButtonAlarmsLog().fire();
			}
		}

		// restore open/closed states of the titled panes
		PlatfromScheduler.schedule(() -> {
			// The pane states saved for the roasting phase are restored after 500 ms.
			componentManager.restore(mainPanelController.getReferencePanel(),
				"RoastReferenceTitledPane");
			componentManager.restore(mainPanelController.getCommentsPanel(),
				"RoastCommentsTitledPane");
		}, 500, TimeUnit.MILLISECONDS);

		return true;
	}

	/**
	 * Maps each active control channel (a name ending in "control" or "Control" after at least one
	 * character) to the reference curve that should drive it. The curve has the same name when the
	 * reference has it. Otherwise the factory's alias is used, if it differs from the name and the
	 * reference has a curve under it. Channels without a match are left out.
	 */
	private Map<String, String> getReplayMeasurements(Collection<Channel> channels,
			Roast replayRoast) {

		List<Channel> controlChannels = new ArrayList<>();

		// get control channels
		for (Channel channel : channels) {
			if (channel.isActive()) {
				if (channel.getName().matches(".+[cC]ontrol")) {
					// matching channel name
					controlChannels.add(channel);
				}
			}
		}

		// map control channels to replay measurements
		Map<String, String> replayControlMeasurement = new HashMap<>();
		for (Channel controlChannel : controlChannels) {
			// check if replay roast has a measurement <controlChannelName>
			if (replayRoast.getCurves().containsKey(controlChannel.getName())) {
				replayControlMeasurement.put(controlChannel.getName(),
					controlChannel.getName());
			} else {
				// lets see if we find an alias
				MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp
				.retrieveSingleton(controlChannel.getSourceFactory());
				if (sourceFactory == null) {
					continue;
				}
				String replayMeasurement = sourceFactory
				.getAlias(controlChannel.getName());
				if (controlChannel.getName().equals(replayMeasurement)) {
					continue;
				}
				if (replayRoast.getCurves().containsKey(replayMeasurement)) {
					replayControlMeasurement.put(controlChannel.getName(),
						replayMeasurement);
				}
			}
		}

		return replayControlMeasurement;
	}

	/**
	 * Starts a roast and replays the selected profile's reference onto the control outputs.
	 * Without a loaded reference it shows an error and does nothing. The mapping is computed
	 * before startRoasting, and a failed start ends the replay too.
	 */
	private void replayRoasting() {
		assert (Platform.isFxApplicationThread());

		Data data = appModel.getData();

		if (appModel.getSelectedProfileId() == null
			|| !data.getReferences().containsKey(appModel.getSelectedProfileId())) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application
			.getStage(), Messages.m_("No profile"),
			Messages.m_("No profile loaded!"));
			return;
		}

		Roast replayRoast = (Roast) data.getReferences()
		.get(appModel.getSelectedProfileId());

		Map<String, String> replayControlMeasurement = getReplayMeasurements(
			appModel.getActiveChannels(), replayRoast);

		// start roasting before replaying
		boolean roastingStarted = startRoasting();
		if (!roastingStarted) {
			return;
		}

		for (Map.Entry<String, String> entry : replayControlMeasurement.entrySet()) {
			String controlMeasurement = entry.getKey();
			String replayMeasurement = entry.getValue();

			// Only active control channels with a writable source are replayed. A missing source
			// shows a warning and skips that channel.
			if (!controlMeasurement.matches(".+[cC]ontrol")) {
				continue;
			}

			if (!appModel.isChannelActive(controlMeasurement)) {
				continue;
			}

			MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);
			if (writableSource == null) {
				JavaFxUtil.showAlert(Alert.AlertType.WARNING, application
				.getStage(), Messages.m_("Error starting replay for {0}",
				Messages.m_(controlMeasurement)), Messages
				.m_("No writable source found to control!"));
				continue;
			}
			initWritableSource(replayMeasurement, controlMeasurement, writableSource,
				0);
			state.setReplayStarted(true);
			state.setReplaying(true);

			// sync the execution to the full seconds of the current time
			long time = NanoTime.currentTimeMillis();
			// rounds the time and adds a second (so scheduling works in a second)
			long timeRoundedWithOneSecond = (time / 1000L) * 1000L + 1000L;
			// shift 250 ms earlier, so scheduled tasks are likely to run too early instead of too late
			int initialDelay = 250 + (int) (timeRoundedWithOneSecond - time) - 500;

			// The delay aims the first run 250 ms before the next full second. At 12.300 s the
			// rounded time is 13.000, the gap is 700 and the delay 450 ms. Each replayer then runs
			// every 1000 ms and sends its writes through controlExecutor.
			RoastReplayer replayer = new RoastReplayer(replayMeasurement,
			controlMeasurement, writableSource, roastingModel,
			replayRoast, c -> controlExecutor.execute(c));
			replayers.add(replayer);
			controlFutures.add(
				roastingManager.getExecutor().scheduleAtFixedRate(replayer,
					initialDelay, 1000, TimeUnit.MILLISECONDS));
		}
	}

	private void forceStart() {
		roastingManager.forceStart(roastingModel,
			DateUtil.newDateTruncated(3L));
	}

	/**
	 * suspend roasting
	 */
	private void suspendRoasting() {

		TitledPane referencePanel = mainPanelController.getReferencePanel();
		TitledPane commentsPanel = mainPanelController.getCommentsPanel();
		if (state.getPhase() == JavaFxApplicationState.Phase.ROASTING) {
			componentManager.store(referencePanel, "RoastReferenceTitledPane");
			componentManager.store(commentsPanel, "RoastCommentsTitledPane");
		} else if (state.getPhase() == JavaFxApplicationState.Phase.STOPPED) {
			componentManager.store(referencePanel, "PostRoastReferenceTitledPane");
			componentManager.store(commentsPanel, "PostRoastCommentsTitledPane");
		}

		if (!replayers.isEmpty()) {
			// cancel replayers
			controlFutures.forEach(f -> f.cancel(false));
			// cancel(false) lets a replay step that is already running finish.
			controlFutures.clear();
			replayers.clear();
			Roast replayRoast = (Roast) roastingModel.getData().getReferences().get(
				appModel.getSelectedProfileId());
			Map<String, String> replayControlMeasurement = getReplayMeasurements(
				appModel.getActiveChannels(), replayRoast);

			// reset the controlled outputs
			for (Map.Entry<String, String> entry : replayControlMeasurement.entrySet()) {
				String controlMeasurement = entry.getKey();
				String replayMeasurement = entry.getValue();

				MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);
				initWritableSource(replayMeasurement, controlMeasurement,
					writableSource, appModel.getPreferences().getResetGasThreshold());
			}
		}
		state.setReplaying(false);
		state.setReplayStarted(false);

		alarmController.getAlarmService().detach();
	}

	/**
	 * aborts roasting after confirmation
	 */
	private void abortRoasting() {
		assert (Platform.isFxApplicationThread());

		if (roastingModel == null) { throw new IllegalStateException(
				"No roasting model set"); }

		Alert alert =
		JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages
		.m_("Abort roasting"), Messages
		.m_("Do you want to abort this roast and discard all recorded data?"),
		"button--warning", ButtonType.OK, ButtonType.CANCEL);

		Button okButton = (Button) alert.getDialogPane().lookupButton(
			ButtonType.OK);
		okButton.setText(Messages.m_("Discard"));
		Optional<ButtonType> result = JavaFxUtil.center(application
		.getStage(), alert).showAndWait();

		if (result.get() != ButtonType.OK) { return; }

		// reset sliding button to start state
		if (mainPanelController.getPrimaryButton().getOnAction() instanceof ConfirmStopHandler) {
			// A pending stop countdown is stopped so the button's label and style come back.
			ConfirmStopHandler stopHandler = (ConfirmStopHandler) mainPanelController
			.getPrimaryButton().getOnAction();
			stopHandler.reset(mainPanelController.getPrimaryButton());
		}

		suspendRoasting();

		roastingManager.abortRoasting(roastingModel);

		// need to manage whether between batch measurement is running
		if (appModel.getBetweenBatchLog() == null && appModel
		.getBetweenBatchModel() != null) {
			// between batch timer not running, but model still there
			finishBetweenBatchModel();
		} else if (appModel.getBetweenBatchLog() != null && appModel
		.getBetweenBatchModel() == null) {
			// between batch timer running, but not started yet
			// we need to initialize the between batch model
			// start at the next full second
			Date startDate = new Date(MathUtil.floorLong(NanoTime
			.currentTimeMillis() + 1000L, 1000L));
			// The start date is the next full second: at 12.345 s it is 13.000 s.
			initBetweenBatchModel(startDate);
			if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
				mainPanelController.showBetweenBatchTimer(0L);
			} else {
				mainPanelController.hideBetweenBatchTimer();
			}
		} // otherwise, already running, nothing to do

		switchToStartPanel();

		state.setRoastConsistent(true);
	}

	/**
	 * Creates the between-batch model and its chart, anchored at startDate. The hub feeds it and
	 * its comments go to the between-batch chart on the bean temperature curve. It starts in the
	 * running state, with alarms attached when enabled.
	 */
	private void initBetweenBatchModel(Date startDate) {
		BetweenBatchModel betweenBatchModel = new BetweenBatchModel(appModel,
		startDate);
		appModel.setBetweenBatchModel(betweenBatchModel);
		final BetweenBatchChartWrapper betweenBatchChartWrapper = new BetweenBatchChartWrapper();
		betweenBatchChartWrapper.init(new CurveChart(2, CurveChart.FONT_MEDIUM));
		betweenBatchChartWrapper.getChart().setTimeOrigin(() -> betweenBatchModel.getStartDate().getTime());
		final Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
		betweenBatchChartWrapper.getChart().setValueAxisLabel(tempUnit, Messages.m_(tempUnit));
		for (Channel channel : betweenBatchModel.getChannels()) {
			betweenBatchChartWrapper.getChart().putPrimaryCurveModel(betweenBatchModel.getCurveModel(channel), channel.getColor());
		}
		mainPanelController.getBetweenBatchPanel().setChart(betweenBatchChartWrapper);
		measurementHub.addModel(betweenBatchModel);
		betweenBatchModel.addCommentListener(new CommentListener() {

			@Override
			public void commentAdded(RoastingComment comment) {
				mainPanelController.getBetweenBatchChart()
				.addComment(comment, "beanTemperature");
			}

			@Override
			public void commentUpdated(RoastingComment comment) {
				mainPanelController.getBetweenBatchChart().updateComment(comment);
			}

			@Override
			public void commentRemoved(RoastingComment comment) {
				mainPanelController.getBetweenBatchChart().removeComment(comment,
					"beanTemperature");
			}

		});

		state.setBetweenBatchStopped(false);

		if (appModel.getPreferences().isSoundAlarmOnEventsEnabled()) {
			alarmController.getAlarmService().attach(betweenBatchModel,
				AlarmTriggeringPhase.BETWEEN_BATCHES);
		}
	}

	/**
	 * Detaches the between-batch model from the hub and writes its data into the between-batch log
	 * when one exists. It then drops the model. Nothing happens when no model is set.
	 */
	private void finishBetweenBatchModel() {
		BetweenBatchModel betweenBatchModel = appModel.getBetweenBatchModel();
		if (betweenBatchModel != null) {
			measurementHub.removeModel(betweenBatchModel);

			if (appModel.getBetweenBatchLog() != null) {
				roastingManager.updateBetweenBatchLog(appModel.getBetweenBatchLog(),
					betweenBatchModel);
			}
			appModel.setBetweenBatchModel(null);
		}
	}

	/**
	 * aligns the between batch curves with the end of the roast curves
	 */
	private void syncBetweenBatchModel() {
		// Compared per channel on the root curves. An empty between-batch curve is left as is.
		for (Channel channel : roastingModel.getChannels()) {
			CurveModel roastCurve = roastingModel.getCurveModel(channel)
			.getRootModel();
			CurveModel betweenBatchCurve = appModel.getBetweenBatchModel()
			.getCurveModel(channel).getRootModel();
			if (betweenBatchCurve.getValues().isEmpty()) {
				// nothing recorded in between batches for this channel
				continue;
			}
			// If the roast curve reaches the first between-batch point, the roast's values from
			// one second after its effective end are copied into the between-batch curve.
			// Otherwise, between-batch points at or before the effective end are removed.
			if (!roastCurve.getValues().isEmpty() && roastCurve.getValues().lastKey() >= betweenBatchCurve.getValues()
			.firstKey()) {
				// roast curve overlaps or closely touches between batch curve
				// add curve beyond roasting to betweenBatch
				betweenBatchCurve.getValues().putAll(roastCurve.tailCurve(
					roastingModel.getEffectiveEndDate().getTime() + 1000L));
			} else {
				// remove overlapping curve values from betweenBatchCurve
				Iterator<Long> it = betweenBatchCurve.getValues().keySet()
				.iterator();
				while (it.hasNext()) {
					if (it.next() <= roastingModel.getEffectiveEndDate().getTime()) {
						it.remove();
					}
				}
			}
		}
	}

	@Override
	public void stopRoasting() {
		assert (Platform.isFxApplicationThread());
		suspendRoasting();
		roastingManager.stopRoasting(roastingModel);
		initBetweenBatchModel(new Date(roastingModel.getEndDate().getTime()
			+ 1000L));
		switchToFinishPanel();
	}

	/**
	 * Shows an error dialog when the task update behind the monitor fails.
	 */
	private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {

		TaskUpdateMonitor(Stage stage, CompletableFuture<Collection<WorkerTask>> future) {
			super(stage, future);
		}

		@Override
		public void failed() {
			log.error("Error updating tasks", this.getException());
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Error updating task:") + " " + this.getException().getMessage());
		}
	}


	@Override
	public void finishRoasting() {
		assert Platform.isFxApplicationThread();

		TitledPane referencePanel = mainPanelController.getReferencePanel();
		componentManager.store(referencePanel, "PostRoastReferenceTitledPane");
		
		TitledPane commentsPanel = mainPanelController.getCommentsPanel();
		componentManager.store(commentsPanel, "PostRoastCommentsTitledPane");
		
		Double maxStartWeight = roastingModel.getMaxStartWeight();
		double start = finishPanel.getStartWeight().doubleValue();
		double end = finishPanel.getEndWeight().doubleValue();

		// check if the entered start and end weight make sense
		if (start < 0) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Start weight is negative!"));
			return;
		}
		if (end < 0) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("End weight is negative!"));
			return;
		}
		if ((maxStartWeight != null) && (start > maxStartWeight)) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Start weight is larger than the machine's capacity!"));
			return;
		}
		if (start < end) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("End weight is greater than start weight!"));
			return;
		}

		Roast r = roastingModel.getRoast();

		// the finish panel's times count from the roast's own start, without the offsets of a refused save
		roastingModel.setStartOffset(0);
		// Both offsets are zeroed first so getDuration returns the untrimmed length. The end
		// offset is computed while the start offset is still 0. With duration 600000 and end time
		// 590000 the end offset is -10000; the start time then becomes the start offset.
		roastingModel.setEndOffset(0);
		roastingModel.setEndOffset(finishPanel.getEndTime() - roastingModel.getDuration());
		roastingModel.setStartOffset(finishPanel.getStartTime());

		// check for CurveModels that will be truncated and warn user, so he can
		// adjust key values of roast
		if ((roastingModel.getStartOffset() != 0) || (roastingModel.getEndOffset() != 0)) {
			// With a trimmed range, a single warning is shown if any curve reaches past the new
			// duration.
			for (CurveModel curveModel : roastingModel.getCurves().values()) {
				if (!curveModel.getValues().isEmpty()
						&& (curveModel.getValues().lastKey().longValue() > roastingModel.getDuration())) {
					Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Warning"),
							Messages.m_(
									"Some curves range past the end time of the roast and will be cropped!\nDo you want to proceed and trim the curves?"),
							"button--warning", ButtonType.YES, ButtonType.NO);
					alert.getDialogPane().setMinWidth(600);
					Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
					if (result.get() != ButtonType.YES) {
						return;
					}
					break;
				}
			}
		}

		// Fewer comments inside the cropped range than in total means some would be dropped.
		if (roastingModel.getCroppedComments().size() != roastingModel.getComments().size()) {
			Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Warning"),
					Messages.m_(
							"One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\nOr do you want to proceed and drop them?"),
					"button--warning", ButtonType.YES, ButtonType.NO);
			alert.getDialogPane().setMinWidth(600);
			Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
			if (result.get() != ButtonType.YES) {
				return;
			}
		}

		// The start weight is stored in the preferred weight unit. Roast values are stored only
		// when entered.
		roastingModel.getRoast().setStartWeight(
				new Measure(finishPanel.getStartWeight().doubleValue(), roastingModel.getPreferences().getWeightUnit()));
		Number value1 = finishPanel.getRoastValue1();
		if (value1 != null) {
			Measure m = new Measure(value1.doubleValue(), finishPanel.getRoastValue1Unit());
			r.getMeasures().put("roastValue", m);
		}
		Number value2 = finishPanel.getRoastValue2();
		if (value2 != null) {
			Measure m = new Measure(value2.doubleValue(), finishPanel.getRoastValue2Unit());
			r.getMeasures().put("roastValue2", m);
		}

		// finalize the roast with the entered end weight and notes
		r = roastingManager.finalizeRoasting(appModel, roastingModel, finishPanel.getEndWeight().doubleValue(),
				finishPanel.getNotes());

		// The finalised roast becomes a recent roast and the production list is refreshed.
		appModel.addRecentRoast(r);
		mainPanelController.populateProductionPanel(appModel.getRecentRoasts());

		syncService.uploadRoasts();

		// update lot weights
		for (LotTransaction lt : roastingModel.getRoast().getLot().getSources()) {
			// Each lot is reduced by its transaction weight converted to the lot's unit: 60 kg
			// minus 12000 g leaves 48 kg. Lots missing from local data are skipped.
			Lot l = roastingModel.getData().getLots().get(lt.getLot());
			if (l != null) {
				l.setWeight(l.getWeight().subtract(lt.getWeight().toUnit(l.getWeight().getUnit())));
			}
		}

		if (appModel.getCurrentScheduleId() != null) {
			// The runLater block runs after resetSchedule and the repopulation below, so it
			// selects the first scheduled item of the refreshed list.
			Platform.runLater(() -> mainPanelController.getProductionList().getItems().stream()
					.filter(e -> e instanceof Scheduled).findFirst().ifPresent(s -> selectSchedule((Scheduled) s)));
		}
		resetSchedule();
		mainPanelController.populateProductionPanel(appModel.getScheduledRoasts().values(), state);
		mainPanelController.getPrimaryButton().disableProperty().unbind();
		// Alignment needs the roast model, so it must run before switchToStartPanel clears it.
		syncBetweenBatchModel();
		switchToStartPanel();
	}

	/**
	 * Hides all open windows and locks the window manager while asking. It asks for confirmation
	 * when a roast is in progress, and when files still wait for upload unless a restart is
	 * pending. The menu and window manager are restored in every case. Returns false as soon as
	 * the user declines.
	 */
	private boolean confirmClose() {
		WindowManager wm = WindowManager.get();
		wm.lock();
		// A copy is iterated because hiding a window changes the set of showing windows.
		new HashSet<>(wm.showingWindows()).forEach(w -> w.hide());
		if (mainPanel != null) {
			VeilSupport.disableApplicationMenu(mainPanel.getScene());
		}

		try {
			if (state.getRoastInProgress()) {
				Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Window closing"),
						Messages.m_("A roast is in progress! Do you really want to close the application?"),
						"button--warning", ButtonType.YES, ButtonType.NO);
				Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
				if (result.get() != ButtonType.YES) {
					return false;
				}
			}

			File[] unsynchedFiles = appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER);
			if (!appModel.isRestartRequired() && (unsynchedFiles != null) && (unsynchedFiles.length > 0)) {
				Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Synchronization pending"),
						Messages.p_("An unsynchronized file is still waiting for upload!",
								"{0} unsynchronized files are still waiting for upload!", unsynchedFiles.length)
								+ "\n" + Messages.m_("Do you really want to close the application?") + "\n\n"
								+ Messages.m_(
										"Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet."),
						"button--warning", ButtonType.YES, ButtonType.NO);
				Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
				if (result.get() != ButtonType.YES) {
					return false;
				}
			}
		} finally {
			if (mainPanel != null) {
				VeilSupport.enableApplicationMenu(mainPanel.getScene());
			}
			wm.unlock();
		}

		return true;
	}

	/**
	 * After both confirmations it clears credentials, selections, sync time, loaded data and the
	 * stored lot and profile choices, then shuts the application down.
	 */
	public void logout() {
		if (!confirmClose()) {
			return;
		}

		Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Logout"),
				Messages.m_(
						"By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?"),
				"button--warning", ButtonType.CANCEL, ButtonType.OK);
		alert.getDialogPane().setPrefWidth(600);
		((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(Messages.m_("Logout"));
		Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();

		if (result.get() != ButtonType.OK) {
			return;
		}

		log.info("Clearing preferences");
		appModel.setSyncTime(0L);
		appModel.setUserName(null);
		appModel.setPassword(null);
		appModel.setRememberPassword(false);
		appModel.setSelectedRoastingPerson(null);
		appModel.setSelectedMachine(null);
		appModel.setSelectedProfile(null);
		appModel.setData(new Data());

		preferences.setId("selectedProfileId", null);
		preferences.setArray(PREF_SELECTED_LOTS, null);

		startShutdown();
	}

	private void doClose() {
		if (confirmClose()) {
			startShutdown();
		}
	}
	
	@Override
	public void close() {
		Platform.runLater(() -> doClose());
	}

	/**
	 * Shuts down on a separate "Shutdown" thread with a progress dialog. Platform.exit runs in the
	 * finally block, so the application exits even when shutdown throws.
	 */
	public synchronized void startShutdown() {
		Task<Void> t = new ProgressTask<Void>(application.getStage(), Messages.m_("Shutting down ...")) {
			@Override
			protected Void call() throws Exception {
				try {
					shutdown();
				} catch (Exception ex) {
					log.error("Error shutting down", ex);
				} finally {
					Platform.exit();
				}
				return null;
			}
		};

		Thread thread = new Thread(t, "Shutdown");
		thread.start();
	}

	/**
	 * Stops the scheduler and executors first. UI-related parts (frame geometry, timers,
	 * listeners, hub, sync service) are handled only if login got as far as building the main
	 * panel. A failure to close the connection is logged, and the hook runs last.
	 */
	protected synchronized void shutdown() throws Exception {
		PlatfromScheduler.shutdown();
		syncExecutor.shutdown();
		controlExecutor.shutdown();
		if (mainPanelController != null) {
			componentManager.store(application.getStage(), "RoastingIntelligenceFrame");
			stopTimeline();
			stopStopRoastingTimer();
			syncService.removeMessageListener(this);
			appModel.removeCsarDataListener(this);
			measurementHub.stop();
			syncService.shutdown();
		}

		try {
			connection.close();
		} catch (Exception ex) {
			log.error("Error closing connection", ex);
		}
		
		if (shutdownHook != null) {
			shutdownHook.run();
		}
	}

	@Override
	public void publishMessage(MessageListener.MessageType type, String message) {
		Platform.runLater(() -> {
			switch (type) {
			case FATAL:
				JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Fatal error"), message);
				close();
				break;
			case CRITICAL:
				JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Critical Error"), message);
				break;
			case ERROR:
				JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), message);
				break;
			case WARN:
				JavaFxUtil.showAlert(Alert.AlertType.WARNING, application.getStage(), Messages.m_("Warning"), message);
				break;
			case SUCCESS:
				JavaFxUtil.showAlert(Alert.AlertType.CONFIRMATION, application.getStage(), Messages.m_("Success"), message);
				break;
			default:
				JavaFxUtil.showAlert(Alert.AlertType.INFORMATION, application.getStage(), Messages.m_("Information"),
						message);
				break;
			}
		});
	}

	/**
	 * Opens the roast's web page, built from the lot id and the model's base URI.
	 */
	public void openOnline(Roast r) {
		String uri = appModel.getUri().resolve(String.format("/r/roast/%s", r.getLot().getId())).toString();
		RoastingIntelligenceApp.showDocument(uri);
	}

	public void addRoastingComment(RoastingComment rc) {
		assert Platform.isFxApplicationThread();

		roastChartWrapper.getChart().addComment(rc, "beanTemperature");
	}

	/**
	 * Clearing the phase bands forces the next status tick to redraw them, since comment edits may
	 * move the event times they end at.
	 */
	public void updateRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();

		roastChartWrapper.getChart().updateComment(comment);
		for (AreaAnnotation a : eventAnnotations.values()) {
			roastChartWrapper.getChart().removeAreaAnnotatation(a);
		}
		eventAnnotations.clear();
	}

	public void removeRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		roastChartWrapper.getChart().removeComment(comment, "beanTemperature");
		for (AreaAnnotation a : eventAnnotations.values()) {
			roastChartWrapper.getChart().removeAreaAnnotatation(a);
		}
		eventAnnotations.clear();
	}

	@Override
	public void setShutdownHook(Runnable shutdownHook) {
		this.shutdownHook = shutdownHook;
	}

	/**
	 * Pushes an edited, already-synced roast to the server, reloads its checks and stores it
	 * locally. An unsynced roast is rejected. The list refresh is queued on the FX thread, and a
	 * local storage failure becomes an unchecked exception.
	 */
	public void updateFinalValues(Roast roast) {
		if (!roast.isSynced()) {
			throw new IllegalArgumentException("Roast not synced");
		}

		connection.update(roast);
		syncService.loadChecks(roast);

		Platform.runLater(() -> mainPanelController.getProductionList().refresh());

		try {
			appModel.persistRoast(roast);
		} catch (IOException ex) {
			throw new RuntimeException("Error persisting roast", ex);
		}
	}

	public void updateFinalValues(Double endWeight, Double roastValue1, Double roastValue2) {
	}

	/**
	 * Manual sync. Without a machine it shows an error and opens the machine preferences. The task
	 * uploads pending roasts, syncs data and then starts a version check, stopping early if its
	 * thread is interrupted between steps. Tasks run one at a time on syncExecutor.
	 */
	private void syncData() {
		if (appModel.getSelectedMachine() == null) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Please select a machine first!"));
			showMachinePreferences();
			return;
		}

		ProgressTask<Void> syncTask = new ProgressTask<Void>(application.getStage(), mainPanelController.getSyncAnimation()) {
			@Override
			protected Void call() throws Exception {
				syncService.uploadRoastsBlocking();
				if (Thread.interrupted()) {
					return null;
				}

				syncService.syncDataBlocking();
				if (Thread.interrupted()) {
					return null;
				}

				syncService.execute(new VersionChecker(JavaFxController.this, appModel.getVersion()));
				
				return null;
			}

			@Override
			protected void succeeded() {
				log.info("Sync done");
			}

			@Override
			protected void cancelled() {
				log.info("Syncing data cancelled");
			}

			@Override
			protected void failed() {
				if (log.isInfoEnabled()) {
					log.info("Error syncing data: " + getException().getMessage());
				} else if (log.isDebugEnabled()) {
					log.debug("Error syncing data", getException());
				}
				
				// A NotAuthorizedException anywhere in the cause chain shows the password message
				// instead of the generic one.
				if (ExceptionUtils.indexOfThrowable(getException(), NotAuthorizedException.class) >= 0) {
					publishMessage(MessageListener.MessageType.ERROR, Messages.PASSWORD_FORGOTTEN_MESSAGE);
				} else {
					publishMessage(MessageListener.MessageType.ERROR, Messages.m_("Error syncing data!"));
				}
			}
		};

		syncExecutor.execute(syncTask);

	}

	public void syncData(ActionEvent e) {
		syncData();
	}

	/**
	 * Sends the current task list for the selected machine and stores the server's answer in the
	 * model, notifying listeners. Errors are only logged. Without a machine the returned future is
	 * already completed with an empty set.
	 */
	private CompletableFuture<Collection<WorkerTask>> syncTasks() {
		Machine selectedMachine = appModel.getSelectedMachine();
		CompletableFuture<Collection<WorkerTask>> future = null;
		if (selectedMachine != null) {
			future = syncService.syncTasksAsync(selectedMachine.getId(),
					mainPanelController.getTasksList().toArray(new WorkerTask[0]));
			future.whenComplete((r, t) -> {
				if (t != null) {
					log.error("Error loading tasks", t);
				} else {
					appModel.setTasks(r);
					appModel.fireCsarTasksReceived();
				}
			});
		} else {
			future = CompletableFuture.completedFuture(Set.of());
		}
		return future;
	}

	// syncs the tasks while showing a progress monitor
	private void syncTasksBlocking() {
		// The monitor is submitted to the roasting manager's executor.
		roastingManager.getExecutor().submit(new TaskUpdateMonitor(application.getStage(), syncTasks()));
	}

	private void syncAll() {
		syncData();
		syncTasks();
	}

	private void syncAll(ActionEvent e) {
		syncAll();
	}

	/**
	 * Shows a reference roast next to the live roast. Each summary line "Title: value" is split at
	 * its first colon, so "Batch size: 12 kg" gives title "Batch size" and value "12 kg". Lines
	 * without a title or value are logged and skipped. Needs roastChartWrapper from
	 * createChartWrapper.
	 */
	public void setRoastingReference(final RoastingModel roastingModel, final Roast roast) {
		mainPanelController.getCommentsPanel().setVisible(roast != null);

		mainPanelController.getReferencePanel().setVisible(false);
		mainPanelController.getReferenceContentPanel().getChildren().clear();
		if (roast == null) {
			return;
		}
		final List<TitledValueLabel> titledValueLabels = new ArrayList<>();
		for (final String line : roast.toSummary()) {
			final int separatorIndex = line.indexOf(':');
			if (separatorIndex <= 0) {
				log.warn(String.format("Invalid reference string: missing ':' separator [%s].", line));
			}
			else if (separatorIndex == line.length() - 1) {
				log.warn(String.format("Invalid reference string: missing value [%s].", line));
			}
			else {
				final String title = line.substring(0, separatorIndex).trim();
				final String value = line.substring(1 + separatorIndex).trim();
				titledValueLabels.add(new TitledValueLabel(title, value));
			}
		}
		// The panel becomes visible at once. The labels are added on a later FX pulse.
		if (!titledValueLabels.isEmpty()) {
			mainPanelController.getReferencePanel().setVisible(true);
			/*@formatter:off*/
			Platform.runLater(
				() -> titledValueLabels.forEach(
					(label) -> mainPanelController.getReferenceContentPanel().getChildren().add(label))
			);
			/*@formatter:on*/
		}

		final CurveChart chart = roastChartWrapper.getChart();

		// Reference curves get a prefixed, localised name and are converted to the preferred unit
		// when there is one. They are drawn in gray only for active, chart-visible channels, with
		// RoR in light gray for RoR-enabled channels. removeReference relies on the same naming.
		final Map<String, Curve> activeCurves = roast.getCurves(roastingModel.getChannels());
		for (final Map.Entry<String, Curve> entry : activeCurves.entrySet()) {
			final String modelName = Measures.REFERENCE_PREFIX + Messages.m_(entry.getKey());
			CurveModel model = new StandardCurveModel(modelName, roast.getStartDate(), entry.getValue().getUnit());
			model.getValues().putAll(entry.getValue());
			final Unit preferredUnit = roastingModel.getPreferences().getPreferredUnit(model.getUnit());
			if (preferredUnit != null) {
				model = new ConverterCurveModel(model, preferredUnit);
			}
			final Channel channel = roastingModel.getChannel(entry.getKey());
			if ((chart != null) && (channel != null) && channel.isActive() && channel.isVisible(Channel.Visibility.CHART)) {
				chart.putPrimaryCurveModel(model, java.awt.Color.GRAY);
				if (channel.isRorEnabled()) {
					CurveModel rorModel = new RorCurveModel(model, roastingModel.getPreferences().getRorSmoothing());
					rorModel = new ScalingCurveModel(rorModel, roastingModel.getPreferences().getRor());
					rorModel = new MovingAverageCurveModel(rorModel, 4);
					chart.putSecondaryCurveModel(rorModel, java.awt.Color.LIGHT_GRAY);
				}
			}
		}
		// Reference comments enabled for the chart go under REFERENCE_CURVE_NAME.
		if (chart != null) {
			for (final RoastingComment comment : roast.getComments()) {
				if (appModel.isCommentEnabledInChart(comment)) {
					chart.addComment(comment, java.awt.Color.GRAY, Defaults.COLOR_COMMENTS, REFERENCE_CURVE_NAME);
				}
			}
		}
	}

	/**
	 * Builds a new roast chart with an AWT font from the JavaFX default font, its size floored:
	 * 13.33 becomes 13. Old phase bands belong to the previous chart, so their map is cleared. The
	 * flick panel depends on isFlickPredictionPossible, so roastingModel must already be set.
	 */
	public RoastChartWrapper createChartWrapper() {
		final Font fxFont = Font.getDefault();
		final java.awt.Font awtFont = new java.awt.Font(fxFont.getName(), java.awt.Font.PLAIN, (int) Math.floor(fxFont.getSize()));

		final CurveChart roastingChart = new CurveChart(2, awtFont);
		roastingChart.setTimeAxisLabel(null);
		eventAnnotations.clear();

		final RoastChartWrapper wrapper = new RoastChartWrapper();
		wrapper.init(roastingChart, isFlickPredictionPossible());
		wrapper.setOnResetAction((e) -> resetChartAxesHandler((ActionEvent) e));
		AlarmsUtil.addAlarmsBorderHandler(wrapper.getChartViewer(), alarmController);
		return wrapper;
	}

	/**
	 * Does nothing before the first roast chart exists. The time axis starts at -60 s with
	 * auto-detection, otherwise at 0. It ends at the configured time, and the value ranges come
	 * from the temperature and rise-rate preferences.
	 */
	public void updateRoastChart() {
		final CurveChart roastingChart = roastChartWrapper != null ? roastChartWrapper.getChart() : null;
		if (roastingChart != null) {
			final Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
			// make sure we do include the beginning
			final long minTimeSecs = appModel.getPreferences().isAutoDetectionEnabled() ? -60 : 0;
			roastingChart.setTimeRange(minTimeSecs, appModel.getPreferences().getTime());
			roastingChart.setValueAxisLabel(tempUnit, Messages.m_(tempUnit));
			roastingChart.setValueAutoRange(true);
			roastingChart.setValueRange(tempUnit, appModel.getPreferences().getMinTemp(), appModel.getPreferences().getMaxTemp());
			roastingChart.setSecondaryValueRange(tempUnit, appModel.getPreferences().getMinRiseRate(), appModel.getPreferences().getMaxRiseRate());
		}
	}

	/**
	 * Besides the roast axes, the between-batch chart's zoom is restored when that chart exists.
	 */
	public void resetChartAxes() {
		updateRoastChart();
		final BetweenBatchChartWrapper wrapper = mainPanelController.getBetweenBatchPanel().getChartWrapper();
		if (wrapper != null) {
			final ChartViewer viewer = wrapper.getChartViewer();
			if (viewer != null) {
				ChartUtils.restoreZoom(viewer);
			}
		}
	}

	/**
	 * Removes a reference overlay using the same curve names as setRoastingReference, plus their
	 * "RoR" variants. It also removes the reference comments and resets the marker offset.
	 */
	public void removeReference(final Roast roast) {
		final CurveChart chart = roastChartWrapper.getChart();

		for (final Map.Entry<String, Curve> entry : roast.getCurves().entrySet()) {
			final String modelName = Measures.REFERENCE_PREFIX + Messages.m_(entry.getKey());
			chart.removeCurveModel(modelName);
			chart.removeCurveModel(modelName + "RoR");
		}
		for (final RoastingComment comment : roast.getComments()) {
			chart.removeComment(comment, REFERENCE_CURVE_NAME);
		}
		chart.resetMarkerOffset();
	}

	/**
	 * Keeps one band per event. A band with unchanged bounds is left alone; otherwise the old band
	 * is removed and a new one drawn. A failure to draw it becomes an unchecked exception.
	 */
	private void updateAnnotation(final String event, final Long start, final Long end, final Long referenceTime, final String text, final Color color) {
		AreaAnnotation annotation = eventAnnotations.get(event);
		if (annotation != null) {
			if ((annotation.getX1() == start.doubleValue()) && (annotation.getX2() == end.doubleValue())) {
				return;
			}
			eventAnnotations.remove(event);
			roastChartWrapper.getChart().removeAreaAnnotatation(annotation);
		}
		try {
			annotation = roastChartWrapper.getChart().annotateArea(start, end, referenceTime, text, color);
			eventAnnotations.put(event, annotation);
		}
		catch (final Exception ex) {
			throw new RuntimeException("Error adding annotation", ex);
		}
	}

	/**
	 * Draws the Drying, Maillard and Development bands from colour change and first crack, each
	 * band ending at the current duration when its closing event is missing. Colour change at
	 * 300000 without first crack, at duration 420000, gives Drying 0–300000 and Maillard
	 * 300000–420000. Reference phase times, when present, are passed along with each band.
	 */
	public void updateModulationStages() {
		final Long colorChangeTime = roastingModel.getEventTime("colorChange");
		final Long firstCrackTime = roastingModel.getEventTime("firstCrack");

		Map<String, Long> modulationPhases = Collections.emptyMap();
		if (roastingModel.getCurrentReference() != null) {
			modulationPhases = roastingModel.getCurrentReference().getModulationPhases();
		}

		if ((colorChangeTime == null) && (firstCrackTime == null)) {
			final Long referenceTime = modulationPhases.get("drying");
			updateAnnotation("colorChange", 0l, roastingModel.getDuration(), referenceTime, Messages.m_("Drying"), Defaults.COLOR_DRYING);
			return;
		}

		if (colorChangeTime != null) {
			final Long referenceTime = modulationPhases.get("drying");
			updateAnnotation("colorChange", 0l, colorChangeTime, referenceTime, Messages.m_("Drying"), Defaults.COLOR_DRYING);
		}
		else if (firstCrackTime != null) {
			final Long referenceTime = modulationPhases.get("drying");
			updateAnnotation("colorChange", 0l, firstCrackTime, referenceTime, Messages.m_("Drying"), Defaults.COLOR_DRYING);
		}

		if (colorChangeTime != null) {
			if (firstCrackTime != null) {
				final Long referenceTime = modulationPhases.get("maillard");
				updateAnnotation("firstCrack", colorChangeTime, firstCrackTime, referenceTime, Messages.m_("Maillard"), Defaults.COLOR_MAILLARD);
			}
			else {
				final Long referenceTime = modulationPhases.get("maillard");
				updateAnnotation("firstCrack", colorChangeTime, roastingModel.getDuration(), referenceTime, Messages.m_("Maillard"), Defaults.COLOR_MAILLARD);
			}
		}
		if (firstCrackTime != null) {
			final Long referenceTime = modulationPhases.get("development");
			updateAnnotation("end", firstCrackTime, roastingModel.getDuration(), referenceTime, Messages.m_("Development"), Defaults.COLOR_DEVELOPMENT);
		}
	}

	/**
	 * Collects files for a diagnostic archive: the listed files, and the direct files of listed
	 * directories, from the data directory; crash files from the working and temp directories; and
	 * the five newest "sent" roast files. Lock files are skipped. A ZipOutputStream rejects a
	 * repeated entry name, for example the same crash file name in both directories, so that file
	 * is logged and skipped.
	 */
	public void packFiles(final File zipFile) throws IOException {
		final String[] fileNames = { "logging.properties", "machine.json", "preferences.json", "cache", "log", "outbox" };
		final Map<File, ZipEntry> files = new LinkedHashMap<>();
		for (final String fileName : fileNames) {
			final File file = new File(appModel.getDataDirectory(), fileName);
			if (!file.exists()) {
				log.warn(file.getAbsolutePath() + " not found");
			}
			else if (file.isDirectory()) {
				for (final File child : file.listFiles()) {
					if (child.isFile()) {
						files.put(child, new ZipEntry(file.getName() + "/" + child.getName()));
					}
				}
			}
			else {
				files.put(file, new ZipEntry(file.getName()));
			}
		}
		final List<File> logDirectories = new ArrayList<>();
		logDirectories.add(new File("."));
		if ((System.getProperty("java.io.tmpdir") != null) && !StringUtils.isBlank(System.getProperty("java.io.tmpdir"))) {
			logDirectories.add(new File(System.getProperty("java.io.tmpdir")));
		}
		for (final File logDirectory : logDirectories) {
			final File[] crashFiles = logDirectory.listFiles((f) -> f.getName().startsWith("hs_err_pid") || f.getName().startsWith("replay_pid"));
			if (crashFiles == null) {
				log.warn("Could not resolve working directory " + logDirectory.getAbsolutePath());
				continue;
			}
			for (final File file : crashFiles) {
				files.put(file, new ZipEntry(file.getName()));
			}
		}
		final File sentDirectory = new File(appModel.getDataDirectory(), "sent");
		if (sentDirectory.exists() && sentDirectory.isDirectory()) {
			final File[] sentFiles = sentDirectory.listFiles(RoastFilters.FILE_FILTER);
			// Reversed, so the first five of the sorted list are taken.
			Arrays.sort(sentFiles, Collections.reverseOrder(new FileComparator()));
			for (int i = 0; (i < sentFiles.length) && (i < 5); i++) {
				files.put(sentFiles[i], new ZipEntry("sent/" + sentFiles[i].getName()));
			}
		}
		final byte[] buffer = new byte[1024];
		FileInputStream inStream = null;
		ZipOutputStream zipStream = null;
		try {
			zipStream = new ZipOutputStream(new FileOutputStream(zipFile));
			for (final java.util.Map.Entry<File, ZipEntry> entry : files.entrySet()) {
				final File file = entry.getKey();
				if (file.getName().endsWith(".lck")) {
					continue;
				}
				try {
					zipStream.putNextEntry(entry.getValue());
				}
				catch (final ZipException ex) {
					log.error("Error adding file to archive", ex);
					continue;
				}
				inStream = new FileInputStream(file);
				int bytesRead;
				while ((bytesRead = inStream.read(buffer)) > 0) {
					zipStream.write(buffer, 0, bytesRead);
				}
				inStream.close();
				zipStream.closeEntry();
			}
		}
		finally {
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(zipStream);
		}
	}

	/**
	 * Asks where to save, defaulting to the home directory and the name "ri.log.zip". Cancelling
	 * writes nothing, and any failure is reported as critical.
	 */
	public void exportFiles() {
		try {
			final FileChooser fileChooser = new FileChooser();
			fileChooser.setInitialDirectory(FileUtils.getUserDirectory());
			fileChooser.setInitialFileName("ri.log.zip");
			fileChooser.setSelectedExtensionFilter(new FileChooser.ExtensionFilter(Messages.m_("ZIP files (.zip)"), "zip"));
			final File zipFile = fileChooser.showSaveDialog(application.getStage());
			if (zipFile != null) {
				packFiles(zipFile);
			}
		}
		catch (final Exception ex) {
			log.error("Error zipping files", ex);
			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("Error packing files"));
		}
	}

	/**
	 * Packs the diagnostic archive into a temp file and sends it with the subject and description.
	 * On success the request number shown is the digits after the last slash of the returned URL,
	 * or "?" if the URL does not end that way, and the support form is reset. A null URL or any
	 * exception shows the failure message.
	 */
	public void createSupportTicket(final String subject, final String description) {
		try {
			final File tempZipFile = File.createTempFile("ri.log.", ".zip");
			packFiles(tempZipFile);
			final URL ticketUrl = connection.createSupportTicket(subject, description, tempZipFile);
			if (ticketUrl != null) {
				log.info(String.format("Support ticket created: %s", ticketUrl));
				String ticketId = "?";
				final Matcher matcher = Pattern.compile(".+/(\\d+)").matcher(ticketUrl.toString());
				if (matcher.matches()) {
					ticketId = matcher.group(1);
				}
				publishMessage(MessageListener.MessageType.INFO, Messages.m_("A support ticket (#{0}) has been created. A support representative will send you a personal response.\nWe have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.", ticketId, appModel.getUserName()));
				mainPanelController.getSupportSlidingPanel().reset();
				return;
			}
		}
		catch (final Exception ex) {
			log.error("Error creating support ticket", ex);
		}
		publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@vendor.example."));
	}

	@Override
	public void settingsChanged(final AppModel appModel) {
		// Applies changed settings on the FX thread. It updates the replay flag, restarts the
		// max-roast timer with the remaining time and refreshes the chart ranges. It also shows or
		// hides the alarms button, resumes or suspends the alarm service and reconfigures alarm
		// toasts.
		Platform.runLater(() -> {
			if (!state.getRoastInProgress()) {
			}
			state.setReplayEnabled(appModel.getPreferences().isReplayEnabled());
			if (Objects.nonNull(roastingModel)) {
				// Remaining time is the maximum minus the current duration: 900000 and 300000 give
				// a 600000 ms timer.
				startStopRoastingTimer(appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue());
			}
			updateRoastChart();
			// toggle alarm sidebar button
			final AlarmService alarmService = alarmController.getAlarmService();
			final Button alarmsSidebarButton = mainPanelController.getAlarmsSidebarButton();
			final AlarmsSidebar alarmsSlidingPanel = mainPanelController.getAlarmsSlidingPanel();
			final boolean alarmsEnabled = appModel.getPreferences().isSoundAlarmOnEventsEnabled();
			alarmsSidebarButton.setVisible(alarmsEnabled);
			if (alarmsEnabled) {
				alarmService.resume();
			}
			else {
				alarmService.suspend();
			}
			alarmController.setToastNotificationEnabled(appModel.getPreferences().isAlarmsToastNotificationEnabled());
			alarmController.setToastNotificationAction(new ActionBuilder(Messages.m_("Show alerts log"), (e) -> {
				alarmsSlidingPanel.setManageSelected(false);
				if (!alarmsSlidingPanel.isVisible()) {
					alarmsSidebarButton.fire();
				}
			}).build());
			// Unbinding first allows rebinding on every settings change. Toasts are suspended
			// while the alarms sidebar is visible.
			alarmController.toastNotificationSuspendedProperty().unbind();
			alarmController.toastNotificationSuspendedProperty().bind((ObservableValue) alarmsSlidingPanel.visibleProperty());
			// add alarms border handler to between batch panel
			if ((appModel.getBetweenBatchModel() != null) && appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
				// The between-batch chart gets the alarms border only when the protocol is enabled
				// and a model exists.
				AlarmsUtil.addAlarmsBorderHandler(mainPanelController.getBetweenBatchPanel().getChartWrapper().getChartViewer(), alarmController);
			}
		});
	}

	@Override
	public void tasksReceived(final Collection<WorkerTask> tasks) {
		log.info(MessageFormat.format("{0} tasks received", tasks.size()));
		Platform.runLater(() -> mainPanelController.populateTasksPanel(tasks));
	}

	@Override
	public void dataReceived(final Data data) {
		Platform.runLater(() -> {
			// Worker list
			mainPanelController.getPreparationPanel().getUserPanel().populateWorkerSelection(data.getWorkers(), appModel.getSelectedRoastingPerson() != null ? appModel.getSelectedRoastingPerson() : UserPanel.CURRENT_USER_SELECTION);

			// Scheduled List
			final Long lastScheduleId = appModel.getCurrentScheduleId();
			// The current schedule id is read before the selection is cleared. Clearing can
			// trigger the production-list listener, which resets the current schedule when it was
			// the deselected one.
			final Scheduled lastSchedule = (Scheduled) appModel.getScheduledRoasts().get(lastScheduleId);
			boolean scheduledSelected = false;
			if (mainPanelController.getProductionList().getSelectionModel().getSelectedItem() instanceof Scheduled) {
				scheduledSelected = true;
				mainPanelController.getProductionList().getSelectionModel().clearSelection();
			}
			mainPanelController.populateProductionPanel(appModel.getScheduledRoasts().values(), state);
			if (!state.getRoastInProgress()) {
				int i = 0;
				final Long[] lotIds = new Long[mainPanelController.getPreparationPanel().getSelectedLots().length];
				for (final Lot lot : mainPanelController.getPreparationPanel().getSelectedLots()) {
					lotIds[i++] = lot != null ? lot.getId() : null;
				}
				resetProfiles();
				mainPanelController.getPreparationPanel().resetLots(appModel, lotIds);
			}
			// A schedule that still exists is selected again. One that vanished is reset, and
			// outside a roast the profile selection is cleared with it.
			if (lastSchedule != null) {
				if (scheduledSelected) {
					mainPanelController.getProductionList().getSelectionModel().select(lastSchedule);
				}
				selectSchedule(lastSchedule);
			}
			else if (lastScheduleId != null) {
				resetSchedule();
				if (!state.getRoastInProgress()) {
					mainPanelController.getPreparationPanel().getProfileSelect().getSelectionModel().clearSelection();
				}
			}
			mainPanelController.getProductionList().refresh();
		});
	}

	@Override
	public void roastsUploaded(final int count) {
		Platform.runLater(() -> {
			mainPanelController.getProductionPanel().setSyncSuccessful(count >= 0);
			mainPanelController.populateProductionPanel(appModel.getRecentRoasts());
		});
		syncTasks();
	}

	/**
	 * One-shot timer in milliseconds; negative delays are clamped to 0. The toast appears only if
	 * a roast is still in progress when it fires.
	 */
	private void startStopRoastingTimer(int delay) {
		stopStopRoastingTimer();

		stopRoastingTimer = new Timeline(new KeyFrame(new Duration(Math.max(0, delay)),
				e -> {
					if (state.getRoastInProgress()) {
						ToastNotification.create()
							.title(Messages.m_("Roast duration exceeded"))
							.text(Messages.m_("This roast seems to have run past the set time! You may want to stop roasting."))
							.showInfo();
					}
				}));
		stopRoastingTimer.play();
	}

	private void stopStopRoastingTimer() {
		if (stopRoastingTimer != null) {
			stopRoastingTimer.stop();
			stopRoastingTimer = null;
		}
	}

	@Override
	public void roastingStarted(RoastingModel roastingModel) {
		startStopRoastingTimer(this.appModel.getPreferences().getMaxRoastingTime() +
				(AppModel.AutoStartMode.AUTO_DETECTION.equals(this.appModel.getAutoStartMode()) ? 60 * 1000 : 0));
		controlFutures.stream().forEach(f -> f.cancel(false));
		controlFutures.clear();
	}

	@Override
	public void roastingForced(RoastingModel roastingModel) {
		assert Platform.isFxApplicationThread();

		startStopRoastingTimer(this.appModel.getPreferences().getMaxRoastingTime()
				- (int) roastingModel.getDuration().longValue());

		mainPanelController.getPrimaryButton().setGraphic(Icon.STOP.load());
		mainPanelController.getPrimaryButton().setText(Messages.m_("Stop"));
		mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
		mainPanelController.getPrimaryButton().setTooltip(
				new Tooltip(Messages.m_("Stop"), KeyboardShortcut.SHIFT_ENTER));
		roastChartWrapper.getChart().setStartMarker(roastingModel.getStartOffset());
		state.setPhase(JavaFxApplicationState.Phase.ROASTING);

		finishBetweenBatchModel();
	}

	@Override
	public void roastingAborted(RoastingModel roastingModel) {
		stopStopRoastingTimer();
	}

	@Override
	public void roastingStopped(RoastingModel roastingModel) {
		assert Platform.isFxApplicationThread();

		stopStopRoastingTimer();

		roastChartWrapper.getChart().setEndMarker(roastingModel.getDuration());

		state.setPhase(JavaFxApplicationState.Phase.STOPPED);

		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			long minBetweenBatchUpperBound = (roastingModel.getDuration() / 1000) + 4*60;
			if (roastChartWrapper.getChart().getTimeRangeUpperBound() < minBetweenBatchUpperBound) {
				roastChartWrapper.getChart().setTimeRangeUpperBound(minBetweenBatchUpperBound);
			}
			roastChartWrapper.getChart().setBetweenBatchAnnotation(roastingModel.getDuration(), roastingModel.getDuration() + 900000L);
		}

		PredictionPanel predictionPanel = roastChartWrapper.getPredictionPanel();

		// disable autopredictions
		predictionPanel.beanPredictionOnProperty().set(false);
		predictionPanel.firstCrackPredictionOnProperty().set(false);
		predictionPanel.flickPredictionOnProperty().set(false);
	}

	@Override
	public void roastingFinalized(RoastingModel roastingModel) {
	}

	@Override
	public void startDetected(RoastingModel model, Date startDate) {
		roastingManager.forceStart(model, startDate);
	}

	@Override
	public void truningPointDetected(RoastingModel model, Date turningPointDate) {
		model.setTurningPoint(turningPointDate);
		long time = turningPointDate.getTime() - model.getStartDate().getTime();
		Platform.runLater(() -> roastChartWrapper.getChart().addTimeMarker(time, Messages.m_("Turning point")));
	}

	@Override
	public void endDetected(RoastingModel model, Date endDate) {
		Platform.runLater(() -> {
			Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Curve analyzer"),
				Messages.m_("End of roast detected! Do you want to stop roasting?"), "button--warning", ButtonType.YES, ButtonType.NO);
			alert.resultProperty().addListener(e -> {
				if (ButtonType.YES.equals(alert.getResult())) {
					model.setEndDate(endDate);
					stopRoasting();
				}
			});
			JavaFxUtil.center(application.getStage(), alert).show();
		});
	}

	@Override
	public void autoStart() {
		if (!this.mainPanelController.getAutoStartReady()) {
			return;
		}

		log.info("Roast Auto Start detected");
		if (state.getRoastInProgress()) {
			return;
		}
		Platform.runLater(() -> startRoasting());
	}

	@Override
	public void autoStop() {
		if (!this.mainPanelController.getAutoStartReady()) {
			return;
		}

		log.info("Roast Auto End detected");
		if (roastingModel == null || !JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
			return;
		}

		Platform.runLater(() -> stopRoasting());
	}

	private void resetChartAxesHandler(ActionEvent e) {
		resetChartAxes();
	}

	private void openPasswordForgottenPage(URI passwordForgottenUri, ActionEvent e) {
		application.getHostServices().showDocument(passwordForgottenUri.toString());
	}

	/**
	 * The offset is the new end time minus the duration: 590000 against 600000 gives -10000.
	 */
	private void onBetweenBatchOffsetChanged(ObservableValue observable, Long oldValue, Long newValue) {
		appModel.getBetweenBatchModel().setOffset(newValue - roastingModel.getDuration());
	}

	private void onFinishRequested(ActionEvent e) {
		finishRoasting();
	}

	/**
	 * Switches only when the choice really changed, and closes the popup either way.
	 */
	private void onProfileSelected(ObservableValue observable, Profile oldValue, Profile newValue) {
		if (oldValue != newValue) {
			switchProfile(newValue);
		}
		profilePopup.hide();
	}

	private void onAbortRequested(ActionEvent e) {
		abortRoasting();
	}

	private void onForceStartRequested(ActionEvent e) {
		forceStart();
	}

	/**
	 * Turning prediction off detaches the listener, clears its predictions and removes the
	 * prediction annotation. Turning it on attaches it again.
	 */
	private void onPredictionOnChanged(CurveModel curveModel, CurvePredictionListener predictionListener,
				ObservableValue observable, Boolean oldValue, Boolean newValue) {
		if (!newValue) {
			curveModel.removeListener(predictionListener);
			predictionListener.clear();
			roastChartWrapper.getChart().removePredictionAnnotation();
		} else {
			curveModel.addListener(predictionListener);
		}
	}

	private void onChartPreferencesRequested(ActionEvent e) {
		showChartPreferences();
	}

	/**
	 * In connected-override mode a primary-button click during SETUP fires the start action, even
	 * when the button would otherwise not act. The event is consumed.
	 */
	private void onStartPanelMouseClick(MouseEvent e) {
		if (e.getButton() == MouseButton.PRIMARY && mainPanelController.isConnectedOveride()
				&& JavaFxApplicationState.Phase.SETUP.equals(state.getPhase())) {
			e.consume();
			mainPanelController.getPrimaryButton().fire();
		}
	}

	private void onStartClicked(ActionEvent e) {
		startRoasting();
	}

	private void onStartTriggered(ActionEvent e) {
		startRoasting();
	}

	private void onReplayRequested(ActionEvent e) {
		replayRoasting();
	}

	private void focusPreparationPanel(WindowEvent e) {
		mainPanelController.getPreparationPanel().requestFocus();
	}

	private void onReplayersPausedChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		// Replayers are paused exactly when replaying is off.
		replayers.forEach(r -> r.setPaused(!newValue));
	}

	private void onWarningDismissed(MessageBox warningPanel, ActionEvent e) {
		mainPanelController.removeMessagePanel(warningPanel);
	}

	private void onConnectedChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		// When roast-in-progress turns on, the status shows the roast's profile; on every other
		// change it is cleared.
		if (!oldValue && newValue) {
			updateStatus((Profile) roastingModel.getData().getProfiles().get(roastingModel.getRoast().getProfile()));
		} else {
			updateStatus(null);
		}
	}

	private void onPopupKeyPressed(KeyEvent e) {
		if (e.getCode() == KeyCode.ESCAPE) {
			profilePopup.hide();
			e.consume();
		}
	}

	private void onSupportTicketSubmitted(SupportSidebar supportSlidingPanel, ActionEvent e) {
		createSupportTicket(supportSlidingPanel.getSubject(), supportSlidingPanel.getDescription());
	}

	private void onProfileChanged(ObservableValue observable, Profile oldValue, Profile newValue) {
		// Applies a newly chosen profile. The start weight takes the batch size converted to the
		// weight unit. The lot slots take the first lot of each component that has one, packed
		// from the front: three components where the second has none give [first, third, null]. A
		// null profile leaves one empty slot.
		Profile profile = newValue;
		appModel.setSelectedProfile(profile);
		mainPanelController.populateStartPanel(appModel);
		Long[] componentLotIds;
		if (profile != null) {

			if (profile.getBatchSize() != null) {
				mainPanelController.getPreparationPanel().setStartWeight(
						profile.getBatchSize().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
			}

			componentLotIds = new Long[Math.max(1, profile.getComponents().size())];
			int i = 0;
			for (BlendComponent component : profile.getComponents()) {
				if (!component.getLotIds().isEmpty()) {
					componentLotIds[i++] = component.getLotIds().iterator().next();
				}
			}
		}
		else {
			componentLotIds = new Long[1];
		}

		mainPanelController.getPreparationPanel().resetLots(appModel, componentLotIds);
		mainPanelController.setStartPanelReference(profile, appModel);

		BetweenBatchPanel bbp = mainPanelController.getBetweenBatchPanel();

		BetweenBatchChartWrapper bbpcw = bbp.getChartWrapper();

		// The between-batch menu and dimming are wired only once its chart exists.
		if (bbpcw != null) {
			bbp.getRestartMenuItem().setOnAction(event -> resetBetweenBatchLog((ActionEvent)event));
			bbp.getStopMenuItem().setOnAction(event -> stopBetweenBatchLog((ActionEvent)event));
			bbp.dimmedProperty().bind(state.betweenBatchStoppedProperty());
			AlarmsUtil.addAlarmsBorderHandler(bbpcw.getChartViewer(), alarmController);
		}
	}

	private void onOverrideKeyReleased(KeyEvent k) {
		// The connected override is cleared when Control or Alt is released, or when R is
		// released.
		this.shiftDown.set(k.isShiftDown());
		if  (!k.isControlDown() || !k.isAltDown() || KeyCode.R == k.getCode()) {
			mainPanelController.setConnectedOveride(false);
		}
	}

	private void onOverrideKeyPressed(KeyEvent k) {
		// Control with Alt, or Control with R, turns on the connected override that
		// onStartPanelMouseClick checks.
		this.shiftDown.set(k.isShiftDown());
		if  (k.isControlDown() && (k.isAltDown() || KeyCode.R == k.getCode())) {
			mainPanelController.setConnectedOveride(true);
		}
	}

	private void onProfileButtonAction(ActionEvent e) {
		showProfilePopup((Node) e.getSource());
	}

	private void onTasksEdited(javafx.scene.control.ListView.EditEvent e) {
		syncTasksBlocking();
	}

	private void onRoastingPersonChanged(ObservableValue observable, String oldValue, String newValue) {
		// The "current user" entry is compared by reference and stored as null.
		appModel.setSelectedRoastingPerson(UserPanel.CURRENT_USER_SELECTION == newValue ? null : newValue);
		mainPanelController.getPreparationPanel().getUserPanel().setUserInfo(appModel.getUserInfo());
		mainPanelController.getPreparationPanel().getUserPanel().setUserEmail(appModel.getUserName());
	}

	private void onPrintSelectedRoasts(ActionEvent e) {
		// Only Roast items among the selected entries are printed; schedules are skipped.
		if (this.mainPanelController.getProductionList().getSelectionModel().getSelectedIndices().size() > 0) {
			Roast[] selectedRoasts = this.mainPanelController.getProductionList().getSelectionModel().getSelectedItems()
					.stream().filter(i -> i instanceof Roast).map(i -> (Roast)i).toArray(s -> new Roast[s]);
			printRoastsCustom(selectedRoasts);
		}
	}

	private ListCell createProductionListCell(ListView listView) {
		return new ProductionListCell();
	}

	private void hideRoastInfoWindow(ActionEvent e) {
		this.roastInfoWindow.hide();
	}

	/**
	 * Stops the sound only when the preferences test sound is the one playing.
	 */
	private static void stopTestSound(WindowEvent e) {
		SoundManager soundManager = SoundManager.get();
		if (soundManager.isPlaying(SmartPreferencesPage.TEST_SOUND_IDENTIFIER)) {
			soundManager.stop();
		}
	}

	private void onStartMarkerChanged(ObservableValue observable, Long oldValue, Long newValue) {
		roastChartWrapper.getChart().setStartMarker(newValue);
	}

	private void onEndMarkerChanged(ObservableValue observable, Long oldValue, Long newValue) {
		roastChartWrapper.getChart().setEndMarker(newValue);
	}

	/**
	 * Prints on the printer chosen in the custom window, at high quality and with zero margins.
	 * Each label is laid out in a throwaway stage that is shown and hidden, then printed off the
	 * FX thread. The printer, orientation and label size are saved as defaults for the next time.
	 */
	private void printCustomLabels(Roast[] roasts, AppModel model, ActionEvent e) {
		printWindow.hide();

		Printer printer = printWindowController.getSelectedPrinter();
		PrinterJob printerJob = PrinterJob.createPrinterJob(printer);
		String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
		if (roasts.length > 1) {
			jobName += " + " + (roasts.length - 1);
		}
		printerJob.getJobSettings().setJobName(jobName);
		printerJob.getJobSettings().setPrintQuality(PrintQuality.HIGH);

		Paper paper = PrintHelper.createPaper("CustomLabel",
			printWindowController.getWidth(),
			printWindowController.getHeight(),
			JavaFxUtil.toPrintUnit(printWindowController.getUnit()));

		PageLayout pageLayout = printer.createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
		printerJob.getJobSettings().setPageLayout(pageLayout);
		log.info(String.format("Printing job %s to %s ", printerJob.getJobSettings().getJobName(), printerJob.getPrinter()));

		List<RoastLabel> labels = new ArrayList<>();

		for (Roast roast : roasts) {
			RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast),
					new QrCodeRenderer(model.getPreferences().getPrintFontSize() * 30,
							model.getPreferences().getPrintFontSize() * 30, 0.25));
			roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
			roastLabel.setPrefHeight(pageLayout.getPrintableHeight());

			Scene scene = new Scene(roastLabel, pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
			// we also need to show the scene, before we can print anything
			scene.getStylesheets().add(STYLE_SHEET);
			scene.getRoot().setStyle(String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));

			Stage stage = new Stage();
			stage.setScene(scene);

			stage.show();
			stage.hide();

			labels.add(roastLabel);
		}

		// store the chosen print settings as defaults
		preferences.getPreferences().put("PrinterJob.printer", printerJob.getPrinter().getName());
		preferences.getPreferences().put("PrinterJob.orientation", pageLayout.getPageOrientation().name());
		preferences.getPreferences().putDouble("PrintDialog.pageFormat.width", printWindowController.getWidth());
		preferences.getPreferences().putDouble("PrintDialog.pageFormat.height", printWindowController.getHeight());

		printRegions(printerJob, labels.toArray(new Region[labels.size()]));
	}

	private void previewCustomLabel(AppModel model, Roast[] roasts, ActionEvent e) {
		// The preview shows only the first roast's label.
		previewRoast(RoastLabel.toData(model, roasts[0]), model.getPreferences().getPrintFontSize());
	}

	private void printRoastsFromWindow(AppModel model, Roast[] roasts, ActionEvent e) {
		printWindow.hide();
		printRoasts(model, roasts);
	}

	private void closeKeyboardShortcuts(ActionEvent e) {
		keyboardShortcutsWindow.close();
	}

    // Shortcuts

    private void handleKeyboardShortcut(KeyEvent e) {
        // During a roast: Ctrl+Esc aborts in any phase, Ctrl+Enter forces the start while
        // detecting, and Shift+Enter fires the primary (stop) button while roasting, so any stop
        // countdown still applies. Ctrl+1 to 3 add first crack, second crack and colour change at
        // the current duration; Ctrl+4 and 5 record the gas or airflow value or beep.
        // Shift+Ctrl+Enter saves when stopped.
        if (state.getRoastInProgress()) {
            if (KeyboardShortcut.CTRL_ESC.match(e)) {
                abortRoasting();
                e.consume();
            } else if (state.getPhase().equals(JavaFxApplicationState.Phase.DETECTING)) {
                if (KeyboardShortcut.CTRL_ENTER.match(e)) {
                    forceStart();
                    e.consume();
                }
            } else {
                if (state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
                    if (KeyboardShortcut.SHIFT_ENTER.match(e)) {
                        mainPanelController.getPrimaryButton().fire();
                        e.consume();
                    } else if (KeyboardShortcut.CTRL_1.match(e)) {
                        roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "firstCrack", null));
                    } else if (KeyboardShortcut.CTRL_2.match(e)) {
                        roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "secondCrack", null));
                    } else if (KeyboardShortcut.CTRL_3.match(e)) {
                        roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "colorChange", null));
                    } else if (KeyboardShortcut.CTRL_4.match(e)) {
                        commentForMeasure("gas").
                                ifPresentOrElse(c -> roastingModel.addComment(c),
                                        Toolkit.getDefaultToolkit()::beep);
                    } else if (KeyboardShortcut.CTRL_5.match(e)) {
                        commentForMeasure("airflow").
                                ifPresentOrElse(c -> roastingModel.addComment(c),
                                        Toolkit.getDefaultToolkit()::beep);
                    }
                } else if (state.getPhase().equals(JavaFxApplicationState.Phase.STOPPED)) {
                    if (KeyboardShortcut.SHIFT_CTRL_ENTER.match(e)) {
                        finishRoasting();
                        e.consume();
                    }
                }
            }

            // Shift+Ctrl+A pauses or resumes a started replay in any roast phase.
            if (state.isReplayStarted() &&
                    KeyboardShortcut.SHIFT_CTRL_A.match(e)) {
                mainPanelController.getReplaySwitch().toggle();
                e.consume();
            }
        } else {
            // Outside a roast, Ctrl+Enter in SETUP fires the primary button, which is Start or
            // Replay.
            if (KeyboardShortcut.CTRL_ENTER.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.SETUP)) {
                mainPanelController.getPrimaryButton().fire();
                e.consume();

            }
        }
        // Escape stops a playing sound and clears the visual alarm of the alarm that played it.
        if (KeyboardShortcut.ESC.match(e) && SoundManager.get().isPlaying()) {
            String soundId = SoundManager.get().getCurrentlyPlayingIdentifier();
            SoundManager.get().stop();
            if (soundId != null) {
                alarmController.getTriggeredAlarms().stream().filter(holder -> soundId.equals(holder.getIdentifier())).findFirst().ifPresent(holder -> {
                    holder.clearVisualFeedback();
                });
            }
            e.consume();
        } else if (KeyboardShortcut.CTRL_P.match(e)) {
            mainPanelController.getProductionPanel().getBulkPrintButton().fire();
        } else if (KeyboardShortcut.CTRL_R.match(e)) {
            resetChartAxes();
            e.consume();
        } else if (KeyboardShortcut.CTRL_ARROW_LEFT.match(e)) {
            // Ctrl+Left cycles the control toolbar from show-all to gas to hide-all and back to
            // show-all. Ctrl+Right cycles the other way.
            if (mainPanelController.getControlToggleBar().getToggleButtonShowAll().isSelected()) {
                mainPanelController.getControlToggleBar().getToggleButtonGas().fire();
            } else if (mainPanelController.getControlToggleBar().getToggleButtonGas().isSelected()) {
                mainPanelController.getControlToggleBar().getToggleButtonHideAll().fire();
            } else {
                mainPanelController.getControlToggleBar().getToggleButtonShowAll().fire();
            }
            e.consume();
        } else if (KeyboardShortcut.CTRL_ARROW_RIGHT.match(e)) {
            if (mainPanelController.getControlToggleBar().getToggleButtonHideAll().isSelected()) {
                mainPanelController.getControlToggleBar().getToggleButtonGas().fire();
            } else if (mainPanelController.getControlToggleBar().getToggleButtonGas().isSelected()) {
                mainPanelController.getControlToggleBar().getToggleButtonShowAll().fire();
            } else {
                mainPanelController.getControlToggleBar().getToggleButtonHideAll().fire();
            }
            e.consume();
        }


        // +/- change the gas whenever its slider is visible; the arrow keys do so only while
        // roasting.
        if (mainPanelController.getGasControl().isVisible() &&
                (KeyboardShortcut.ADD.match(e) || (JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase()) && KeyboardShortcut.ARROW_UP.match(e)))) {
            if (log.isDebugEnabled()) log.debug(String.format("Increasing gas manually by shortcut %s", e.getCode()));
            e.consume();
            mainPanelController.getGasControl().inc();
        } else if (mainPanelController.getGasControl().isVisible() &&
                (KeyboardShortcut.SUBTRACT.match(e) || (JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase()) && KeyboardShortcut.ARROW_DOWN.match(e)))) {
            if (log.isDebugEnabled()) log.debug(String.format("Decreasing gas manually by shortcut %s", e.getCode()));
            e.consume();
            mainPanelController.getGasControl().dec();
        }
    }

    private void openReleaseNotes(ActionEvent e) {
        // Opens the release notes in the browser through host services.
        application.getHostServices().showDocument("https://download.vendor.example/releasenotes.html");
    }

    private void openHelp(ActionEvent e) {
        application.getHostServices().showDocument("https://help.vendor.example");
    }

    private void onExportFiles(ActionEvent e) {
        exportFiles();
    }

    private void openUri(URI uri, ActionEvent e) {
        application.getHostServices().showDocument(uri.toString());
    }

    private void onClose(ActionEvent e) {
        close();
    }

    private void onLogout(ActionEvent e) {
        logout();
    }

    private void onShowPreferences(ActionEvent e) {
        showPreferences(e);
    }

    private void onSyncAll(ActionEvent e) {
        syncAll();
    }

    private void onClosePreferences(ActionEvent ce) {
        preferencesWindow.hide();
    }

    private void onSavePreferences(ActionEvent se) {
        savePreferences();
    }

    private void onClearHints(ActionEvent re) {
        appModel.getHints().clear();
    }

    private void onStopRoastingClicked(ActionEvent e) {
        stopRoasting();
    }

    private void onStopRoastingConfirmed(ActionEvent e) {
        stopRoasting();
    }

    /**
     * Runs every second on the FX thread. It refreshes the last-sync text, ambient temperature and
     * status panels, and advances and limits the between-batch timer. During a roast it also
     * updates the timers, the upcoming-comments sidebar, automatic event marking, reference
     * comment history and the phase bands.
     */
    private void updateStatusDisplay(ActionEvent e) {
        String lastSynced = appModel.getSyncTime() > 0 ? prettyTime.format(new Date(appModel.getSyncTime())) : Messages.m_("Never");
        state.setLastSynced(Messages.m_("Last synced: {0}", lastSynced));

        Measure ambientTemperature = measurementHub.getAmbientTemperature();
        if (ambientTemperature != null) {
            mainPanelController.setSourceStatusValue(ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS)));
        }

        if (roastingModel != null && roastingModel.getEndDate() == null) {
            // Status comes from the roast model until it has an end date, and from the hub's live
            // readings otherwise.
            mainPanelController.updateStatusPanels(roastingModel);
        } else {
            mainPanelController.updateStatusPanels(measurementHub);
        }

        if (appModel.getBetweenBatchModel() != null && !state.isBetweenBatchStopped()) {
            // Between-batch time uses the hub's clock. Past 900000 ms (15 minutes) the log stops
            // and a toast is shown once, since stopping sets the flag this branch checks.
            long betweenBatchTime = measurementHub.getTime() - appModel.getBetweenBatchModel().getStartDate().getTime();
            mainPanelController.getBetweenBatchTimerLabel().setTime(betweenBatchTime > 0 ? betweenBatchTime : 0);
            // stop the between batch log after 15 minutes
            if (betweenBatchTime > 900000L && !state.isBetweenBatchStopped()) {
                stopBetweenBatchLogAndNotify();
            }
        }

        if (roastingModel != null) {
            long duration;
            if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                // After stopping, the shown duration is the finish form's trimmed range.
                duration = finishPanel.getEndTime() - finishPanel.getStartTime();
            } else {
                duration = roastingModel.getDuration();
            }

            mainPanelController.getTimerLabel().setTime(duration);

            Roast reference = roastingModel.getData().getReferences().get(roastingModel.getRoast().getProfile());

            if (reference != null && roastingModel.getCurves().containsKey("beanTemperature")) {
                mainPanelController.getCommentsPanel().setVisible(true);
                // One slot more than the configured count, because slot 0 shows the last past
                // comment: a setting of 3 gives 4 labels.
                int expectedMaxComments = appModel.getPreferences().getNumCommentsSidebar() + 1;
                initUpcomingCommentsPanel(expectedMaxComments);

                VBox commentsPanel = mainPanelController.getUpcomingCommentsPanel();
                Measure currentTemp = roastingModel.getTempAtTime(duration);

                Collection<RoastingComment> comments = reference.getCommentsWithControl();

                CommentLabel pastCL = (CommentLabel) commentsPanel.getChildren().get(0);
                // The past slot shows the latest sidebar-enabled reference comment before the
                // current time, or is reset when there is none.
                comments.stream().filter(c -> appModel.isCommentEnabledInSidebar(c)).filter(c -> c.getTime() < duration).sorted(Collections.reverseOrder(new RoastingComment.TimeComparator())).limit(1).findFirst().
                        ifPresentOrElse(c -> {
                            Measure commentTemperature = Optional.ofNullable(reference.getTempAtTime(c.getTime())).map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS))).orElse(null);
                            pastCL.init(c, commentTemperature, roastingModel, duration, state);
                        }, () -> pastCL.reset());

                // Upcoming comments are the first N sidebar-enabled ones at or after the current
                // time, in the order the reference returns them.
                List<RoastingComment> upcomingComments = comments.stream().filter(c -> appModel.isCommentEnabledInSidebar(c)).filter(c -> c.getTime() >= duration).limit(appModel.getPreferences().getNumCommentsSidebar()).collect(Collectors.toList());

                // Walking from the last slot down keeps lower indexes stable while surplus labels
                // are removed. With 4 labels and one upcoming comment, slots 3 and 2 are removed
                // and slot 1 is filled. The next tick's initUpcomingCommentsPanel restores the
                // count.
                for (int i = expectedMaxComments - 1; i >= 1; i--) {
                    CommentLabel cLabel = (CommentLabel) commentsPanel.getChildren().get(i);
                    if (i <= upcomingComments.size()) {
                        RoastingComment comment = upcomingComments.get(i - 1);
                        Measure commentTemperature = Optional.ofNullable(reference.getTempAtTime(comment.getTime())).map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS))).orElse(null);
                        cLabel.init(comment, commentTemperature, roastingModel, duration, state);
                    } else if (i == 1 && upcomingComments.isEmpty()) {
                        cLabel.reset();
                    } else {
                        commentsPanel.getChildren().remove(i);
                    }
                }

                // Auto-marking looks for a reference event in EVENTS_AUTO_MARK that is
                // chart-enabled and not yet marked or present in the roast. binarySearch requires
                // that array to be sorted. Only the first such event is handled per tick.
                if (appModel.getPreferences().isEventAutoMarking()) {
                    for (RoastingComment comment : reference.getComments()) {
                        if (comment.getEvent() != null &&
                                !state.getAutoMarkedEvents().contains(comment.getEvent()) &&
                                Arrays.binarySearch(Defaults.EVENTS_AUTO_MARK, comment.getEvent()) >= 0 &&
                                appModel.isCommentEnabledInChart(comment) &&
                                roastingModel.getEventTime(comment.getEvent()) == null) {
                            // After the turning point an event is marked at the current time once
                            // the current temperature reaches the reference temperature at that
                            // event. Before it, a copy of the reference comment, with its own
                            // time, is added once the duration passes that time.
                            if (roastingModel.getTurningPoint() != null) {
                                Measure commentTemp = reference.getTempAtTime(comment.getTime());
                                if (commentTemp != null && currentTemp != null && currentTemp.getAmount() >= commentTemp.getAmount()) {
                                    addAutoComment(new RoastingComment(duration, comment.getEvent(), comment.getText()));
                                }
                            } else if (duration >= comment.getTime()) {
                                addAutoComment(comment.clone());
                            }
                            break;
                        }
                    }
                }

                // Hiding history removes reference comments that are not standard events. With
                // commenting by temperature, and after the reference turning point, this happens
                // once the current temperature exceeds the reference temperature at the comment.
                // Otherwise it happens once the duration has passed the comment's time.
                if (appModel.getPreferences().isReferenceCommentHistoryHidden()) {
                    Long tpTime = reference.getEventTimes().get("turningPoint");
                    for (RoastingComment comment : reference.getComments()) {
                        if ((comment.getEvent() == null || Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) < 0)) {
                            if (appModel.getPreferences().isCommentingByTemp() && tpTime != null && duration > tpTime && comment.getTime() > tpTime) {
                                Measure commentTemp = reference.getTempAtTime(comment.getTime());
                                if (commentTemp != null && currentTemp != null && currentTemp.getAmount() > commentTemp.getAmount()) {
                                    roastChartWrapper.getChart().removeComment(comment, REFERENCE_CURVE_NAME);
                                }
                            } else if (duration > comment.getTime()) {
                                roastChartWrapper.getChart().removeComment(comment, REFERENCE_CURVE_NAME);
                            }
                        }
                    }
                }

            } else {
                mainPanelController.getCommentsPanel().setVisible(false);
            }

            // The secondary timer shows Development time since first crack, with the development
            // ratio as a percentage. In MODULATION mode without first crack it shows Maillard time
            // since colour change. Duration 600000 with first crack at 480000 shows 120000 ms.
            // After stopping, the finish form's start time is added back.
            AppModel.TimerType timerType = appModel.getPreferences().getTimerType();
            if (timerType != null && !AppModel.TimerType.NONE.equals(timerType)) {
                String text = Messages.m_("n/a");
                Long time = null;

                Long firstCrackTime = roastingModel.getEventTime("firstCrack");
                mainPanelController.getPercentageLabel().setVisible(firstCrackTime != null);
                if (firstCrackTime != null) {
                    text = Messages.m_("Development");
                    time = duration - firstCrackTime;
                    if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                        time = time + finishPanel.getStartTime();
                    }
                    Measure developmentTimeRatio = roastingModel.calcDevelopmentTimeRatio(duration, time);
                    if (developmentTimeRatio != null) {
                        mainPanelController.getPercentageLabel().setPercentage(developmentTimeRatio.getAmount() / 100.0);
                    }
                } else if (AppModel.TimerType.MODULATION.equals(timerType)) {
                    Long colorChangeTime = roastingModel.getEventTime("colorChange");
                    if (colorChangeTime != null) {
                        text = Messages.m_("Maillard");
                        time = duration - colorChangeTime;
                        if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                            time = time + finishPanel.getStartTime();
                        }
                    }
                }

                mainPanelController.getSecondaryTimerLabel().setVisible(time != null);
                if (time != null && time >= 0) {
                    mainPanelController.getSecondaryTimerLabel().setText(text);
                    mainPanelController.getSecondaryTimerLabel().setTime(time);
                }

                // The phase bands follow the live events every second in modulation mode.
                if (AppModel.TimerType.MODULATION.equals(timerType)) {
                    updateModulationStages();
                }
            }
        } else {
            mainPanelController.getCommentsPanel().setVisible(false);
        }
    }

    // The first click starts a countdown; a second click before it ends confirms the stop.
    private class ConfirmStopHandler implements EventHandler<ActionEvent> {

        /**
         * The wrapped stop action, run only on the confirming second click.
         */
        private final EventHandler<ActionEvent> delegate;
        private Animation animation;
        private String text;
        /**
         * End date captured at the first click. The roast ends at that moment, not at the
         * confirming click.
         */
        private Date stopDate;

        ConfirmStopHandler(EventHandler<ActionEvent> delegate) {
            this.delegate = delegate;
        }

        /**
         * Restores the original label and style only when a countdown is running.
         */
        public void reset(Button button) {
            if (animation != null) {
                animation.stop();
                animation = null;
                button.setText(text);
                button.setStyle(null);
            }
        }

        @Override
        public void handle(ActionEvent event) {

            Button button = (Button) event.getSource();

            // The first click starts the countdown: "3" at once, "2" and "1" a second apart, and a
            // reset after the third second. A second click within about three seconds sets the
            // captured end date and stops.
            if (animation == null) {
                stopDate = roastingModel.getCurrentEndDate();
                text = button.getText();
                button.setStyle("-fx-background-color: -fx-color-warning-50 !important");
                animation = new SequentialTransition(
                        new Timeline(new KeyFrame(Duration.ONE, e -> showConfirmIn3(button, (ActionEvent) e))),
                        new Timeline(new KeyFrame(Duration.seconds(1), e -> showConfirmIn2(button, (ActionEvent) e))),
                        new Timeline(new KeyFrame(Duration.seconds(1), e -> showConfirmIn1(button, (ActionEvent) e))),
                        new Timeline(new KeyFrame(Duration.seconds(1), e -> onCountdownEnd(button, (ActionEvent) e))));
                animation.play();
            } else {
                reset(button);
                roastingModel.setEndDate(stopDate);
                delegate.handle(event);
            }
        }

        private void onCountdownEnd(Button button, ActionEvent e) {
            reset(button);
        }

        private static void showConfirmIn1(Button button, ActionEvent e) {
            button.setText(Messages.m_("Confirm in {0}", 1));
        }

        private static void showConfirmIn2(Button button, ActionEvent e) {
            button.setText(Messages.m_("Confirm in {0}", 2));
        }

        private static void showConfirmIn3(Button button, ActionEvent e) {
            button.setText(Messages.m_("Confirm in {0}", 3));
        }
    }


    /**
     * List cell for the production list showing either a Roast or a Scheduled entry. One
     * productionEditor is shared by all cells, so while it holds unsaved changes no other roast
     * can be opened for editing. Only synced roasts are editable.
     */
    public class ProductionListCell extends AbstractListCell<Object> {

        private final ProductionLabel productionLabel = new ProductionLabel();

        ProductionListCell() {
            setPrefWidth(0);
            // The selected cell wraps its text.
            productionLabel.wrapTextProperty().bind(selectedProperty());
        }

        /**
         * Saves the edit remotely and locally, then refreshes the label, closes the editor,
         * refreshes the list and updates an open info window on the FX thread.
         */
        private void updateFinalValues(final Roast roast) {
            JavaFxController.this.updateFinalValues(roast);
            Platform.runLater(() -> {
                productionLabel.updateRoastData(roast);
                cancelEdit();
                mainPanelController.getProductionList().refresh();
                updateRoastInfo(roast);
            });
        }

        /**
         * An open info window showing this roast is refreshed; otherwise it is sent behind other
         * windows.
         */
        private void updateRoastInfo(Roast roast) {
            if (roastInfoWindow.isShowing()) {
                if (roast.getLot().getIdTag().equals(roastInfoPanel.getIdTag())) {
                    showRoastInfo(roast);
                } else {
                    Platform.runLater(() -> roastInfoWindow.toBack());
                }
            }
        }

        @Override
        public void startEdit() {
            // With unsaved changes, the list scrolls to the edited roast and the editor shows a
            // hint instead of opening another cell.
            if (productionEditor.isDirty()) {
                mainPanelController.getProductionList().scrollTo(productionEditor.getRoast());
                productionEditor.getUpdateLabel().setText(Messages.m_("Discard or save changes to close the batch!"));
                return;
            }
            super.startEdit();
        }

        @Override
        public void cancelEdit() {
            // Cancelling is ignored while changes are unsaved. forceCancelEdit below discards them
            // regardless.
            if (!productionEditor.isDirty()) {
                productionEditor.reset();
                super.cancelEdit();
            }
        }

        public void forceCancelEdit() {
            productionEditor.reset();
            super.cancelEdit();
        }

        @Override
        protected void initEditor(Object item) {
            // Synced roasts open the shared editor and receive this cell's save callback. Anything
            // else falls back to the viewer.
            if (item instanceof Roast && ((Roast) item).isSynced()) {
                productionEditor.startEditing((Roast) item, appModel, this::updateFinalValues);
                productionEditor.getCancelButton().setOnAction(e -> {
                    forceCancelEdit();
                });
                setGraphic(productionEditor);
            } else {
                initViewer(item);
            }
        }

        @Override
        protected void initViewer(Object item) {
            if (isEditing()) {
                cancelEdit();
            }
            setEditable(false);

            if (item instanceof Roast) {
                Roast roast = (Roast) item;
                setEditable(roast.isSynced());
                if (roast.getStartWeight() == null) {
                    setGraphic(new ProductionErrorLabel(
                            Messages.m_("Error loading file {0}", String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", roast.getStartDate()))
                    ));
                    return;
                }
                final LotConsistencyCheck check = appModel.getData().getChecks().get(roast.getLot().getId());
                int goalCount = -1;
                int errorCount = -1;
                if (check != null) {
                    goalCount = check.getCheckCount();
                    errorCount = check.getAlerts().size();
                }
                productionLabel.init(roast, goalCount, errorCount, appModel);

                MenuItem editButton = new MenuItem(Messages.m_("Edit roast"));
                editButton.setGraphic(Icon.EDIT.load());
                editButton.setOnAction(e -> startEdit());
                productionLabel.getContextMenu().getItems().add(editButton);

                MenuItem markAsReferenceMenuItem = new MenuItem(Messages.m_("Mark as reference"));
                markAsReferenceMenuItem.setGraphic(Icon.FAVOURITE.load());
                markAsReferenceMenuItem.setOnAction(e -> {
                    // Marking calls the server, records the mark time and persists the roast on
                    // the executor. Success refreshes the info window and starts a data sync;
                    // failure shows an error.
                    roastingManager.getExecutor().submit(new ProgressTask<Void>(application.getStage()) {
                        @Override
                        protected Void call() throws Exception {
                            Date markDate = new Date();
                            connection.markReference(roast.getProfile(), roast.getLot().getId());
                            roast.setMarkedAsReferenceDate(markDate);
                            try {
                                appModel.persistRoast(roast);
                            } catch (IOException e) {
                                throw new RuntimeException("Error persisting roast", e);
                            }
                            return null;
                        }

                        @Override
                        protected void succeeded() {
                            updateRoastInfo(roast);
                            syncData();
                        }

                        @Override
                        protected void failed() {
                            log.error("Error marking reference", getException());
                            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("Error marking reference:") + " " + getException().getMessage());
                        }
                    });
                });
                productionLabel.getContextMenu().getItems().add(markAsReferenceMenuItem);

                MenuItem printButton = new MenuItem("Print roast label");
                printButton.setAccelerator(KeyboardShortcut.CTRL_P.getKeyCodeCombination());
                printButton.setGraphic(Icon.PRINT.load());
                printButton.setOnAction(e -> printRoastsCustom(roast));
                productionLabel.getContextMenu().getItems().add(printButton);

                MenuItem editOnlineButton = new MenuItem(Messages.m_("Open in browser"));
                editOnlineButton.setGraphic(Icon.OPEN_OUT.load());
                editOnlineButton.setOnAction(e -> openOnline(roast));
                productionLabel.getContextMenu().getItems().add(editOnlineButton);

                MenuItem infoButton = new MenuItem(Messages.m_("Show roast info"));
                infoButton.setGraphic(Icon.INFO.load());
                infoButton.setOnAction(e -> showRoastInfo(roast));
                productionLabel.getContextMenu().getItems().add(infoButton);

                setGraphic(productionLabel);
            } else if (item instanceof Scheduled) {
                Scheduled scheduled = (Scheduled) item;
                Profile profile = appModel.getData().getProfiles().get(scheduled.getProfileId());
                productionLabel.init(scheduled, profile, appModel);
                // A scheduled entry appears selected exactly when its id equals the schedule
                // stored in the UI state.
                productionLabel.selectedProperty().bind(Bindings.createBooleanBinding(() -> Objects.equals(state.getScheduled(), scheduled.getId()), state.scheduledProperty()));
                setGraphic(productionLabel);
            } else {
                // Empty cells drop their graphic.
                productionLabel.resetLabels();
                setGraphic(null);
            }
        }
    }
}
