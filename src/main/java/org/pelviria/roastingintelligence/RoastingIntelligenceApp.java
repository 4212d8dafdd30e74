/*
 * Starts the desktop client either as a JavaFX application or, when the first argument is
 * "--console", as a console run, and keeps a static registry that maps interface or concrete
 * classes to sets of service instances. run() first works out the instance name, the preferences
 * node, and the data and log directories. It then redirects the standard streams and takes an
 * exclusive file lock in the data directory; logging is configured only after the lock is held.
 * Next it loads the version, updates the configuration, and builds the model, source factories,
 * storage, connection, persister and controller, then starts the controller. The controller's
 * shutdown hook writes parameters and preferences back, saves the data cache, may restart, and
 * exits.
 */
package org.pelviria.roastingintelligence;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.service.impl.StorageServiceImpl;
import com.pelviria.roastingintelligence.system.SystemSupport;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.sun.prism.GraphicsPipeline;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Locale.Category;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.ReadOnlyConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.util.LogFormatter;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Roasting Intelligence Client Main Launcher.
 *
 */
public class RoastingIntelligenceApp extends Application {

	/** Marker line for separating logging start between multiple invocations. */
	private static final String LOG_LINE_START = "******************** START ********************";

	/** Normal exit code. */
	private static final int EXIT_CODE_OK = 0;

	/** Normal exit code when error locking. */
	private static final int EXIT_CODE_ERROR_LOCK = 1;

	/** Normal exit code when error in GUI. */
	private static final int EXIT_CODE_ERROR_GUI = 2;

	/** Path of application properties resource. */
	private static final String PROPERTIES_FILE = "/application.properties";

	/**
	 * Preferences key for a locale string; when present, run() parses it with LocaleUtils and
	 * makes it the default locale before the lock and logging are set up.
	 */
	public static final String PREF_LOCALE = "locale";

	public static final String PREF_TEMPERATURE_SOURCE = "temperatureSource";

	/** New package. */
	public static final String PACKAGE = "com.pelviria.roastingintelligence";

	/** Legacy package. */
	public static final String PACKAGE_LEGACY = "org.pelviria.roastingintelligence";

	/** Property to restart on exit. */
	public static final String PROPERTY_RESTART_ID = PACKAGE + ".restartId";

	/**
	 * System property naming a file that standard output is sent to; a relative name resolves
	 * inside the log directory, and an empty or missing value leaves the stream untouched.
	 */
	public static final String PROPERTY_REDIRECT_STDOUT = PACKAGE + ".redirect.stdout";

	/**
	 * Same as the stdout property, but for standard error, which run() redirects first.
	 */
	public static final String PROPERTY_REDIRECT_STDERR = PACKAGE + ".redirect.stderr";

	/** Property containing version. */
	public static final String PROPERTY_VERSION = PACKAGE_LEGACY + ".version";

	/** Property for customizing an instance's name. */
	public static final String PROPERTY_INSTANCE = PACKAGE_LEGACY + ".instance";

	/** List of property keys to load from JNLP parameters. */
	private static final String[] JNLP_PROPERTIES = {
		"instance",
		"phidgets.ip",
		"phidgets.port"
	};

	/** Logger. */
	private static Log _log;

	/** File lock. */
	private static FileLock _lock;

	/** Lock file. */
	private static RandomAccessFile _lockFile;

	/**
	 * Keys are interfaces or concrete classes; each value is a LinkedHashSet, so instances come
	 * back in registration order and registering an equal instance twice keeps one entry.
	 */
	private static final ConcurrentHashMap<Class<?>, Set<Object>> _serviceRegistry =
			new ConcurrentHashMap<Class<?>, Set<Object>>();

	/** List of messages generated during setup (user-oriented). */
	private final List<String> _setupWarnings = new ArrayList<String>();

	/**
	 * Created and registered in run(), then given the persister and connection; the controller is
	 * added to its listeners.
	 */
	private RoastingManager _roastingManager;

	/**
	 * Built in run() from the loaded version; source factory migration, setup and teardown all use
	 * it to find which channels use a factory.
	 */
	private AppModel _appModel;

	/**
	 * Console or JavaFX controller chosen in run(); it receives roasting events, owns the shutdown
	 * hook, and is closed by exit() when startup fails.
	 */
	private ApplicationController _controller;

	/**
	 * Assigned in start() so the static showDocument can open URIs without an Application
	 * instance; volatile makes the value written on the FX thread visible to other threads.
	 */
	private static volatile HostServices hostServices;

	/**
	 * Register a service instance.
	 *
	 * @param <S> service interface
	 * @param <R> resolvable
	 * @param <T> implementations
	 * @param serviceInterface class of implemented interface
	 * @param service service
	 */
	public static <S, R extends S, T extends S> void registerService(final Class<R> serviceInterface, final T service) {
		// Creates the set on first registration; createSourceFactories registers each factory
		// under both the shared interface and its own class, so one instance can appear in two
		// sets.
		if (!_serviceRegistry.containsKey(serviceInterface)) {
			_serviceRegistry.put(serviceInterface, new LinkedHashSet<Object>());
		}
		_serviceRegistry.get(serviceInterface).add(service);
	}

