/*
 * Persists preferences, machine preferences, a data cache and the alarm list as JSON files under a
 * root directory, reading them through JsonReader and writing them through a JsonWriter built from
 * the given Version. Saving preferences or alarms also copies the written file into a separate
 * outbox directory, so an outbox copy is only as fresh as the last successful save. Preference
 * loads return null when the file is missing, while cache and alarm loads log failures and return
 * null instead of throwing. Alarm saves go through a temporary file and keep the previous alarms
 * file as a ".bak" sibling, which loadAlarms falls back to.
 */
package com.pelviria.roastingintelligence.service.impl;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.service.AlarmService;
import com.pelviria.roastingintelligence.service.StorageService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;

public class StorageServiceImpl implements StorageService {

  private Log log = LogFactory.getLog(StorageServiceImpl.class);

  private JsonReader jsonReader = new JsonReader();
  /**
   * The writer needs the version, so it is built in the constructor rather than at declaration
   * like the reader.
   */
  private JsonWriter jsonWriter;

  /**
   * The cache file sits in its own subdirectory of the root, which saveDataCache creates on
   * demand; the other local files sit directly in the root.
   */
  private File cacheDirectory;

  private File preferencesFile;
  /**
   * Each outbox file has the same name as its local counterpart; only the directory differs.
   */
  private File preferencesOutboxFile;

  private File machinePreferencesFile;
  private File machineOutboxFile;
  
  private File cacheFile;

  private File alarmsFile;
  private File alarmsOutboxFile;

  /**
   * Only builds File paths; no directory or file is created or checked here. For example, root
   * "/r" and outbox "/o" give "/r/preferences.json", "/o/preferences.json", "/r/machine.json",
   * "/r/cache/cache.json" and "/o/alarms.json".
   */
  public StorageServiceImpl(Version version, File rootDirectory, File outboxDirectory) {
    this.jsonWriter = new JsonWriter(version);
    this.cacheDirectory = new File(rootDirectory, "cache");
    this.preferencesFile = new File(rootDirectory, "preferences.json");
    this.preferencesOutboxFile = new File(outboxDirectory, "preferences.json");
    this.machinePreferencesFile = new File(rootDirectory, "machine.json");
    this.machineOutboxFile = new File(outboxDirectory, "machine.json");
    this.cacheFile = new File(cacheDirectory, "cache.json");
    this.alarmsFile = new File(rootDirectory, "alarms.json");
    this.alarmsOutboxFile = new File(outboxDirectory, "alarms.json");
  }

  /**
   * @see com.pelviria.roastingintelligence.service.StorageService#isPreferencesAvailable()
   */
  @Override
  public boolean isPreferencesAvailable() {
    return preferencesFile.exists();
  }

  /**
   * @see com.pelviria.roastingintelligence.service.StorageService#loadPreferences()
   */
  @Override
  public Preferences loadPreferences() throws IOException {

    // A missing file yields null rather than an exception, while read errors on an existing file
    // propagate; try-with-resources closes the reader even when reading fails.
    if (preferencesFile.exists()) {
      try (FileReader fileReader = new FileReader(preferencesFile, Defaults.CHARSET)) {
        return jsonReader.readPreferences(fileReader);
      }
    } else {
      return null;
    }

  }

  /**
   * @see com.pelviria.roastingintelligence.service.StorageService#loadMachinePreferences()
   */
  @Override
  public Preferences loadMachinePreferences() throws IOException {

    // Reads machine.json with the same readPreferences call used for the full file, so both come
    // back as Preferences objects.
    if (machinePreferencesFile.exists()) {
      try (FileReader fileReader = new FileReader(machinePreferencesFile, Defaults.CHARSET)) {
        return jsonReader.readPreferences(fileReader);
      }
    } else {
      return null;
    }

  }

