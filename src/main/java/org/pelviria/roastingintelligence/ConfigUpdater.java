/*
 * Brings stored settings up to the running version in two independent passes, each caught and
 * logged by run so a failure in one does not stop the other. The first pass reads the version
 * stamp from Java preferences, applies every migration whose threshold version is above it, in
 * order, and then always writes the current version and flushes. The second pass reads
 * preferences.json, collects the needed edits as deferred Runnables, and only if any exist applies
 * them, stamps the version, rewrites the file and copies it to the outbox folder.
 */
package org.pelviria.roastingintelligence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Smoothing;

/**
 * Migrates stored Java preferences and preferences.json to the current version.
 */
public class ConfigUpdater implements Runnable {

    private static final Log _log = LogFactory.getLog(ConfigUpdater.class);

    private static final String KILL_SWITCH_KEY = "roastingMachineIDs"; //$NON-NLS-1$

    private static final String PREF_CLEANING_FILES_DONE = "cleaningFilesDone";

    private static final long MAX_CLEANING_TIME = 1000 * 60; // one minute

    /**
     * Running version; written as the new stamp by both passes.
     */
    private final Version _version;

    private final Preferences _preferences;

    private final File _dataDirectory;

    /**
     * Shared by the JSON pass: writes indented output and leaves out null map values.
     */
    private final ObjectMapper _preferencesMapper;

    private static String[] decodeStringArray(String toDecode) {
        String[] out = toDecode.split("___");
        for (int i = 0; i < out.length; i++) {
            if (out[i] != null && (out[i].equals("null") || out[i].trim().length() == 0)) {
                out[i] = null;
            }
        }
        return out;
    }

    private static Color[] decodeColorArray(String toDecode) {
        String[] out = toDecode.split("___");
        if (out != null) {
            Color[] ret = new Color[out.length];
            for (int i = 0; i < out.length; i++) {
                String[] cols = out[i].split(";");
                if (cols != null && cols.length == 3) {
                    ret[i] = new Color(Integer.parseInt(cols[0]), Integer.parseInt(cols[1]), Integer.parseInt(cols[2]));
                }
            }
            return ret;
        }
        return null;
    }

    private static boolean[] decodeBooleanArray(String toDecode) {
        String[] out = toDecode.split("___");
        if (out != null) {
            boolean[] ret = new boolean[out.length];
            for (int i = 0; i < out.length; i++) {
                try {
                    ret[i] = Boolean.parseBoolean(out[i]);
                } catch (NumberFormatException ignore) {
                    // ignore
                }
            }
            return ret;
        }
        return null;
    }

    private static int[] decodeIntArray(String toDecode) {
        String[] out = toDecode.split("___");
        if (out != null) {
            int[] ret = new int[out.length];
            for (int i = 0; i < out.length; i++) {
                try {
                    ret[i] = Integer.parseInt(out[i]);
                } catch (NumberFormatException ignore) {
                    // ignore
                }
            }
            return ret;
        }
        return null;
    }

    private static double[] decodeDoubleArray(String toDecode) {
        String[] out = toDecode.split("___");
        if (out != null) {
            double[] ret = new double[out.length];
            for (int i = 0; i < out.length; i++) {
                try {
                    ret[i] = Double.parseDouble(out[i]);
                } catch (NumberFormatException ignore) {
                    // ignore
                }
            }
            return ret;
        }
        return null;
    }

    public ConfigUpdater(Version version, Preferences preferences, File dataDirectory) {
        _version = version;
        _preferences = preferences;
        _dataDirectory = dataDirectory;
        _preferencesMapper = new ObjectMapper();
        _preferencesMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        _preferencesMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
    }

    @Override
    public void run() {
        try {
            updateConfig();
        } catch (Exception ex) {
            _log.error("Error updating configuration", ex);
        }
        try {
            updatePreferences();
        } catch (Exception ex) {
            _log.error("Error updating preferences", ex);
        }
    }

