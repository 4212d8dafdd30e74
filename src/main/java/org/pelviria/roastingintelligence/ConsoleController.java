/*
 * Drives roasting from a text console. start prints setup warnings and loops over a menu until the
 * user quits or input ends. startRoasting reads a start weight, creates and starts the measurement
 * hub on first use, and runs every roasting-manager call on the JavaFX application thread through
 * CompletableFuture.runAsync with Platform::runLater, joining so the console thread waits for each
 * step. A roast ends either by Enter or by end detection, and finishRoasting then asks for the end
 * weight and finalizes it. The current roast lives in _roastingModel, and a non-null end weight on
 * its roast marks it as stopped.
 */
package org.pelviria.roastingintelligence;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import java.io.Console;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.remote.CsarConnection;

public class ConsoleController implements ApplicationController, MeasurementListener, AutoStartListener, RoastingAnalyzerListener {

    private final AppModel _appModel;

    private final CsarConnection _connection;

    private final Console _console;

    private Runnable _shutdownHook;

    /**
     * Singleton looked up once when the controller is built.
     */
    private final RoastingManager _roastingManager = RoastingIntelligenceApp.retrieveSingleton(RoastingManager.class);

    /**
     * Created on the first roast and reused by every later one.
     */
    private MeasurementHub _measurementHub;

    private RoastingModel _roastingModel;

    public ConsoleController(AppModel appModel, CsarConnection connection) {
        _appModel = appModel;
        _connection = connection;
        // Null when the JVM has no interactive console, such as with redirected input.
        _console = System.console();
    }


    @Override
    public void setShutdownHook(Runnable shutdownHook) {
        this._shutdownHook = shutdownHook;
    }

    @Override
    public void start(List<String> setupWarnings) throws Throwable {
        if(!setupWarnings.isEmpty()) {
            _console.printf("WARNING\n");
            for (String warning : setupWarnings) {
                _console.printf("%s\n", warning);
            }
            _console.printf("\n");
        }
        while (true) {
            _console.printf("Please select:\n");
            _console.printf("1. Start roasting\n");
            _console.printf("2. Quit\n");
            String line = _console.readLine();
            // readLine returns null at end of input, which quits like option 2.
            if(line == null) {
                close();
                return;
            }
            line = line.trim();
            System.out.println("You chose " + line);
            // Only the first character is checked, so "1", "1." or "12" all start a roast.
            if(line.matches("1.*")) {
                startRoasting();
                // After a roast, or a rejected start, the menu is shown again.
                continue;
            }
            if(line.matches("2.*")) {
                close();
                return;
            }
            _console.printf("Wrong input!\n");
        }
    }

