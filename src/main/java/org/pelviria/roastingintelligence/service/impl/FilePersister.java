/*
 * Keeps each roast as a JSON file in an outbox directory, named after its start time to the
 * millisecond, and later moves it to a sent directory. A weak map from roast objects to their
 * files ties later save, move and compact calls to the file a roast was loaded from or first
 * written to, so a roast must pass through load or saveNew before those calls. JsonReader and
 * JsonWriter convert between files and objects. Most public methods are synchronized on the
 * instance because they share that map and the date format.
 */
package org.pelviria.roastingintelligence.service.impl;

import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.FileComparator;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.RoastFilters;

public class FilePersister implements RoastPersister {

    /**
     * Placed before the timestamp in between-batch log file names.
     */
    public static final String BETWEEN_BATCH_LOG_PREFIX = "betweenbatchlog-";

    private final Log _log = LogFactory.getLog(FilePersister.class);

    /**
     * Weak keys drop an entry once its roast is otherwise unreachable; a roast with no entry is
     * rejected by save and has no file for move.
     */
    private final Map<Roast, File> _filesMap = new WeakHashMap<Roast, File>();

    private final File _outboxDir;

    private final File _sentDirectory;

    private final JsonReader _jsonReader;

    private final JsonWriter _jsonWriter;

    /**
     * Its 15 characters match the start of names from createRoastFileName. SimpleDateFormat is not
     * thread-safe, and it is used only inside the synchronized loadRecentRoasts.
     */
    private final DateFormat _fileNameDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    public FilePersister(Version version, File outboxDir, File sentDirectory) {
        // Both paths must be existing directories, otherwise an IllegalArgumentException is
        // thrown.
        if (outboxDir.isDirectory() && sentDirectory.isDirectory()) {
            _outboxDir = outboxDir;
            _sentDirectory = sentDirectory;
        } else {
            throw new IllegalArgumentException("Just specify directories!");
        }
        _jsonReader = new JsonReader();
        _jsonWriter = new JsonWriter(version);
    }

    private String createRoastFileName(final Date date) {
        // Produces yyyyMMdd_HHmmss_SSS.json: four-digit year, two-digit month, day, 24-hour hour,
        // minute and second, then three-digit milliseconds. Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", date);
    }

    private String createFileName(final Roast roast) {
        return createRoastFileName(roast.getStartDate());
    }

    private String createBetweenBatchLogFileName(final Date date) {
        return String.format(Locale.US, BETWEEN_BATCH_LOG_PREFIX + "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", date);
    }

    @Override
    public File[] getFilesToUpload(FileFilter filter) {
        File[] files = _outboxDir.listFiles(filter);
        // FileComparator's order decides the order the caller gets the files in.
        Arrays.sort(files, new FileComparator());
        return files;
    }

    @Override
    public synchronized Roast load(File file) throws IOException {
        FileReader fileReader = new FileReader(file, Defaults.CHARSET);
        Roast roast = _jsonReader.read(fileReader);
        // Registers the file so save, move and compact can find it later.
        _filesMap.put(roast, file);
        return roast;
    }

    @Override
    public synchronized List<Roast> loadRecentRoasts(int maxRoasts) throws Exception {
        Set<File> syncedFiles = new HashSet<File>();
        List<File> fileList = new ArrayList<File>();
        File[] files = _sentDirectory.listFiles(RoastFilters.FILE_FILTER);
        if (files != null) {
            Collections.addAll(fileList, files);
            // Only files from the sent directory count as synced.
            Collections.addAll(syncedFiles, files);
        }
        files = _outboxDir.listFiles(RoastFilters.FILE_FILTER);
        if (files != null) {
            Collections.addAll(fileList, files);
        }
        // Reverses FileComparator's order across both directories together.
        Collections.sort(fileList, Collections.reverseOrder(new FileComparator()));
        List<Roast> recentRoasts = new ArrayList<Roast>();
        for (File file : fileList) {
            // At most min(maxRoasts, 100) roasts are returned; with maxRoasts 250 the loop stops
            // after 100.
            if (recentRoasts.size() >= maxRoasts || recentRoasts.size() >= 100) {
                break;
            }
            Roast roast;
            try {
                // load is also synchronized on this instance, and since the lock is reentrant the
                // nested call does not block.
                roast = load(file);
            } catch (Exception ex) {
                _log.error("Error loading file " + file.getName(), ex);
                // An unreadable file still yields a placeholder tagged "Error", dated from the
                // first 15 characters of its name. A name too short or not in that pattern makes
                // this throw, ending the whole method. The placeholder is not registered, so save
                // rejects it.
                Date date = _fileNameDateFormat.parse(file.getName().substring(0, 15));
                roast = new Roast();
                roast.getLot().setIdTag(Messages.m_("Error"));
                roast.setStartDate(date);
            }
            roast.setSynced(syncedFiles.contains(file));
            recentRoasts.add(roast);
        }
        return recentRoasts;
    }