    private void updateConfig() {
        // "0" when no stamp exists; a value that fails Version.PATTERN skips all migrations, yet
        // the current version is still stamped below.
        String preferencesVersion = _preferences.get("version", "0"); //$NON-NLS-1$//$NON-NLS-2$
        if (Version.PATTERN.matcher(preferencesVersion).matches()) {
            Version prefVersion = new Version(preferencesVersion);

            /*
             * Map old per-channel RoR values to the new ones.
             */
            if (prefVersion.compareTo(new Version("4.0-beta-1")) < 0) {
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // unmarshal channels
                    String jsonChannels = _preferences.get("channels", null);
                    String[] channels = jsonChannels != null && jsonChannels.matches("\\[.+\\]") ? objectMapper.readValue(jsonChannels, String[].class)
                            : new String[0];
                    // update RoR values for all channels
                    for (String channel : channels) {
                        // Per-channel key such as "Channel.beanTemperature.ror"; values other than
                        // 2, 20 and 25, including the default 0, are left alone.
                        String key = String.format("Channel.%s.ror", channel);
                        int ror = _preferences.getInt(key, 0);
                        if (ror == 2) {
                            // was "2" and changed to "5"
                            _preferences.putInt(key, 5);
                        } else if (ror == 20) {
                            // was "20" and changed to "15"
                            _preferences.putInt(key, 15);
                        } else if (ror == 25) {
                            // was "25" and changed to "30"
                            _preferences.putInt(key, 30);
                        }
                    }
                } catch (Exception ex) {
                    // Caught here so the remaining migrations still run.
                    _log.error("Error migrating RoR preferences", ex);
                }
            }

            // reset sync time
            if (prefVersion.compareTo(new Version("4.0-beta-1")) < 0) {
                _preferences.putLong("syncTime", 0);
            }

            // enable legacy PLC mode for existing IMF PLC configurations
            if (prefVersion.compareTo(new Version("4.1.8")) < 0) {
                // Only sets the flag when a host is configured and no legacyPlc value exists, so
                // an explicit earlier choice is kept.
                if (_preferences.get("ImfPlcSourceFactory.host", null) != null && _preferences.get("ImfPlcSourceFactory.legacyPlc", null) == null) {
                    _preferences.put("ImfPlcSourceFactory.legacyPlc", "true");
                }
            }

            // back up logging.properties and delete the original on exit
            if (prefVersion.compareTo(new Version("4.2.7-beta-12")) < 0) {
                try {
                    Path logConfigFile = Paths.get(_dataDirectory.getAbsolutePath(), "logging.properties");
                    if (Files.exists(logConfigFile)) {
                        Path logConfigFileBak = logConfigFile.resolveSibling("logging.properties.bak");
                        // REPLACE_EXISTING overwrites an older backup instead of failing.
                        Files.copy(logConfigFile, logConfigFileBak, StandardCopyOption.REPLACE_EXISTING);
                        // Deletion is deferred to JVM exit, so the original stays in place for the
                        // rest of this run.
                        new File(logConfigFile.toString()).deleteOnExit();
                    }
                } catch (IOException ex) {
                    _log.error("Error backing up logging.properties", ex);
                }
            }

            // enable all events on the chart and in the sidebar
            if (prefVersion.compareTo(new Version("4.4-beta-12")) < 0) {
                // Overwrites any previously stored selection with the full list.
                String allEvents = "[\"TEXT_COMMENT\",\"airflow\",\"colorChange\",\"firstCrack\",\"gas\",\"secondCrack\"]";
                _preferences.put("enabledEventsChart", allEvents);
                _preferences.put("enabledEventsSidebar", allEvents);
            }

            /*
             * Migrate RoR window and smoothing settings
             */
            if (prefVersion.compareTo(new Version("4.5")) < 0) {
                // Reads the bean temperature channel's value (default 60) and writes it to the
                // global "ror" key below; for stamps below 4.0-beta-1 the first block may already
                // have turned a stored 2 into 5.
                int ror = _preferences.getInt("Channel.beanTemperature.ror", 60);
                String rorSmoothing = _preferences.get("rorSmoothing", Smoothing.STANDARD.name());

                // migrate "MEDIUM" to STANDARD
                if ("MEDIUM".equals(rorSmoothing)) {
                    rorSmoothing = Smoothing.STANDARD.name();
                }

                // convert very low values to a new setting
                if (prefVersion.compareTo(new Version("4.0")) < 0) {
                    // Example: a stamp below 4.0 with ror 2 and smoothing MEDIUM becomes STANDARD,
                    // then case 2 sets ror 5 and LOW; ror 60 gets HIGH, and values not listed keep
                    // their smoothing.
                    switch (ror) {
                    case 2:
                        ror = 5;
                        rorSmoothing = Smoothing.LOW.name();
                        break;
                    case 10:
                    case 5:
                        rorSmoothing = Smoothing.LOW.name();
                        break;
                    case 60:
                        rorSmoothing = Smoothing.HIGH.name();
                    }
                }
                _preferences.putInt("ror", ror);
                _preferences.put("rorSmoothing", rorSmoothing);
            }

            // replace the legacy "tempTime" setting with "time", scaled by 60
            if (prefVersion.compareTo(new Version("4.8")) < 0) {
                // -1 marks a missing key.
                long tempTime = _preferences.getLong("tempTime", -1);
                long time = _preferences.getLong("time", -1);

                // Converts only when an old positive value exists and "time" is unset, e.g.
                // tempTime 3 becomes time 180; an existing "time" wins.
                if (tempTime > 0 && time < 0) {
                    _preferences.putLong("time", tempTime * 60);
                }

                // Removed in every case so the legacy key is not migrated again.
                _preferences.remove("tempTime");
            }

            // reset sync time
            if (prefVersion.compareTo(new Version("4.11.2")) < 0) {
                _preferences.putLong("syncTime", 0L);
            }

        }