	/**
	 * Unregister a service.
	 *
	 * @param <S> service interface
	 * @param <R> resolvable
	 * @param <T> implementations
	 * @param serviceInterface class of implemented interface
	 * @param service service
	 */
	public static <S, R extends S, T extends S> void unregisterService(final Class<R> serviceInterface, final T service) {
		// Keys that were never registered are ignored; a set emptied here stays in the map, and
		// retrieveSingleton then returns null through its isEmpty branch.
		if (_serviceRegistry.containsKey(serviceInterface)) {
			_serviceRegistry.get(serviceInterface).remove(service);
		}
	}

	/**
	 * Retrieve a service.
	 *
	 * @param serviceinterface service interface
	 * @param <S> service interface
	 * @return service implementations or emptyList
	 */
	@SuppressWarnings("unchecked")
	public static <S> Set<S> retrieveService(final Class<S> serviceinterface) {
		// Returns the stored set itself, so instances registered later show up in it; a key that
		// was never registered gets an immutable empty set.
		if (_serviceRegistry.containsKey(serviceinterface)) {
			return (Set<S>) _serviceRegistry.get(serviceinterface);
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Retrieve a service singleton.
	 *
	 * @param serviceInterface service interface
	 * @param <S> service
	 * @return singleton or null
	 * @throws IllegalStateException when more than one instance for implementation was found
	 */
	public static <S> S retrieveSingleton(final Class<S> serviceInterface) {
		// A key that was never registered and a key whose set is empty both give null. Two or more
		// instances throw, for example when MeasurementSourceFactory is asked for while several
		// factories are registered.
		final Set<Object> services = _serviceRegistry.get(serviceInterface);
		if (services == null) {
			return null;
		}
		if (services.size() == 1) {
			return (S) services.iterator().next();
		} else if (services.isEmpty()) {
			return null;
		} else {
			throw new IllegalStateException("No singelton: " + serviceInterface.getName());
		}
	}

	/** showDocument implementation independent from JavaFX Application instance. */
	public static void showDocument(String uri) {
		// Delegates to the HostServices captured in start().
		hostServices.showDocument(uri);
	}

	/** Acquire file lock using directory path. */
	private static void aquireLock(final String applicationDirectory) {
		try {
			// The lock lives in the data directory, so two processes using the same directory
			// conflict while instances with separate directories do not. tryLock returns null
			// instead of blocking when another process holds the lock, and an exception also
			// leaves _lock null; run() treats both cases as an instance that is already running.
			final File lockFile = new File(applicationDirectory, ".roastingintelligence.lock");
			_lockFile = new RandomAccessFile(lockFile, "rw");
			_lock = _lockFile.getChannel().tryLock();
			if (_lock != null) {
				// Only the process that holds the lock marks the file for deletion when the JVM
				// exits.
				lockFile.deleteOnExit();
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}

	/** Release file lock. */
	private static void releaseLock() {
		try {
			// Called from the shutdown hook, which run() registers only after the lock was
			// acquired.
			_lock.release();
			_lockFile.close();
		} catch (IOException ex) {
			_log.error("Error releasing lock", ex);
		}
	}

	/** Create path to settings using instance. */
	public static String createSettingsPath(final String instance) {
		// The instance name becomes one extra path segment below the fixed three-level base; null
		// returns the base alone, and run() turns "default" into null before calling this.
		final String suffix = instance != null ? File.separator + instance : "";
		return "org" + File.separator + "pelviria" + File.separator + "roastingintelligence" + suffix;
	}

	/** Create path to data directory using instance. */
	public static String createDataDirectory(final String instance) {
		// Unlike the settings path, null maps to a "default" folder under user.home, so the
		// default instance and named instances keep separate data.
		final String suffix = File.separator + (instance != null ? instance : "default");
		return System.getProperty("user.home") + File.separator + "PelviriaRoastingIntelligence" + suffix;
	}

	/** Create path to logging properties. */
	public static String createLoggingPropertiesPath(final String instance) {
		final String suffix = File.separator + (instance != null ? instance : "default");
		// %h is the java.util.logging placeholder for the user home directory, so the logging
		// handler resolves it later; the returned pattern ends with a separator.
		return "%h" + File.separator + "PelviriaRoastingIntelligence" + suffix + File.separator + "log" + File.separator;
	}

	/** Setup logging system. */
	private static void setupLogging(final File dataDirectory, final String loggingPath) {
		// Routes commons-logging through java.util.logging, so the configuration written below
		// controls its output.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Jdk14Logger");
		try {
			// custom logging configuration
			if (System.getProperty("java.util.logging.config.file") == null) {
				// Load logging.properties packaged in resources and save to file containing escaped properties.
				// ISO_8859_1 character set is used since the file is later read as properties via file input stream.

				// store in data directory
				final File logConfFile = new File(dataDirectory, "logging.properties");
				// The template is written only when no logging.properties exists yet, so an
				// existing file is kept, including the ${PATH} value that was filled in on its
				// first run.
				if (!logConfFile.exists()) {
					InputStream templateStream = RoastingIntelligenceApp.class.getResourceAsStream(
							"/logging.properties"
					);
					String props = IOUtils.toString(templateStream, "UTF-8");
					props = props.replace("${PATH}", loggingPath);
					try (Writer writer = new OutputStreamWriter(
							new FileOutputStream(logConfFile), StandardCharsets.ISO_8859_1)) {

						// Each line is escaped Java-style because Properties parsing treats a
						// backslash as an escape; a Windows path such as C:\x is stored as C:\\x
						// and read back as C:\x.
						for (String line : props.split("\n")) {
							writer.write(StringEscapeUtils.escapeJava(line) + SystemUtils.LINE_SEPARATOR);
						}
					}
				}
				// Created even when the configuration file already existed, so file handlers have
				// a folder to write into.
				new File(dataDirectory, "log").mkdirs();

				// Stored as a system property so the log line below can report where the
				// configuration came from.
				System.setProperty("java.util.logging.config.file", logConfFile.getAbsolutePath());
				LogManager.getLogManager().readConfiguration(new FileInputStream(logConfFile));

				// use custom formatter
				final java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
				// Replaces the formatter on every handler attached to the root logger by the
				// configuration, so any formatter named in the file is overridden.
				if (rootLogger != null) {
					final Handler[] handlers = rootLogger.getHandlers();
					if (handlers != null) {
						for (final Handler handler : handlers) {
							handler.setFormatter(new LogFormatter());
						}
					}
				}
			}
			// must not attempt to initialize before setting log config file
			_log = LogFactory.getLog(RoastingIntelligenceApp.class);
			_log.info(LOG_LINE_START);

			_log.info("Initialized logging from " + System.getProperty("java.util.logging.config.file"));
		} catch (Exception ex) {
			// The fallback still obtains _log, so the rest of startup has a logger even when
			// reading the template or applying the configuration failed.
			_log = LogFactory.getLog(RoastingIntelligenceApp.class);
			_log.info(LOG_LINE_START);
			_log.error("Failed to initialize custom logging", ex);
		}

		// log uncaught exceptions
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(final Thread t, final Throwable e) {
				// Installed after _log is assigned, so uncaught exceptions on any thread go to the
				// log.
				_log.error("Uncaught exception in thread " + t.getName(), e);
			}
		});
	}

	/**
	 * Compares the current time with two dates. Once killDate has passed, it shows an error dialog
	 * and exits with status 4; once only warnDate has passed, it shows a warning that also names
	 * the kill date. If both dates have passed, only the error branch runs because it is checked
	 * first.
	 */
	private void checkKillSwitch(final Date warnDate, final Date killDate) {
		final Date now = new Date();

		final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		// The leading space separates the formatted date from the title text it is appended to.
		final String killDateString = " " + dateFormat.format(killDate);

		// link to the download page
		final Hyperlink hyperlink = new Hyperlink("https://download.pelviria.com");
		hyperlink.setOnAction(event -> getHostServices().showDocument("https://download.pelviria.com"));

		if (now.compareTo(killDate) > 0) {
			// exit application if kill date has passed

			// override alert to allow adding styles to dialog pane
			final Alert alert = JavaFxUtil.createTextFlowAlert(
					AlertType.ERROR,
					m_("Version outdated") + killDateString,
					null,
					"button--error");

			alert.getDialogPane().setContent(new TextFlow(
					new Text(m_("This is an outdated beta version and is no longer supported!\n\n"
							+ "Remove the software and install the current version from the following URL:")),
					hyperlink,
					new Text("\n"),
					new Text("\n"),
					new Text(m_("Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software."))
			));

			alert.showAndWait();
			System.exit(4);
		} else if (now.compareTo(warnDate) > 0) {

			// override alert to allow adding styles to dialog pane
			final Alert alert = JavaFxUtil.createTextFlowAlert(
					AlertType.WARNING,
					m_("Version outdated") + killDateString,
					null,
					"button--warning");

			alert.getDialogPane().setContent(new TextFlow(
					new Text(m_("This is an outdated beta version and is no longer supported!\n\n"
							+ "Remove the software and install the current version from the following URL:")),
					hyperlink,
					new Text("\n"),
					new Text("\n"),
					new Text(m_("Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software.")),
					new Text("\n"),
					new Text("\n"),
					new Text(m_("With {0} this version will be disabled!", killDateString))
			));

			alert.showAndWait();
		}
	}

	/**
	 * Reads the class of the active Prism pipeline; logSystem catches any failure here so startup
	 * continues.
	 */
	private static String getCurrentGraphicsPipeline() {
		return GraphicsPipeline.getPipeline().getClass().getName();
	}

	/**
	 * Logs environment details once per start; it needs _log, so it must run after setupLogging.
	 */
	private static void logSystem(final File dataDirectory) {
		_log.info(String.format("System: Java %s %s @ %s %s %s",
				System.getProperty("java.version"),
				System.getProperty("sun.arch.data.model") + "-bit",
				System.getProperty("os.name"),
				System.getProperty("os.arch"),
				System.getProperty("os.version")));

		try {
			_log.info("JavaFX graphics pipeline: " + getCurrentGraphicsPipeline());
		} catch (Exception ex) {
			if (_log.isDebugEnabled()) {
				_log.debug("Error printing graphics pipeline", ex);
			} else {
				_log.warn("Error printing graphics pipeline: " + ex.getClass().getSimpleName());
			}
		}

		// Byte counts divided by 1,000,000 give decimal megabytes; for example, 2,500,000,000
		// bytes is logged as 2500 MB.
		_log.info(String.format("Data directory usable/free/total space: %d MB / %d MB / %d MB",
				dataDirectory.getUsableSpace() / 1000000,
				dataDirectory.getFreeSpace() / 1000000,
				dataDirectory.getTotalSpace() / 1000000));

		// The {2,date,Z} pattern prints the current zone offset of the default time zone, such as
		// +0100.
		_log.info(MessageFormat.format("Using locale {0} and timezone {1} ({2,date,Z})",
				Locale.getDefault(), TimeZone.getDefault().getID(),
				new Date(NanoTime.currentTimeMillis())));

		// The display and format locales are logged only when they differ from the general
		// default.
		if (!Locale.getDefault().equals(Locale.getDefault(Category.DISPLAY))) {
			_log.info(MessageFormat.format("Using differing display locale {0}", Locale.getDefault(Category.DISPLAY)));
		}
		if (!Locale.getDefault().equals(Locale.getDefault(Category.FORMAT))) {
			_log.info(MessageFormat.format("Using differing format locale {0}", Locale.getDefault(Category.FORMAT)));
		}

		_log.info("Using charset " + Charset.defaultCharset());
		_log.info("Using file encoding " + System.getProperty("file.encoding"));
	}

	/**
	 * Does nothing when the name is empty or null. Otherwise it renames an existing file to
	 * name.bak in dir, replacing the older backup, so one previous run is kept. It then points the
	 * stream at a new file through the given setter.
	 */
	private static void redirectStream(final File dir, final String redirectFileName,
			final Consumer<PrintStream> streamConsumer) {

		if (StringUtils.isEmpty(redirectFileName)) {
			return;
		}

		try {
			File redirectFile = new File(redirectFileName);
			File redirectBakFile = new File(dir, redirectFileName + ".bak");

			if (!redirectFile.isAbsolute()) {
				redirectFile = new File(dir, redirectFileName);
			}
			// backup
			if (redirectFile.exists()) {
				// The old backup is deleted first so the rename has a free target.
				if (redirectBakFile.exists()) {
					redirectBakFile.delete();
				}
				redirectFile.renameTo(redirectBakFile);
			}

			redirectFile.createNewFile();

			// use unnecessary print since logging is not set up at this point
			System.out.println(String.format("Redirecting stream to %s", redirectFile.getAbsolutePath()));
			// The new PrintStream replaces System.err or System.out through the setter that run()
			// passes in.
			streamConsumer.accept(new PrintStream(
					new FileOutputStream(
							redirectFile))
			);
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
	}

	/** Initialize and register measurement source factories. */
	private void createSourceFactories() {
		// Declared outside the loop so the catch block can report which class failed.
		Class<? extends MeasurementSourceFactory> sourceFactoryClass = null;
		// Each listed class needs a public no-argument constructor; a class that fails is logged
		// and shown in an alert, and the loop moves on to the next one.
		for (final Class<?> element : Defaults.SOURCE_FACTORIES) {
			try {
				sourceFactoryClass = (Class<? extends MeasurementSourceFactory>) element;

				// create new instance and register
				MeasurementSourceFactory sourceFactory =
						(MeasurementSourceFactory) sourceFactoryClass.getConstructor().newInstance();
				RoastingIntelligenceApp.registerService(MeasurementSourceFactory.class, sourceFactory);
				// Registering under the concrete class as well lets callers fetch one specific
				// factory with retrieveSingleton.
				RoastingIntelligenceApp.registerService(sourceFactory.getClass(), sourceFactory);
			} catch (Exception ex) {
				_log.error("Error creating measurement sources", ex);
				JavaFxUtil.showSetupAlert(null, sourceFactoryClass, ex);
			}
		}
	}

	/**
	 * Migrate source factory parameters from previous application version by
	 * retrieving parameters from user preferences into each source factory.
	 */
	private Map<String, Set<SourceParameter>> migrateSourceFactoryConfiguration(final Preferences preferences) {
		final Map<String, Set<SourceParameter>> sourceConfigurations =
			new LinkedHashMap<String, Set<SourceParameter>>();

		final Set<MeasurementSourceFactory> sourceFactories
			= retrieveService(MeasurementSourceFactory.class);
		for (MeasurementSourceFactory sourceFactory : sourceFactories) {
			// do not setup unused sources
			if (_appModel.getChannelsBySource(sourceFactory.getClass()).isEmpty()) {
				continue;
			}

			_log.info("Migrating source factory configuration for " + sourceFactory.getClass().getName());

			final String prefix = sourceFactory.getClass().getSimpleName();
			final Set<SourceParameter> parameters = sourceFactory.getParameters();

			for (SourceParameter parameter : parameters) {
				String parameterKey = String.format("%s.%s", prefix, parameter.getName());
				String parameterValue = preferences.get(parameterKey, null);
				// A missing or blank stored value leaves the parameter at the value the factory
				// already had.
				if (StringUtils.isNotBlank(parameterValue)) {
					parameter.setValue(parameterValue);
				}
			}
			sourceConfigurations.put(prefix, parameters);
		}
		return sourceConfigurations;
	}

	/**
	 * Invoke setup() on all source factories.
	 */
	private void setupSourceFactories(final com.pelviria.roastingintelligence.Preferences preferences) {
		final Set<MeasurementSourceFactory> sourceFactories
			= retrieveService(MeasurementSourceFactory.class);
		for (MeasurementSourceFactory sourceFactory : sourceFactories) {
			// do not setup unused sources
			if (_appModel.getChannelsBySource(sourceFactory.getClass()).isEmpty()) {
				continue;
			}

			boolean disable = false;
			try {
				_log.info("Setting up source factory " + sourceFactory.getClass().getName());
				sourceFactory.setup(preferences.merge(sourceFactory));
				// Collected warnings are handed to the controller's start() at the end of run().
				_setupWarnings.addAll(sourceFactory.getSetupWarnings());
			} catch (LinkageError e) {
				disable = true;
				_log.error("Error loading native library", e);
				JavaFxUtil.showSetupAlert(null, e);
			} catch (Exception ex) {
				disable = true;
				_log.error("Error setting up measurement sources", ex);
				JavaFxUtil.showSetupAlert(null, sourceFactory.getClass(), ex);
			}
			if (disable) {
				for (final Channel channel : _appModel.getChannelsBySource(sourceFactory.getClass())) {
					// disable source factory
					channel.setSourceFactory(null);
				}
			}
		}
	}

	/**
	 * Writes each factory's current parameter values back to the legacy preferences under
	 * SimpleName.parameterName keys. Null values and all parameters of factories no channel uses
	 * are removed instead, so entries for unused sources are cleared.
	 */
	private static void tearDownSourceFactories(final AppModel appModel,
			final Preferences preferences) {

		for (final MeasurementSourceFactory sourceFactory : retrieveService(MeasurementSourceFactory.class)) {
			boolean used = !appModel.getChannelsBySource(sourceFactory.getClass()).isEmpty();

			String prefix = sourceFactory.getClass().getSimpleName();

			for (final SourceParameter parameter : sourceFactory.getParameters()) {

				String parameterName = String.format("%s.%s", prefix, parameter.getName());

				if (parameter.getValue() == null || !used) {
					preferences.remove(parameterName);
				} else {
					preferences.put(parameterName, parameter.getValue());
				}
			}
		}
	}

	/** Fire up the application. */
	public static void main(final String[] args) {
		// Only an exact first argument "--console" bypasses JavaFX; run() then executes on the
		// main thread with no Stage.
		if (args != null && args.length > 0 && args[0].equals("--console")) {
			RoastingIntelligenceApp application = new RoastingIntelligenceApp();
			application.run("console");
		} else {
			launch(RoastingIntelligenceApp.class, args);
		}
	}

	/**
	 * Set by start(); it stays null when the console path is taken.
	 */
	private Stage stage;

	public Stage getStage() {
		return stage;
	}

	/**
	 * Builds a new Scene with the shared style sheet and titles the stage with the localized
	 * application name, adding " - " and the title when the title is not null. It needs the stage
	 * that start() stored.
	 */
	public Scene switchScene(final String title, final Parent root) {
		Scene scene = new Scene(root);
		scene.getStylesheets().add(JavaFxController.STYLE_SHEET);
		String compositeTitle = m_("Pelviria Roasting Intelligence");
		if (title != null) {
			compositeTitle += " - " + title;
		}
		stage.setTitle(compositeTitle);
		stage.setScene(scene);

		return scene;
	}

	@Override
	public void start(final Stage stage) throws Exception {
		// Stored before run(), because the JavaFX controller created there receives this instance.
		this.stage = stage;
		JavaFxUtil.setIcons(stage);
		
		// initialize with cross-platform implementation
		hostServices = getHostServices();
		
		// start() runs on the JavaFX application thread, so the whole setup in run() runs there
		// too.
		this.run("javafx");
	}

	/**
	 * Runs the client modus depending on the controller
	 * and configures and sets up the application.
	 *
	 * @param controllerType - the controller to be used: "console" or otherwise JavaFX
	 */
	public void run(final String controllerType) {
		// copy jnlp properties
		for (String element : JNLP_PROPERTIES) {
			// A property named jnlp. plus the legacy name is copied to the plain legacy name only
			// when present; for example, the jnlp form of the instance key fills in the instance
			// property that is read just below.
			String propertyName = PACKAGE_LEGACY + "." + element;
			String propertyValue = System.getProperty("jnlp." + propertyName);
			if (propertyValue != null) {
				System.setProperty(propertyName, propertyValue);
			}
		}

		String instance = System.getProperty(PROPERTY_INSTANCE);
		// Only lowercase letters and digits are accepted, because the name becomes a folder name
		// and a preferences node segment; "default" passes this check and is then treated as no
		// instance.
		if (instance != null && !instance.matches("[a-z0-9]+")) {
			throw new IllegalArgumentException("Instance name must only contain the following characters: a-z0-9");
		}

		if ("default".equals(instance)) {
			instance = null;
		}

		// A separate preferences node under the user root for each instance.
		final Preferences prefs = java.util.prefs.Preferences.userRoot().node(createSettingsPath(instance));

		final String defaultDataDirectoryPath = createDataDirectory(instance);
		// A stored dataDirectory replaces the default location, and the log path then follows it.
		String dataDirectoryPath = prefs.get("dataDirectory", null);
		final String loggingPath;

		if (dataDirectoryPath == null) {
			dataDirectoryPath = defaultDataDirectoryPath;
			loggingPath = createLoggingPropertiesPath(instance);
		} else if (defaultDataDirectoryPath.equals(dataDirectoryPath)) {
			loggingPath = createLoggingPropertiesPath(instance);
			prefs.remove("dataDirectory");
		} else {
			// A custom directory gets a literal log path ending in a separator, in place of the %h
			// pattern.
			loggingPath = dataDirectoryPath + File.separator + "log" + File.separator;
		}

		final File dataDirectory = new File(dataDirectoryPath);
		dataDirectory.mkdirs();

		// create log-directory
		final File logDir = new File(dataDirectory, "log");
		logDir.mkdirs();

		// redirect stdout / stderr
		redirectStream(logDir, System.getProperty(PROPERTY_REDIRECT_STDERR), System::setErr);
		// Both redirects happen before logging exists, so their notices are printed with
		// System.out.
		redirectStream(logDir, System.getProperty(PROPERTY_REDIRECT_STDOUT), System::setOut);

		// Get and set locale
		final String localeString = prefs.get(PREF_LOCALE, null);
		if (localeString != null) {
			// The saved locale is applied before any localized message below, including the alert
			// shown when another instance holds the lock.
			Locale.setDefault(LocaleUtils.toLocale(localeString));
		}

		// aquire lock
		aquireLock(dataDirectory.getAbsolutePath());

		// if lock has been acquired, set up logging
		if (_lock != null) {
			// Only the process holding the lock configures logging, so a second process neither
			// writes the logging configuration nor logs through it.
			setupLogging(dataDirectory, loggingPath);

			// The hook releases the lock when the JVM shuts down, including shutdowns started by
			// System.exit in the controller's shutdown hook.
			Runtime.getRuntime().addShutdownHook(new Thread("LockShutdownHook") {
				@Override
				public void run() {
					releaseLock();
				}
			});
		}

		// display a message to the user if lock could not be acquired
		if (_lock == null) {
			// Without the lock, logging was never set up, so the message goes to stderr and to a
			// dialog before the process exits with status 1.
			System.err.println(m_("An instance of this program is already running. Please close that first."));
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, null, m_("Error starting application"), m_("An instance of this program is already running. Please close that first."));
			System.exit(EXIT_CODE_ERROR_LOCK);
		}

		// Reached only while the lock is held, so _log has been assigned.
		logSystem(dataDirectory);

		try {
			// load version
			final Properties properties = new Properties();
			try {
				// The bundled properties are copied into the system properties, which is where the
				// version is read from next.
				properties.load(RoastingIntelligenceApp.class.getResourceAsStream(PROPERTIES_FILE));
				System.getProperties().putAll(properties);
			} catch (IOException ex) {
				throw new RuntimeException("Error loading version from " + PROPERTIES_FILE, ex);
			}

			String versionProperty = System.getProperty(PROPERTY_VERSION);

			// A missing value, or one starting with "@", is logged as invalid and replaced by
			// 99.0, which is also written back to the system property.
			if (versionProperty == null || versionProperty.startsWith("@")) {
				_log.warn(String.format("Property not valid: %s=%s", PROPERTY_VERSION, versionProperty));
				versionProperty = "99.0";
				System.setProperty(PROPERTY_VERSION, versionProperty);
			}

			final Version version = new Version(versionProperty);

			_log.info(String.format("Running Roasting Intelligence %s", version));

			// initialize configuration updater
			final ConfigUpdater configUpdater = new ConfigUpdater(version, prefs, dataDirectory);

			// update configuration
			configUpdater.run();

			// initialize application model including version
			_appModel = new AppModel(version);
			// Set right after the model is created, before later steps read directories from the
			// model.
			_appModel.setDataDirectory(dataDirectory.getAbsolutePath());

			// load model changes into preferences store
			final PreferencesStore preferencesStore = new PreferencesStore(prefs, _appModel);
			// Loads the legacy preference values into the model; the source factories are created
			// after this and then looked up from the registry for migration and setup.
			preferencesStore.load();

			// create all source factories
			createSourceFactories();

			// configure storage manager
			final StorageService storageService =
					new StorageServiceImpl(_appModel.getVersion(), dataDirectory, _appModel.getOutboxDirectory());
			// Registered so other code can fetch it as a singleton.
			registerService(StorageService.class, storageService);

			// load new preferences if available
			if (storageService.isPreferencesAvailable()) {
				// A preferences file from StorageService takes precedence; without one, parameters
				// are migrated from the legacy node.
				loadPreferences(storageService);
			} else {
				// do migration from previous application version
				_appModel.getPreferences().setSourceConfigurations(migrateSourceFactoryConfiguration(prefs));
			}

			// initialize measures - must happen after preferences have been loaded
			Measures.initDefaultMeasureUnits(_appModel.getPreferences());

			// load machine preferences
			loadMachinePreferences(storageService);

			// initialize and configure measurement sources
			setupSourceFactories(_appModel.getPreferences());

			// Demo mode is on when any channel uses the demo source factory.
			_appModel.setDemoMode(!_appModel.getChannelsBySource(DemoSourceFactory.class).isEmpty());

			// get references after updating preferences
			CsarConnection connection = null;

			// A read-only connection also sends the persister below to temporary folders.
			if (_appModel.isReadOnlyConnection()) {
				connection = new ReadOnlyConnection(version, _appModel.getUri());
			} else {
				connection = new CsarConnectionImpl(version, _appModel.getUri());
			}

			// load data cache
			final Data cachedData = storageService.loadDataCache();
			// A null cache leaves the model's data unchanged.
			if (cachedData != null) {
				_appModel.setData(cachedData);
			}

			_roastingManager = new RoastingManager();
			RoastingIntelligenceApp.registerService(RoastingManager.class, _roastingManager);

			final RoastPersister roastPersister;

			if (_appModel.isReadOnlyConnection()) {
				// setup demo-mode persister
				File demoDir = new File(FileUtils.getTempDirectory(), "roastingintelligence-demo");

				File tempOutbox = new File(demoDir, "outbox");
				tempOutbox.mkdirs();

				File tempSent = new File(demoDir, "sent");
				tempSent.mkdirs();

				roastPersister = new FilePersister(version, tempOutbox, tempSent);
			} else {
				// setup production persister
				roastPersister = new FilePersister(version, _appModel.getOutboxDirectory(), _appModel.getSentDirectory());
			}

			_roastingManager.setRoastPersister(roastPersister);
			_roastingManager.setConnection(connection);

			// The model and the roasting manager share the same persister instance.
			_appModel.setRoastPersister(roastPersister);

			// dispatch according to controller type
			if ("console".equals(controllerType)) {
				// The console controller receives only the model and the connection, not the
				// preferences store or the roasting manager.
				_controller = new ConsoleController(_appModel, connection);
			} else {
				JavaFxController javaFxController = new JavaFxController(this,
					preferencesStore,
					_appModel,
					_roastingManager,
					connection);

				_controller = javaFxController;
			}

			// register controller as roasting listener
			_roastingManager.listeners().add(_controller);

			// configure mac os x quit handler
			if (SystemUtils.IS_OS_MAC) {
				// On macOS the system quit request is cancelled and the controller is closed
				// instead, so the application's own close handling runs.
				if (Desktop.isDesktopSupported()) {
					final Desktop desktop = Desktop.getDesktop();

					if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
						desktop.setQuitHandler((e, response) -> {
							response.cancelQuit();
							this._controller.close();
						});
					} else {
						_log.warn("Java desktop quit handler not supported.");
					}
				} else {
					_log.warn("Java desktop integration not supported.");
				}
			}

			// Order matters: factory parameters are written into prefs before
			// preferencesStore.save() and the JSON preferences are saved. A failure in that block
			// is logged, and the data cache is still saved.
			_controller.setShutdownHook(new Runnable() {

				@Override
				public void run() {
					_log.info("Executing shutdown hook");

					try {
						tearDownSourceFactories(_appModel, prefs);

						// save legacy preferences
						_log.info("Saving legacy preferences");
						preferencesStore.save();
						storageService.savePreferences(_appModel.getPreferences());
					} catch (Throwable ex) {
						_log.error("Failed saving preferences", ex);
					}

					// save data cache
					storageService.saveDataCache(_appModel.getData());

					// restart if requested
					if (_appModel.isRestartRequired()) {
						try {
							// The first SystemSupport provider found by the service loader
							// performs the restart; with no provider the restart is skipped, and
							// any error is logged before the normal exit.
							ServiceLoader<SystemSupport> serviceLoader = ServiceLoader.load(SystemSupport.class);
							SystemSupport systemSupport = serviceLoader.findFirst().orElse(null);

							if (systemSupport != null) {
								systemSupport.restart();
							} else {
								_log.warn("Skipping restart - no provider for SystemSupport found");
							}
						} catch (Throwable t) {
							_log.error("Error restarting application", t);
						}
					}

					// Exiting also runs the JVM shutdown hook that releases the file lock.
					System.exit(EXIT_CODE_OK);
				}
			});

			// The controller starts last and receives the warnings collected during source factory
			// setup.
			_controller.start(_setupWarnings);
		} catch (final Throwable ex) {
			_log.error("Error starting application", ex);

			String errorMessage = m_("Error starting application") + ":";

			// Walks the cause chain. For example, a version-loading failure adds "RuntimeException
			// - Error loading version from /application.properties" followed by an "IOException"
			// line, which carries its message when there is one.
			for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
				errorMessage += "\n" + cause.getClass().getSimpleName();
				if (cause.getMessage() != null) {
					errorMessage += " - " + cause.getMessage();
				}
			}

			if ("console".equals(controllerType)) {
				System.err.println(errorMessage);
			} else {
				JavaFxUtil.showAlert(Alert.AlertType.ERROR, null, m_("Error starting application"), errorMessage);
			}
			// exit() closes any controller that was already built, then ends the process with
			// status 2.
			exit(EXIT_CODE_ERROR_GUI);
		}
	}