  /**
   * @see com.pelviria.roastingintelligence.service.StorageService#savePreferences(com.pelviria.roastingintelligence.Preferences)
   */
  @Override
  public void savePreferences(Preferences preferences) throws IOException {
    
    // The same Preferences object feeds both files, the full one through write and the machine one
    // through writeMachinePreferences. Any IOException skips the remaining steps, so the outbox
    // copies are only made after both local writes have returned.
    jsonWriter.write(new FileWriter(preferencesFile, Defaults.CHARSET), preferences);
    jsonWriter.writeMachinePreferences(new FileWriter(machinePreferencesFile, Defaults.CHARSET), preferences);
    // Copies are taken from the local files just written, and REPLACE_EXISTING overwrites any
    // earlier outbox copy.
    java.nio.file.Files.copy(preferencesFile.toPath(), preferencesOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    java.nio.file.Files.copy(machinePreferencesFile.toPath(), machineOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    
  }

  /**
   * @see com.pelviria.roastingintelligence.service.StorageService#loadDataCache()
   */
  @Override
  public Data loadDataCache() {

    // Never throws: any failure reading the cache is logged and returns null, the same result as a
    // missing file.
    if (cacheFile.exists()) {
      log.info("Loading cache");
      try {
        return jsonReader.readData(new FileReader(cacheFile, Defaults.CHARSET));
      } catch (Exception ex) {
        log.error("Error loading cache", ex);
      }
    } else {
      log.info("No cache found");
    }

    return null;
  }

  /**
   * @see com.pelviria.roastingintelligence.service.StorageService#saveDataCache(com.pelviria.roastingintelligence.Data)
   */
  @Override
  public void saveDataCache(Data data) {

    // Errors are only logged, so the caller cannot tell that a cache save failed.
    try {
      log.info("Saving cache");
      // The cache subdirectory may not exist yet, and without it the FileWriter would fail with
      // FileNotFoundException; mkdirs returning false for an existing directory is harmless here.
      cacheDirectory.mkdirs();
      jsonWriter.write(new FileWriter(cacheFile, Defaults.CHARSET), data);
    } catch (Exception ex) {
      log.error("Error saving cache", ex);
    }

  }

  /**
   * @see com.pelviria.roastingintelligence.service.StorageService#loadAlarms()
   */
  @Override
  public List<Alarm> loadAlarms() {
    
    // Stays null when both the main file and the backup fail, so callers must handle a null list.
    // A missing alarms file also ends up in the catch, because FileReader throws
    // FileNotFoundException, which is an IOException.
    List<Alarm> read = null;
    try {
      read = jsonReader.readAlarms(new FileReader(alarmsFile, Defaults.CHARSET));
      log.debug(MessageFormat.format("Alarms loaded from file [{0}].", alarmsFile.getAbsolutePath()));
    } catch (IOException ioex) {
      log.warn(MessageFormat.format("Could not load alarms from file [{0}]. Trying backup...", ioex.getMessage()));
      
      // The backup path is the alarms file path plus ".bak", the same path that saveAlarms
      // produces.
      File backupFile = new File(alarmsFile.getAbsolutePath() + ".bak");
      
      try {
        read = jsonReader.readAlarms(new FileReader(backupFile, Defaults.CHARSET));
        log.debug(MessageFormat.format("Alarms loaded from backup file [{0}].", backupFile.getAbsolutePath()));

      } catch (IOException ioex2) {
        log.warn(MessageFormat.format("Could not load alarms from backup file [{0}].", ioex.getMessage()));
      }
    }
    
    return read;
  }

  /**
   * @see com.pelviria.roastingintelligence.service.StorageService#saveAlarms(java.util.List)
   */
  @Override
  public void saveAlarms(List<Alarm> alarms) throws IOException {
    
    // The temporary file is created in the JVM default temporary directory, not next to the alarms
    // file. Writing the full list there first leaves the current alarms file untouched if writing
    // fails, and that failure is rethrown.
    File temporaryAlarmsFile = File.createTempFile(AlarmService.class.getSimpleName() + ".alarms-", ".json");
    try {
      jsonWriter.write(new FileWriter(temporaryAlarmsFile, Defaults.CHARSET), alarms);
      log.debug(MessageFormat.format("Alarms saved to temporary file [{0}].", temporaryAlarmsFile.getAbsolutePath()));
    } catch (Exception ex) {
      log.error(MessageFormat.format("Error saving temporary file [{0}].", temporaryAlarmsFile.getAbsolutePath()), ex);
      throw ex;
    }
    
    // Deleting the old backup and moving the current file onto it are best effort: failures are
    // only logged as warnings, so the new data can still be installed.
    File backupFile = new File(alarmsFile.getAbsolutePath() + ".bak");
    
    if (backupFile.exists()) {
      try {
        Files.delete(backupFile.toPath());
      } catch (IOException ex) {
        log.warn(MessageFormat.format("Error deleting alarms backup file [{0}].", backupFile.getAbsolutePath()), ex);
      }
    }
    
    if (alarmsFile.exists()) {
      try {
        // After this move the alarms path is briefly absent; if the next move fails, loadAlarms
        // still finds the previous list in the backup.
        java.nio.file.Files.move(alarmsFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        log.debug(MessageFormat.format("Previous alarms file backed up to [{0}].", backupFile.getAbsolutePath()));
      } catch (IOException ex) {
        log.warn(MessageFormat.format("Error copying alarms file to backup [{0} -> {1}]. ", alarmsFile.getAbsolutePath(), backupFile.getAbsolutePath()), ex);
      }
    }

    try {
      // A failure to install the new file is rethrown, and the new data then remains only in the
      // temporary file.
      java.nio.file.Files.move(temporaryAlarmsFile.toPath(), alarmsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      log.debug(MessageFormat.format("Temporary alarms file moved to [{0}].", alarmsFile.getAbsolutePath()));
    } catch (IOException ex) {
      log.error(MessageFormat.format("Error copying saved data from temporary file to the alarms one [{0} -> {1}]. ", temporaryAlarmsFile.getAbsolutePath(), alarmsFile.getAbsolutePath()), ex);
      throw ex;
    }

    try {
      // The outbox copy is made from the installed alarms file, so a failure here is rethrown even
      // though the new alarms are already saved locally.
      java.nio.file.Files.copy(alarmsFile.toPath(), alarmsOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      log.debug(MessageFormat.format("Alarms file copied to [{0}].", alarmsOutboxFile.getAbsolutePath()));
    } catch (IOException ex) {
      log.error(MessageFormat.format("Error copying alarms file to the outbox one [{0} -> {1}]. ", alarmsFile.getAbsolutePath(), alarmsOutboxFile.getAbsolutePath()), ex);
      throw ex;
    }
  }

}