    @Override
    public boolean startRoasting() {
        if(_appModel.getSelectedMachine() == null || _appModel.getActiveChannels().isEmpty()) {
            _console.printf("%s\n", m_("No machine or no channels are configured."));
            return false;
        }
        // Empty or non-numeric input, e.g. "12,5", fails parsing and returns to the menu.
        String line = StringUtils.trimToEmpty(_console.readLine("%s", m_("Start weight ({0}): ", _appModel.getPreferences().getWeightUnit())));
        Double startWeight;
        try {
            startWeight = Double.valueOf(line);
        } catch (NumberFormatException ex) {
            _console.printf("%s\n", m_("\"{0}\" is not a number.", line));
            return false;
        }
        if(_measurementHub == null) {
            try {
                _measurementHub = new MeasurementHub(_roastingManager, _appModel, RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class), this, this);
            } catch (IOException e) {
                throw new RuntimeException("Error setting up measurement sources", e);
            }
            // The hub is registered as settings listener before settings are fired, so it receives
            // them before start.
            _appModel.addSettingsListener(_measurementHub);
            _appModel.updateAutoStartMode();
            _appModel.fireSettingsChanged();
            _measurementHub.start();
        }
        // Platform::runLater acts as executor, so the body runs on the JavaFX thread; join blocks
        // here until _roastingModel is set and added to the hub.
        CompletableFuture.runAsync(() -> {
            _roastingModel = _roastingManager.startRoasting(_appModel, _measurementHub, startWeight, this);
            _measurementHub.addModel(_roastingModel);
        }, Platform::runLater).join();
        _console.printf("%s\n", m_("Roasting started. Press Enter to stop."));
        // Blocks until Enter; meanwhile endDetected may already have stopped the roast.
        _console.readLine();
        // Runs on the JavaFX thread; if end detection stopped the roast first, stopRoasting
        // returns early.
        CompletableFuture.runAsync(this::stopRoasting, Platform::runLater).join();
        finishRoasting();
        return true;
    }

    @Override
    public void stopRoasting() {
        // Needs a current roast, since _roastingModel is dereferenced without a check.
        if(_roastingModel.getRoast().getEndWeight() != null) {
            // already stopped: stopping sets the estimated end weight
            return;
        }
        _measurementHub.removeModel(_roastingModel);
        _roastingManager.stopRoasting(_roastingModel);
        // printed past the console, whose lock a waiting readLine holds
        System.out.println(m_("Roasting stopped after {0} s.", _roastingModel.getDuration() / 1000));
    }

    @Override
    public void finishRoasting() {
        Roast roast = _roastingModel.getRoast();
        Double endWeight = null;
        while(endWeight == null) {
            // The prompt uses the end weight set by stopping, so this needs a stopped roast; the
            // loop repeats until the input parses, and an empty line keeps the estimate.
            String line = StringUtils.trimToEmpty(_console.readLine("%s", m_("End weight ({0}, Enter keeps {1}): ", roast.getEndWeight().getUnit(), roast.getEndWeight().getAmount())));
            try {
                endWeight = line.isEmpty() ? roast.getEndWeight().getAmount() : Double.valueOf(line);
            } catch (NumberFormatException ex) {
                _console.printf("%s\n", m_("\"{0}\" is not a number.", line));
            }
        }
        Double finalEndWeight = endWeight;
        CompletableFuture.runAsync(() -> _roastingManager.finalizeRoasting(_appModel, _roastingModel, finalEndWeight, null), Platform::runLater).join();
        _console.printf("%s\n", m_("Roast finished: {0} to {1}.", roast.getStartWeight(), roast.getEndWeight()));
        // Cleared once the roast is finalized so no later call works on it.
        _roastingModel = null;
    }

    @Override
    public void statusChanged(MeasurementSource source) {
    }

    /**
     * Automatic start and stop are ignored; roasts start only from the menu.
     */
    @Override
    public void autoStart() {
    }

    @Override
    public void autoStop() {
    }

    @Override
    public void startDetected(RoastingModel model, Date startDate) {
        _roastingManager.forceStart(model, startDate);
    }

    @Override
    public void truningPointDetected(RoastingModel model, Date turningPointDate) {
        model.setTurningPoint(turningPointDate);
    }

    @Override
    public void endDetected(RoastingModel model, Date endDate) {
        // Runs on the JavaFX thread like the other manager calls; the end weight check skips a
        // roast already stopped by Enter, and the detected end date is set before stopping.
        Platform.runLater(() -> {
            if(model.getRoast().getEndWeight() == null) {
                model.setEndDate(endDate);
                stopRoasting();
                System.out.println(m_("End of roast detected! Press Enter to finish."));
            }
        });
    }

    @Override
    public void close() {
        // A failure to close the connection is printed and ignored so the shutdown hook still
        // runs.
        try {
            _connection.close();
        } catch (Exception ex) {
            System.err.println("Error closing connection");
            ex.printStackTrace();
        }
        if(_shutdownHook != null) {
            _shutdownHook.run();
        }
    }

    @Override
    public void publishMessage(MessageListener.MessageType type, String message) {
        // SUCCESS, INFO and TRACE messages go to standard output; every other type goes to
        // standard error.
        if(MessageListener.MessageType.SUCCESS.equals(type) || MessageListener.MessageType.INFO.equals(type) || MessageListener.MessageType.TRACE.equals(type)) {
            System.out.println(message);
        } else {
            System.err.println(message);
        }
    }


}