	/**
	 * Copies only the source configurations and channels from the machine file into the current
	 * preferences and keeps all other fields; a null result changes nothing.
	 */
	private void loadMachinePreferences(final StorageService storageManager) {
		try {
			final com.pelviria.roastingintelligence.Preferences jsonPreferences = storageManager.loadMachinePreferences();

			if (jsonPreferences != null) {
				// merge in order to update
				// AppModel's channel source factories with the ones from the file
				_appModel.getPreferences().setSourceConfigurations(jsonPreferences.getSourceConfigurations());
				_appModel.getPreferences().setChannels(jsonPreferences.getChannels());
			}
		} catch (IOException ioex) {
			// After a read failure, the preferences already in the model stay in place and the
			// user is asked to select the machine again.
			_log.error("Empty or unreadable machine preferences file", ioex);

			JavaFxUtil.showAlert(AlertType.ERROR,
					null,
					m_("Error loading preferences"),
					m_("The machine configuration file could not be read.\n"
						+ "Please select your machine to re-load the preferences."));
		}
	}

	/**
	 * When the loaded object is not null, it replaces the whole preferences object; its locale, if
	 * set, then overrides the one applied from the legacy node earlier in run().
	 */
	private void loadPreferences(final StorageService storageManager) {
		try {
			final com.pelviria.roastingintelligence.Preferences jsonPreferences = storageManager.loadPreferences();

			if (jsonPreferences != null) {
				_appModel.setPreferences(jsonPreferences);
			}

			// apply locale if it has been overridden
			if (_appModel.getPreferences().getLocale() != null) {
				Locale.setDefault(_appModel.getPreferences().getLocale());
			}
		} catch (IOException ioex) {
			// The model keeps the preferences it held before this call.
			_log.error("Empty or unreadable preferences file", ioex);

			JavaFxUtil.showAlert(AlertType.ERROR,
					null,
					m_("Error loading preferences"),
					m_("The preferences file could not be read.\n"
						+ "The default preferences have been restored."));
		}
	}

	/** Close any open resources, then {@code System.exit(int)}. */
	private void exit(final int exitCode) {
		// _controller is null when startup failed before a controller was built; errors while
		// closing are logged so System.exit still runs.
		if (_controller != null) {
			try {
				_controller.close();
			} catch (Throwable t) {
				_log.error("Error closing controller", t);
			}
		}
		System.exit(exitCode);
	}
}