    @Override
    public synchronized File save(Roast roast) throws IOException {
        // Only roasts registered by load, saveNew or loadBetweenBatchLog may be saved; new ones go
        // through saveNew.
        if (!_filesMap.containsKey(roast)) {
            throw new IllegalArgumentException("New roast");
        }
        File file = _filesMap.get(roast);
        // Overwrites the roast's current file, which is in the sent directory once move has run.
        _jsonWriter.write(new FileWriter(file, Defaults.CHARSET), roast);
        return file;
    }

    @Override
    public synchronized File saveNew(Roast roast) throws IOException {
        if (_filesMap.containsKey(roast)) {
            throw new IllegalArgumentException("Existing roast");
        }
        // The name comes from the start date, so an existing file with the same timestamp is
        // truncated and overwritten.
        File file = new File(_outboxDir, createFileName(roast));
        _jsonWriter.write(new FileWriter(file, Defaults.CHARSET), roast);
        _filesMap.put(roast, file);
        return file;
    }

    @Override
    public synchronized File saveAsDemoRoast(final Curve curve, final String coffeeShortcut, final long timeScale) throws IOException {
        Curve convertedCurve = new Curve(curve.getUnit());
        for (Map.Entry<Long, Double> entry : curve.entrySet()) {
            // Scales each time key and keeps the value; a point at 1500 with timeScale 10 lands at
            // 15000.
            convertedCurve.put(entry.getKey() * timeScale, entry.getValue());
        }
        Lot lot = new Lot();
        lot.setIdTag("DEMO-" + coffeeShortcut);
        Roast roast = new Roast();
        roast.setStartDate(new Date(NanoTime.currentTimeMillis()));
        // Every demo roast gets a fixed start weight of 33 kg.
        roast.setStartWeight(new Measure(33.0, Unit.KG));
        roast.getCurves().put("beanTemperature", convertedCurve);
        // Written to the user's home directory rather than the outbox, and not registered in the
        // map.
        File file = new File(FileUtils.getUserDirectory(), "demo" + coffeeShortcut + ".json");
        _jsonWriter.write(new PrintWriter(new FileWriter(file, Defaults.CHARSET), true), roast);
        return file;
    }

    @Override
    public synchronized File move(Roast roast) {
        // The roast must be registered; otherwise file is null and getName throws a
        // NullPointerException.
        File file = _filesMap.get(roast);
        File newFile = new File(_sentDirectory, file.getName());
        file.renameTo(newFile);
        // Re-pointing the entry makes later save and compact calls write into the sent directory.
        _filesMap.put(roast, newFile);
        roast.setSynced(true);
        return newFile;
    }

    @Override
    public synchronized boolean compact(Roast roast) throws IOException {
        // Returns true only when there were curves to drop; save then throws for an unregistered
        // roast.
        if (!roast.getCurves().isEmpty()) {
            roast.getCurves().clear();
            save(roast);
            return true;
        }
        return false;
    }

    /**
     * Not synchronized itself, but each load call takes the lock and registers the two roasts it
     * reads.
     */
    @Override
    public UnsavedBetweenBatchLog loadBetweenBatchLog(File file) throws IOException {
        UnsavedBetweenBatchLog betweenBatchLog = _jsonReader.readBetweenBatchLog(new FileReader(file, Defaults.CHARSET));
        // Both neighbouring roasts must already be in the sent directory, under names rebuilt from
        // the stored dates to the millisecond.
        File previousFile = new File(_sentDirectory, createRoastFileName(betweenBatchLog.getPreviousBatchDate()));
        Roast previousBatch = load(previousFile);
        betweenBatchLog.setPreviousBatch(previousBatch.getLot().getId());
        File nextFile = new File(_sentDirectory, createRoastFileName(betweenBatchLog.getNextBatchDate()));
        Roast nextBatch = load(nextFile);
        betweenBatchLog.setNextBatch(nextBatch.getLot().getId());
        return betweenBatchLog;
    }

    @Override
    public synchronized File saveBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog) throws IOException {
        // Named after the next batch's start date, so a second log for the same next batch
        // replaces the first.
        File file = new File(_outboxDir, createBetweenBatchLogFileName(betweenBatchLog.getNextBatchDate()));
        _jsonWriter.writeBetweenBatchLog(new FileWriter(file, Defaults.CHARSET), betweenBatchLog);
        return file;
    }

}
