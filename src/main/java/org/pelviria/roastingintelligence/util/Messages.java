/*
 * Resolves user-facing text for the application from a locale-specific resource bundle, wrapped in
 * an alias bundle that a static initializer fills with English texts for event names, sensor
 * channels, enum constants, measurement-source factories, configuration fields and keyboard
 * shortcuts. The static block runs once at class load, picks the locale, loads the raw bundle,
 * registers all aliases and only then publishes the alias bundle, which every m_ overload reads.
 * The m_ overloads fall back step by step: source-specific key, plain key, then the key text
 * itself. The p_ and c_ methods query the raw bundle through gettext helpers for plural and
 * context lookups, so they skip the aliases.
 */
package org.pelviria.roastingintelligence.util;

import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.util.model.Unit;

import gnu.gettext.GettextResource;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.AtillaSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.AutonicsTk4sSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BellaTWSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BescaAutoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BescaManualSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BridgePhidgetSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BuhlerPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CarmomaqNetworkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffedNetworkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffeetoolPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ColorTrackLaserSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DiedrichAutoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DiedrichGasAirflowSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.FabricaRoastersSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GarantiSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusRtuSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusTcpSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusUdpSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericSiemensS7SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ImfPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.IpXenakisPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.KapokSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.KirschUndMausserPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.LillaPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.LoringPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.MillCitySourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.NordicCoffeeSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ProbatPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ProbatSampleRoasterSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.SantokerSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.TemperaturePhidgetSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ToperSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.TyphoonSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.VortecsProSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.WatlowEzZoneSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.YangChiaSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;
import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * Holds only static state and static lookups. It is final and has a private constructor, so it is
 * never instantiated or subclassed.
 */
public final class Messages {

    /**
     * Logs the chosen locale and a missing bundle at load time, and each missing key at trace
     * level.
     */
    private static final Log _log = LogFactory.getLog(Messages.class);

    /**
     * Key constants shared by the registrations in the static block and by callers, so both sides
     * use the same spelling.
     */
    public static final String TEXT_COMMENT = "TEXT_COMMENT";
    /**
     * DOTS and DOT are literal text meant for appending to messages; they are never registered as
     * keys.
     */
    public static final String DOTS = " ...";
    public static final String DOT = ".";
    /**
     * A blank final, so the static block must assign it exactly once, after the alias bundle
     * exists, because it is built from three m_ lookups.
     */
    public static final String PASSWORD_FORGOTTEN_MESSAGE;
    public static final String AUTO_START_DESCRIPTION = "AutoStartDescription";
    public static final String AUTO_START_CAPTION = "AutoStartCaption";
    public static final String AUTO_START_READY_MESSAGE = "AutoStartReadyMessage";
    public static final String AUTO_START_NOT_READY_MESSAGE = "AutoStartNotReadyMessage";
    public static final String MACHINE_NOT_CONNECTED = "MachineNotConnected";

    /**
     * Raw translation bundle, set once at class init and used directly by p_ and c_ and as the
     * base of the alias bundle.
     */
    private static ResourceBundle _bundle;
    /**
     * Published alias bundle read by every m_ lookup and returned by getBundle; it stays null
     * until the static block's last registrations are done.
     */
    private static ResourceBundle _aliasBundle;