        try {
            // Stamped on every run, so each migration runs once per installation and later runs
            // skip it.
            _preferences.put("version", _version.toString()); //$NON-NLS-1$
            // flush writes pending changes to the backing store and sync then reloads from it;
            // failure is logged rather than thrown.
            _preferences.flush();
            _preferences.sync();
        } catch (BackingStoreException ex) {
            _log.error("Failed updating Java prefs", ex); //$NON-NLS-1$
        }
    }

    private void updatePreferences() throws IOException {
        Collection<Runnable> updates = new ArrayList<>();
        File preferencesFile = new File(_dataDirectory, "preferences.json");

        // Without a preferences.json this pass does nothing.
        if (preferencesFile.exists()) {
            ObjectNode rootNode = _preferencesMapper.readValue(new FileReader(preferencesFile, Defaults.CHARSET), ObjectNode.class);
            // A file without a "version" field makes get return null and throws here; run catches
            // and logs it.
            Version version = new Version(rootNode.get("version").asText());

            if (version.compareTo(new Version("4.15-beta-8")) < 0) {
                /*
                 * Migrate old QR code position values to the new enum values
                 */
                try {
                    JsonNode printQrCodePositionNode = rootNode.get("printQrCodePosition");
                    if (printQrCodePositionNode != null) {
                        if ("BOTTOM_RIGHT".equals(printQrCodePositionNode.asText())) {
                            // Edits are deferred so the file is only rewritten when at least one
                            // change was found; positions other than the two old values stay as
                            // they are.
                            updates.add(() -> rootNode.put("printQrCodePosition", "BOTTOM"));
                        } else if ("TOP_LEFT".equals(printQrCodePositionNode.asText())) {
                            updates.add(() -> rootNode.put("printQrCodePosition", "TOP"));
                        }
                    }
                } catch (Exception ex) {
                    _log.error("Error updating preferences", ex);
                }
            }

            // With no pending edits the file and its version stamp stay untouched, so the check
            // repeats on every run.
            if (!updates.isEmpty()) {
                _log.info(String.format("Applying %s updates to preferences.json", updates.size()));

                for (Runnable runnable : updates) {
                    runnable.run();
                }

                // stamp the current version
                rootNode.put("version", _version.toString());
                // The file is rewritten only after all edits and the new stamp are in the tree.
                _preferencesMapper.writeValue(new FileWriter(preferencesFile, Defaults.CHARSET), rootNode);

                // overwrite the copy in the outbox folder as well
                File outboxDirectory = new File(_dataDirectory, "outbox");
                File preferencesOutboxFile = new File(outboxDirectory, "preferences.json");
                // If the outbox folder is missing this copy throws after preferences.json has
                // already been written, and run logs the error.
                Files.copy(preferencesFile.toPath(), preferencesOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

}
