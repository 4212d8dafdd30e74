package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.LabelsPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitsPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.util.model.Unit;
import jakarta.ws.rs.WebApplicationException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener,
        CsarDataListener, RoastingListener, RoastingAnalyzerListener,
        SettingsListener, AutoStartListener {
    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final SyncService syncService;
    private Stage preferencesWindow;
    private PreferencesWindowController preferencesController;

    private void savePreferences() {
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

            // setup sources
            Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
            for (Channel channel : configurationPage.getChannels()) {
                if (channel.getSourceFactory() == null) {
                    continue;
                }
                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp
                        .retrieveSingleton(channel.getSourceFactory());
                Channel previousChannel = appModel.getChannel(channel.getName());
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
                appModel.setSelectedMachine(configurationPage.getMachine());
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
                roastingManager.getExecutor().execute(syncTask);
                return;
            }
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

    private void updateAppModel() {
        Preferences jsonPreferences = appModel.getPreferences();
        ChartPreferencesPage chartPage = preferencesController
                .getPage(ChartPreferencesPage.class);
        if (!JavaFxApplicationState.Phase.ROASTING
                .equals(state.getPhase())) {
            UnitsPreferencesPage unitsPage = preferencesController
                    .getPage(UnitsPreferencesPage.class);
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
            if (locale != null) {
                preferences.getPreferences().put("locale", locale.toString());
            } else {
                preferences.getPreferences().remove("locale");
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
            appModel.updateAutoStartMode();
            jsonPreferences.setReferenceCommentHistoryHidden(chartPage.isReferenceCommentHistoryHidden());
            jsonPreferences.setGasCurveAsCommentsThreshold(chartPage.getGasCurveAsCommentsThreshold());
            jsonPreferences.setEnabledEventsChart(chartPage.getEnabledEventsChart());
            jsonPreferences.setEnabledEventsSidebar(chartPage.getEnabledEventsSidebar());
            jsonPreferences.setEnabledEventsPopup(chartPage.getEnabledEventsPopup());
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
            syncService.uploadRoasts();
        } catch (IOException ex) {
            log.error("Error storing preferences", ex);
        }
    }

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
        MenuBar menuBar = new MenuBar();
        // Use system menu bar on OSX
        menuBar.setUseSystemMenuBar(SystemUtils.IS_OS_MAC);

        // Account menu
        Menu menuAccount = new Menu(Messages.m_("_Account"));
        MenuItem menuItem = addMenuItem(menuAccount, Messages.m_("_Synchronize"),
                KeyboardShortcut.CTRL_S, e -> _lambda$createMenuBar$16(e));
        menuItem.disableProperty().bind(state.roastInProgressProperty());
        addMenuItem(menuAccount, Messages.m_("_Preferences"), KeyboardShortcut.CTRL_COMMA,
                e -> _lambda$createMenuBar$17(e));
        addMenuItem(menuAccount, Messages.m_("_Logout"), e -> _lambda$createMenuBar$18(e));
        if (!SystemUtils.IS_OS_MAC) {
            addMenuItem(menuAccount, Messages.m_("_Exit"), e -> _lambda$createMenuBar$19(e));
        }
        menuBar.getMenus().addAll(menuAccount);

        // Links menu
        if (application.getHostServices() != null) {
            Menu menuLinks = new Menu(Messages.m_("_Links"));
            for (int i = 0; i < Defaults.LINK_URLS.length; i++) {
                final URI uri = appModel.getUri().resolve(Defaults.LINK_URLS[i]);
                addMenuItem(menuLinks, Defaults.LINK_LABELS[i], e -> _lambda$createMenuBar$20(uri, e));
            }
            menuBar.getMenus().add(menuLinks);
        }

        // Help menu
        Menu menuHelp = new Menu(Messages.m_("_Help"));
        addMenuItem(menuHelp, Messages.m_("Keyboard shortcuts"),
                KeyboardShortcut.SHIFT_CTRL_COMMA, this::showKeyboardShortcuts);
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Export log files"), KeyboardShortcut.CTRL_E,
                e -> _lambda$createMenuBar$21(e));
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Online help"), KeyboardShortcut.F1,
                e -> _lambda$createMenuBar$22(e));
        menuItem = addMenuItem(menuHelp, Messages.m_("Interface Tour"), this::showInterfaceTour);
        menuItem.disableProperty().bind(Bindings.createBooleanBinding(
                () -> state.getPhase() != JavaFxApplicationState.Phase.SETUP, state.phaseProperty()));
        menuItem = addMenuItem(menuHelp, Messages.m_("What's New?"), this::showWhatsNew);
        menuItem.disableProperty().bind(Bindings.createBooleanBinding(
                () -> state.getPhase() != JavaFxApplicationState.Phase.SETUP, state.phaseProperty()));
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Release notes"), e -> _lambda$createMenuBar$25(e));
        menuBar.getMenus().add(menuHelp);
        return menuBar;
    }

}
