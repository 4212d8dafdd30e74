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
import org.ocpsoft.prettytime.PrettyTime;

public class JavaFxController
		implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener
{

	public static final String PREF_SELECTED_LOTS = "RoastingStartPanel.selectedLots";
	public static final String PREF_NOTIFICATION_INDEX = "notificationIndex";
	public static final String PREF_WHATS_NEW_IDENTIFIER = "whatsNewIdentifier";
	private static final int CHART_STORKE_WIDTH = 2;
	private static final String KEYBOARD_SHORTCUTS_WINDOW_ID = "KEYBOARD_SHORTCUTS_WINDOW_ID";
	private static final String PREFERENCES_WINDOW_ID = "PREFERENCES_WINDOW_ID";
	private static final String WHATS_NEW_WINDOW_ID = "WHATS_NEW_WINDOW_ID";
	private static final String BETWEEN_BATCH_TOAST_TAG = "BETWEEN_BATCH_TOAST_TAG";
	public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_( "beanTemperature" );


	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

	private final Log log = LogFactory.getLog( JavaFxController.class );
	private final PrettyTime prettyTime = new PrettyTime();

	private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor( new RenamingThreadFactory( "BlockingSync" ) );
	private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor( new RenamingThreadFactory( "Control" ) );

	private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final AtomicBoolean shiftDown = new AtomicBoolean();

	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;
	private final SyncService syncService;
	private final ComponentManager componentManager;
	private final AlarmController alarmController = new AlarmController();

	private MeasurementHub measurementHub;
	private volatile RoastingModel roastingModel;

	private Timeline timeline;

	private MainPanelController mainPanelController;

	private final ProductionEditor productionEditor = new ProductionEditor();

	private RoastChartWrapper roastChartWrapper;

	private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();

	private Runnable shutdownHook;

	private FinishPanel finishPanel;

	private Timeline stopRoastingTimer;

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

	private List<String> setupWarnings;

	private ButtonBarWindow keyboardShortcutsWindow;

	private WhatsNewDialog startUpWhatsNewDialog = null;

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
		MinusPlusIterator iterator = new MinusPlusIterator( 10 );
		long time = autoComment.getTime();
		while( iterator.hasNext() )
		{
			if( roastingModel.getComment( time ) == null )
			{
				roastingModel.addComment( new RoastingComment( time, autoComment.getEvent(), autoComment.getText() ) );
				state.getAutoMarkedEvents().add( autoComment.getEvent() );
				break;
			}
			time = autoComment.getTime() + iterator.next().intValue() * 1000L;
		}
	}


	private void startTimeline()
	{
		stopTimeline();
		timeline = new Timeline( new KeyFrame( Duration.seconds( 1 ), e -> _lambda$startTimeline$8( e ) ) );
		timeline.setCycleCount( Animation.INDEFINITE );
		timeline.play();
	}

	public void stopTimeline()
	{
		if( timeline != null )
		{
			timeline.stop();
		}
	}

	private EventHandler<ActionEvent> createStopHandler()
	{
		if( appModel.getPreferences().isStopRoastingConfirmationEnabled() )
		{
			return new ConfirmStopHandler( e -> _lambda$createStopHandler$9( e ) );
		}
		else
		{
			return e -> _lambda$createStopHandler$10( e );
		}
	}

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
		File demoRoastFile = new File( FileUtils.getUserDirectory(), "demo-roast.json" );

		if( isDemoModeActivated && !demoRoastFile.exists() )
		{

			shiftDown.set( false );

			JavaFxUtil.showAlert(
					Alert.AlertType.ERROR,
					application.getStage(),
					"File not found",
					String.format( "Demo file to " +
							" simulate roast curve not found!\nPut a roast file named \"%s\" in your home directory (%s).",
							new Object[]{ "demo-roast.json",
										  FileUtils.getUserDirectoryPath() } )
			);
			return;
		}

		Preferences jsonPreferences = appModel.getPreferences();
		UnitsPreferencesPage unitsPage = preferencesController.getPage( UnitsPreferencesPage.class );
		ConfigurationPreferencesPage configurationPage = this.preferencesController.getPage( ConfigurationPreferencesPage.class );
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

		interfacePreferencesPage.setBetweenBatchProtocolEnabled( jsonPreferences.isBetweenBatchProtocolEnabled());
		interfacePreferencesPage.setBetweenBatchProtocolEnabled( jsonPreferences.isBetweenBatchProtocolEnabled() );

		rorPreferencesPage.setRorSmoothing( jsonPreferences.getRorSmoothing() );
		rorPreferencesPage.setRor( jsonPreferences.getRor() );

		configurationPage.setMachines( appModel.getData().getMachines().values() );
		configurationPage.setMachine( appModel.getSelectedMachine() );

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

		generalPage.setResetHintsHandler( e -> _lambda$showPreferences$11( e ) );

		preferencesController.setSaveHandler( e -> _lambda$showPreferences$12( e ) );
		preferencesController.setCancelHandler( e -> _lambda$showPreferences$13( e ) );

		preferencesController.setDisablePartially( !JavaFxApplicationState.Phase.SETUP.equals( state.getPhase() ) );
		preferencesController.resetChangeLabels();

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

	private boolean isRestartRequired( Channel channel, Channel oldChannel )
	{
		if( channel.getSourceFactory() != null )
		{
			ConfigurationPreferencesPage configurationPage = preferencesController.getPage( ConfigurationPreferencesPage.class );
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


}