    static {
        // The default locale is read only once, during class initialization, so a later
        // Locale.setDefault call does not change which bundle _bundle holds.
        Locale locale = Locale.getDefault();
        // Hong Kong locale falls back to the traditional Chinese bundle
        if ("zh".equals(locale.getLanguage()) && "HK".equals(locale.getCountry())) {
            locale = Locale.TRADITIONAL_CHINESE;
        }
        _log.info("Loading resource bundle for " + locale);
        try {
            // getBundle tries the most specific candidate first (for zh_TW: Messages_zh_TW, then
            // Messages_zh), then falls back toward the base "Messages" bundle, and throws
            // MissingResourceException only when no candidate exists at all.
            _bundle = ResourceBundle.getBundle("Messages", locale);
        } catch (MissingResourceException ex) {
            _log.warn("Resource bundle not found", ex);
            // Substitutes EmptyResourceBundle so _bundle is never left null and the alias wrapper
            // and gettext calls still have a bundle to work with.
            _bundle = new EmptyResourceBundle();
        }

        // The alias bundle is built on top of the raw bundle and filled while still local, so no
        // lookup can see it half populated.
        AliasResourceBundle aliasBundle = new AliasResourceBundle(_bundle);

        // Each call pairs a key with an English text. Keys are case-sensitive, which is why
        // "GAS"/"gas" and "AIRFLOW"/"airflow" appear as separate registrations below.
        aliasBundle.alias("firstCrack").m_("First crack");
        aliasBundle.alias("secondCrack").m_("Second crack");
        aliasBundle.alias("turningPoint").m_("Turning point");
        aliasBundle.alias("colorChange").m_("Color change");
        aliasBundle.alias("end").m_("End");
        aliasBundle.alias("GAS").m_("Gas");
        aliasBundle.alias("AIRFLOW").m_("Airflow");
        aliasBundle.alias("endTemperature").m_("End temperature");
        aliasBundle.alias("roastValue").m_("Roast value");
        aliasBundle.alias("roastValue2").m_("Roast value 2");
        aliasBundle.alias("duration").m_("Duration");
        aliasBundle.alias("developmentTime").m_("Development time");
        aliasBundle.alias("developmentTimeRatio").m_("Dev. time ratio");
        aliasBundle.alias("startWeight").m_("Start weight");
        aliasBundle.alias("endWeight").m_("End weight");
        aliasBundle.alias("weightLoss").m_("Weight loss");
        aliasBundle.alias(TEXT_COMMENT).m_("Text comments");
        aliasBundle.alias("ambientTemperature").m_("Ambient temp.");
        aliasBundle.alias("beanTemperature").m_("Bean temp.");
        aliasBundle.alias("environmentalTemperature").m_("Env. temp.");
        aliasBundle.alias("afterburnerTemperature").m_("Afterburner");
        aliasBundle.alias("exhaustTemperature").m_("Exhaust");
        aliasBundle.alias("otherTemperature").m_("Other temp.");
        aliasBundle.alias("burnerTemperature").m_("Burner temp.");
        aliasBundle.alias("afterburnerTemperature2").m_("Afterburner 2");
        aliasBundle.alias("stackTemperature").m_("Stack temp.");
        aliasBundle.alias("inletTemperature").m_("Inlet temp.");
        aliasBundle.alias("returnTemperature").m_("Return temp.");
        aliasBundle.alias("drumTemperature").m_("Drum temp.");
        aliasBundle.alias("drumPressure").m_("Drum pressure");
        aliasBundle.alias("drumPressureControl").m_("Drum pressure control");
        aliasBundle.alias("drumSpeed").m_("Drum speed");
        aliasBundle.alias("drumSpeedControl").m_("Drum speed control");
        aliasBundle.alias("fanSpeed").m_("Fan speed");

        // Keys come from the enum constants' name(), so renaming a constant silently changes its
        // key and leaves the text unregistered under the new name.
        aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION1.name()).m_("Phidgets only");
        aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION2A.name()).m_("Phidgets/Shihlin controls (USB port on the back)");
        aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION2B.name()).m_("Phidgets/Delta controls (USB port on the back)");
        aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION3.name()).m_("Phidget/Delta controls (data port on control panel and Phidget)");
        aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION4.name()).m_("MCR Series (data port on control panel)");

        aliasBundle.alias("gas").m_("Gas");
        aliasBundle.alias("gasControl").m_("Gas control");
        aliasBundle.alias("gasPressure").m_("Gas pressure");
        aliasBundle.alias("airflow").m_("Airflow");
        aliasBundle.alias("airflowControl").m_("Airflow control");
        aliasBundle.alias("roastColor").m_("Roast color");
        aliasBundle.alias(Unit.CELSIUS.name()).m_("Celsius");
        aliasBundle.alias(Unit.FAHRENHEIT.name()).m_("Fahrenheit");

        // Here the constants are passed as they are rather than through name(), unlike the groups
        // around them.
        aliasBundle.alias(WorkerTask.TaskStatus.TO_DO).m_("To do");
        aliasBundle.alias(WorkerTask.TaskStatus.IN_PROGRESS).m_("In progress");
        aliasBundle.alias(WorkerTask.TaskStatus.DONE).m_("Done");
        aliasBundle.alias(WorkerTask.TaskStatus.NOT_DONE).m_("Won't do");

        // Storage format constants are keyed by name(), so the UI text for each one follows the
        // constant name exactly.
        aliasBundle.alias(Storage.FLOAT.name()).m_("Floating-point (32-bit)");
        aliasBundle.alias(Storage.INTEGER.name()).m_("Integer (32-bit)");
        aliasBundle.alias(Storage.INTEGER_16.name()).m_("Integer (16-bit)");
        aliasBundle.alias(Storage.DECIMAL1.name()).m_("Decimal with 1 digit (32-bit)");
        aliasBundle.alias(Storage.DECIMAL1_16.name()).m_("Decimal with 1 digit (16-bit)");
        aliasBundle.alias(Storage.DECIMAL2.name()).m_("Decimal with 2 digits (32-bit)");
        aliasBundle.alias(Storage.DECIMAL2_16.name()).m_("Decimal with 2 digits (16-bit)");
        aliasBundle.alias(Storage.DECIMAL3.name()).m_("Decimal with 3 digits (32-bit)");
        aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.VOLTAGE_DIVIDER.name()).m_("Voltage divider (All models since 2018)");
        aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.WC6.name()).m_("Transducer 6 wc (IR-12 with natural gas)");
        aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.WC7.name()).m_("Transducer 7 wc (IR series on natural gas)");
        aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.WC11.name()).m_("Transducer 11 wc (IR series on LP gas)");

        // Frequency keys also use name(); ROAST_VOLUME, ROAST_NUMBER and ROAST_DURATION sit in
        // this enum alongside the calendar intervals.
        aliasBundle.alias(WorkerTask.TaskFrequency.DAILY.name()).m_("Daily");
        aliasBundle.alias(WorkerTask.TaskFrequency.WEEKLY.name()).m_("Weekly");
        aliasBundle.alias(WorkerTask.TaskFrequency.WORKING_DAYS.name()).m_("Working days");
        aliasBundle.alias(WorkerTask.TaskFrequency.MONTHLY.name()).m_("Monthly");
        aliasBundle.alias(WorkerTask.TaskFrequency.HALF_YEARLY.name()).m_("Half-yearly");
        aliasBundle.alias(WorkerTask.TaskFrequency.YEARLY.name()).m_("Yearly");
        aliasBundle.alias(WorkerTask.TaskFrequency.ONE_TIME.name()).m_("One-off task");
        aliasBundle.alias(WorkerTask.TaskFrequency.ROAST_VOLUME.name()).m_("Roast volume");
        aliasBundle.alias(WorkerTask.TaskFrequency.ROAST_NUMBER.name()).m_("Number of roasts");
        aliasBundle.alias(WorkerTask.TaskFrequency.ROAST_DURATION.name()).m_("Roasting time");

        // Alarm phases are registered by constant, again without name().
        aliasBundle.alias(AlarmTriggeringPhase.BETWEEN_BATCHES).m_("Pre-roasting");
        aliasBundle.alias(AlarmTriggeringPhase.ROASTING).m_("Roasting");
        aliasBundle.alias(AlarmTriggeringPhase.ALWAYS).m_("Always");

        // Measurement-source factories are keyed by their simple class name, the same string
        // m_(key, Class) appends for source-specific lookups, so renaming a factory class changes
        // both keys.
        aliasBundle.alias(DemoSourceFactory.class.getSimpleName()).m_("Demo sensor (replaying a curve from a file)");
        aliasBundle.alias(DeviceSimulatorSourceFactory.class.getSimpleName()).m_("Demo control (fake control doing nothing)");
        aliasBundle.alias(TemperaturePhidgetSourceFactory.class.getSimpleName()).m_("Temperature sensor (Ungrounded K/J/E/T-type thermocouples)");
        aliasBundle.alias(BridgePhidgetSourceFactory.class.getSimpleName()).m_("Resistance temperature detectors (Pt100/Pt1000 RTDs)");
        aliasBundle.alias(GenericModbusTcpSourceFactory.class.getSimpleName()).m_("Generic Modbus over Network (TCP)");
        aliasBundle.alias(GenericModbusUdpSourceFactory.class.getSimpleName()).m_("Generic Modbus over Network (UDP)");
        aliasBundle.alias(GenericModbusRtuSourceFactory.class.getSimpleName()).m_("Generic Modbus over serial port");
        aliasBundle.alias(GenericSiemensS7SourceFactory.class.getSimpleName()).m_("Generic Siemens S7 over Network");
        aliasBundle.alias(AtillaSourceFactory.class.getSimpleName()).m_("Atilla Gold Plus PLC");
        aliasBundle.alias(BellaTWSourceFactory.class.getSimpleName()).m_("BellaTW PIDs");
        aliasBundle.alias(BescaAutoSourceFactory.class.getSimpleName()).m_("Besca Auto PLC");
        aliasBundle.alias(BescaManualSourceFactory.class.getSimpleName()).m_("Besca Manual PIDs");
        aliasBundle.alias(BuhlerPlcSourceFactory.class.getSimpleName()).m_("B\u00fchler PLC");
        aliasBundle.alias(CarmomaqNetworkSourceFactory.class.getSimpleName()).m_("Carmomaq PLC (over Network)");
        aliasBundle.alias(CoffedNetworkSourceFactory.class.getSimpleName()).m_("Coffed Auto PLC");
        aliasBundle.alias(CoffeetoolPlcSourceFactory.class.getSimpleName()).m_("Coffeetool PLC");
        aliasBundle.alias(ColorTrackLaserSourceFactory.class.getSimpleName()).m_("Colortrack Real-time Laser");
        aliasBundle.alias(DiedrichAutoSourceFactory.class.getSimpleName()).m_("Diedrich PLC");
        aliasBundle.alias(DiedrichGasAirflowSourceFactory.class.getSimpleName()).m_("Diedrich Gas and Airflow (Phidgets)");
        aliasBundle.alias(FabricaRoastersSourceFactory.class.getSimpleName()).m_("Fabrica Roasters PIDs");
        aliasBundle.alias(GarantiSourceFactory.class.getSimpleName()).m_("Garanti PIDs");
        aliasBundle.alias(GiesenPlcSourceFactory.class.getSimpleName()).m_("Giesen PLC");
        aliasBundle.alias(ImfPlcSourceFactory.class.getSimpleName()).m_("IMF PLC");
        aliasBundle.alias(IpXenakisPlcSourceFactory.class.getSimpleName()).m_("IP-CC PLC");
        aliasBundle.alias(KapokSourceFactory.class.getSimpleName()).m_("Kapok PIDs");
        aliasBundle.alias(KirschUndMausserPlcSourceFactory.class.getSimpleName()).m_("Kirsch+Mausser UG22 PLC");
        aliasBundle.alias(LillaPlcSourceFactory.class.getSimpleName()).m_("Lilla PLC");
        aliasBundle.alias(LoringPlcSourceFactory.class.getSimpleName()).m_("Loring PLC");
        aliasBundle.alias(MillCitySourceFactory.class.getSimpleName()).m_("Mill City (all versions - Phidgets and PIDs/PLC)");
        aliasBundle.alias(NordicCoffeeSourceFactory.class.getSimpleName()).m_("Nordic Coffee PIDs");
        aliasBundle.alias(AutonicsTk4sSourceFactory.class.getSimpleName()).m_("Proaster PIDs (Autonics TK4S)");
        aliasBundle.alias(ProbatPlcSourceFactory.class.getSimpleName()).m_("Probat PLC");
        aliasBundle.alias(ProbatSampleRoasterSourceFactory.class.getSimpleName()).m_("Probat WebSocket (P III Series)");
        aliasBundle.alias(WatlowEzZoneSourceFactory.class.getSimpleName()).m_("San Franciscan PID");
        aliasBundle.alias(SantokerSourceFactory.class.getSimpleName()).m_("Santoker");
        aliasBundle.alias(ToperSourceFactory.class.getSimpleName()).m_("Toper PLC");
        aliasBundle.alias(TyphoonSourceFactory.class.getSimpleName()).m_("Typhoon PLC");
        aliasBundle.alias(VortecsProSourceFactory.class.getSimpleName()).m_("Vortecs Pro PIDs");
        aliasBundle.alias(YangChiaSourceFactory.class.getSimpleName()).m_("Yang-Chia PIDs");

        // Keys for configuration fields shown when setting up a measurement source; names such as
        // "version" and "millCityVersion" register separate entries even where the English text is
        // the same.
        aliasBundle.alias("roaster").m_("Machine");
        aliasBundle.alias("webservice").m_("Web service URL");
        aliasBundle.alias("host").m_("Hostname/IP address");
        aliasBundle.alias("port").m_("Port");
        aliasBundle.alias("slot").m_("Slot");
        aliasBundle.alias("bigEndian").m_("Big-Endian word order (32-bit)");
        aliasBundle.alias("serialPort").m_("Serial port");
        aliasBundle.alias("millCityVersion").m_("Version");
        aliasBundle.alias("encoding").m_("Encoding");
        aliasBundle.alias("baudRate").m_("Baud rate");
        aliasBundle.alias("dataBits").m_("Data bits");
        aliasBundle.alias("parity").m_("Parity");
        aliasBundle.alias("stopBits").m_("Stop bits");
        aliasBundle.alias("modbusFunction").m_("Modbus function");
        aliasBundle.alias("temperatureUnit").m_("Temperature unit");
        aliasBundle.alias("database").m_("Database");
        aliasBundle.alias("legacyPlc").m_("PLC with legacy software version (no floating point support)");
        aliasBundle.alias("storageFormat").m_("Storage format");
        aliasBundle.alias("storageFormatTemperature").m_("Storage format temperatures");
        aliasBundle.alias("storageFormatGas").m_("Storage format gas");
        aliasBundle.alias("beanTemperatureRegister").m_("Register bean temp.");
        aliasBundle.alias("beanTemperatureSlave").m_("Slave Id bean temp.");
        aliasBundle.alias("exhaustTemperatureRegister").m_("Register exhaust temp.");
        aliasBundle.alias("exhaustTemperatureSlave").m_("Slave Id exhaust temp.");
        aliasBundle.alias("burnerTemperatureRegister").m_("Register burner temp.");
        aliasBundle.alias("gasRegister").m_("Register gas");
        aliasBundle.alias("diedrichGasPressure").m_("Gas pressure");
        aliasBundle.alias("lowerGasLimit").m_("Lower gas limit");
        aliasBundle.alias("upperGasLimit").m_("Upper gas limit");
        aliasBundle.alias("lowerFanSpeedLimit").m_("Lower fan speed limit");
        aliasBundle.alias("upperFanSpeedLimit").m_("Upper fan speed limit");
        aliasBundle.alias("lowerDrumSpeedLimit").m_("Lower drum speed limit");
        aliasBundle.alias("upperDrumSpeedLimit").m_("Upper drum speed limit");
        aliasBundle.alias("drumSpeedUnit").m_("Drum speed unit");
        aliasBundle.alias("version").m_("Version");
        aliasBundle.alias("minGas").m_("Minimum gas");
        aliasBundle.alias("maxGas").m_("Maximum gas");
        aliasBundle.alias("minAirflow").m_("Minimum airflow");
        aliasBundle.alias("maxAirflow").m_("Maximum airflow");
        aliasBundle.alias("minDrumSpeed").m_("Minimum drum speed");
        aliasBundle.alias("maxDrumSpeed").m_("Maximum drum speed");
        aliasBundle.alias("inletTemperatureSlave").m_("Slave Id inlet temp.");

        // ADD and ARROW_UP share one text, as do SUBTRACT and ARROW_DOWN, because each shortcut
        // constant needs its own entry.
        aliasBundle.alias(KeyboardShortcut.ADD).m_("Increase gas control by 1%");
        aliasBundle.alias(KeyboardShortcut.ARROW_DOWN).m_("Decrease gas control by 1%");
        aliasBundle.alias(KeyboardShortcut.ARROW_UP).m_("Increase gas control by 1%");
        aliasBundle.alias(KeyboardShortcut.ESC).m_("Dismiss alerts and close dialogs and popup windows");
        aliasBundle.alias(KeyboardShortcut.F1).m_("Open the Pelviria Helpdesk in the browser");
        aliasBundle.alias(KeyboardShortcut.SUBTRACT).m_("Decrease gas control by 1%");
        aliasBundle.alias(KeyboardShortcut.SHIFT_ENTER).m_("Stop roasting (twice with stop confirmation enabled)");
        aliasBundle.alias(KeyboardShortcut.CTRL_ARROW_LEFT).m_("Toggle slider controls (left)");
        aliasBundle.alias(KeyboardShortcut.CTRL_ARROW_RIGHT).m_("Toggle slider controls (right)");
        aliasBundle.alias(KeyboardShortcut.CTRL_COMMA).m_("Open the application preferences");
        aliasBundle.alias(KeyboardShortcut.CTRL_E).m_("Export the log files to share with the Pelviria support team");
        aliasBundle.alias(KeyboardShortcut.CTRL_ENTER).m_("Start roasting (twice to force start)");
        aliasBundle.alias(KeyboardShortcut.CTRL_ESC).m_("Abort roasting and discard the current roast");
        aliasBundle.alias(KeyboardShortcut.CTRL_P).m_("Print selected roast label");
        aliasBundle.alias(KeyboardShortcut.CTRL_R).m_("Reset chart axes to the preferences defaults");
        aliasBundle.alias(KeyboardShortcut.CTRL_S).m_("Synchronize local data with the Pelviria web platform");
        aliasBundle.alias(KeyboardShortcut.CTRL_WHEEL_CHART).m_("Zoom in/out roast chart");
        aliasBundle.alias(KeyboardShortcut.CTRL_WHEEL_SLIDER).m_("Increase/decrease slider values");
        aliasBundle.alias(KeyboardShortcut.CTRL_1).m_("Add first crack comment");
        aliasBundle.alias(KeyboardShortcut.CTRL_2).m_("Add second crack comment");
        aliasBundle.alias(KeyboardShortcut.CTRL_3).m_("Add color change comment");
        aliasBundle.alias(KeyboardShortcut.CTRL_4).m_("Add gas comment");
        aliasBundle.alias(KeyboardShortcut.CTRL_5).m_("Add airflow comment");
        aliasBundle.alias(KeyboardShortcut.SHIFT_CTRL_A).m_("Toggle assistant");
        aliasBundle.alias(KeyboardShortcut.SHIFT_CTRL_ENTER).m_("Finalize and upload the current roast");
        aliasBundle.alias(KeyboardShortcut.SHIFT_CTRL_COMMA).m_("Open keyboard shortcuts");
        aliasBundle.alias("time").m_("Time");

        // These use the public key constants declared above, so callers can pass the constant
        // instead of repeating the string.
        aliasBundle.alias(MACHINE_NOT_CONNECTED).m_("The machine is not connected!");
        aliasBundle.alias(AUTO_START_DESCRIPTION).m_("Machine events differ between manufacturers and machine types. Wondering which events can trigger the auto-start and end of a roast for your machine?");
        aliasBundle.alias(AUTO_START_CAPTION).m_("Machine event-based auto-start and end of roast");
        aliasBundle.alias(AUTO_START_READY_MESSAGE).m_("Auto-start ready");
        aliasBundle.alias(AUTO_START_NOT_READY_MESSAGE).m_("Auto-start not ready");
        // Loring-specific variants of three of the auto-start keys. AUTO_START_NOT_READY_MESSAGE
        // gets no Loring variant here, so a source-specific lookup for it with the Loring factory
        // finds no compound entry and falls back to the generic text.
        aliasBundle.alias(AUTO_START_DESCRIPTION, LoringPlcSourceFactory.class).m_("The roast will start automatically when the hopper is opened and end automatically when the emission door is opened and the beans are released.");
        aliasBundle.alias(AUTO_START_CAPTION, LoringPlcSourceFactory.class).m_("Auto-start roast when hopper is opened and stop when emission door is opened.");
        aliasBundle.alias(AUTO_START_READY_MESSAGE, LoringPlcSourceFactory.class).m_("Waiting for the hopper to be opened!");

        // Publishing happens after every alias is registered; any m_ call before this line would
        // dereference a null _aliasBundle.
        _aliasBundle = aliasBundle;

        // Must run after _aliasBundle is assigned, since each m_ call reads it. Each key is itself
        // English text, so a missing entry still yields readable English.
        PASSWORD_FORGOTTEN_MESSAGE = m_("Error syncing data!") + " " + m_("Wrong username and/or password!") + "\n\n" +
                m_("Hint: Credentials are the same as for the Pelviria web platform.");
    }

    /**
     * Returns the alias bundle rather than the raw one, so callers see both the aliases and the
     * translated entries.
     */
    public static ResourceBundle getBundle() {
        return _aliasBundle;
    }

    /**
     * Loads a separate bundle named by the enum's fully qualified class name, using the JVM
     * default locale. getBundle throws MissingResourceException if no such bundle exists, and this
     * method does not catch it.
     */
    public static ResourceBundle forEnum(Class<? extends Enum<?>> enumClass) {
        return ResourceBundle.getBundle(enumClass.getName());
    }

    /**
     * With a single String argument, Java picks this overload over the varargs one, so no
     * MessageFormat processing happens and apostrophes or braces are returned untouched.
     */
    public static String m_(String key) {
        if (_aliasBundle.containsKey(key)) {
            return _aliasBundle.getString(key);
        }
        // The guard skips building the log string when trace logging is off, which matters because
        // this path runs for every unregistered key.
        if(_log.isTraceEnabled()) {
            _log.trace("Missing key: " + key);
        }
        // Returning the key itself means callers never get null. For example, m_("Error syncing
        // data!") returns that same English text when no entry exists.
        return key;
    }

    public static String m_(Enum<?> e) {
        // Each call goes through getBundle, which caches loaded bundles, with the enum's class
        // name as the bundle name. A missing bundle throws MissingResourceException, while a
        // missing entry only falls through to the trace and toString path.
        ResourceBundle enumBundle = ResourceBundle.getBundle(e.getClass().getName());
        if (enumBundle.containsKey(e.name())) {
            return enumBundle.getString(e.name());
        }
        if(_log.isTraceEnabled()) {
            _log.trace(String.format("Missing key for enum: %s.%s", e.getClass().getSimpleName(), e.name()));
        }
        // Uses toString rather than name, so an enum that overrides toString shows that text when
        // no bundle entry exists.
        return e.toString();
    }

    // Looks up a source-specific variant first (key + factory simple name), then the plain key
    public static String m_(String key, Class<? extends MeasurementSourceFactory> sourceFactoryClass) {
        // Example: key "AutoStartCaption" with LoringPlcSourceFactory.class gives
        // "AutoStartCaptionLoringPlcSourceFactory". If that entry is absent, the plain-key lookup
        // runs, and if the plain key is absent too, the key itself comes back. Java resolves a
        // call passing a factory Class to this overload rather than the varargs one, since the
        // Class parameter is more specific.
        String compoundKey = key + sourceFactoryClass.getSimpleName();
        if (_aliasBundle.containsKey(compoundKey)) {
            return _aliasBundle.getString(compoundKey);
        }
        return m_(key);
    }

    /**
     * The looked-up text is used as a MessageFormat pattern. For example, "Roast {0} of {1}" with
     * (3, 10) gives "Roast 3 of 10". An unregistered key becomes the pattern itself, single quotes
     * act as escapes, and numbers get locale grouping, such as 1234 shown as "1,234" in an English
     * locale.
     */
    public static String m_(String key, Object... parameters) {
        return MessageFormat.format(m_(key), parameters);
    }

    /**
     * ngettext picks the singular or plural form for num from the raw bundle, bypassing the
     * aliases. num is then passed as {0}, so p_("{0} roast", "{0} roasts", 3) yields "3 roasts"
     * when the plural form is chosen.
     */
    public static String p_(String singularKey, String pluralKey, int num) {
        String message = GettextResource.ngettext(_bundle, singularKey, pluralKey, num);
        return MessageFormat.format(message, num);
    }

    /**
     * Queries the raw bundle with a context-qualified key, so texts registered only in the alias
     * bundle are never found here.
     */
    public static String c_(String context, String key) {
        return GettextResource.pgettext(_bundle, context, key);
    }

    /**
     * Blocks instantiation; every member is static.
     */
    private Messages() {
    }
}
