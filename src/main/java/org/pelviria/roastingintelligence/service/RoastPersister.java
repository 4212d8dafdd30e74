/*
 * Declares the storage operations for roasts and between-batch logs: reading them back, writing
 * new or changed ones, producing a demo roast from a curve, and relocating or shrinking roasts
 * already stored.
 */
package org.pelviria.roastingintelligence.service;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;

public interface RoastPersister {

    public File[] getFilesToUpload(FileFilter filter);

    public Roast load(File file) throws IOException;

    /**
     * Declared to throw Exception, so callers must handle any checked exception rather than only
     * IOException.
     */
    public List<Roast> loadRecentRoasts(int maxRoasts) throws Exception;

    public File save(Roast roast) throws IOException;

    public File saveNew(Roast roast) throws IOException;

    public File saveAsDemoRoast(final Curve curve, final String coffeeShortcut, final long timeScale) throws IOException;

    /**
     * Returns the roast's new location and declares no checked exception.
     */
    public File move(Roast roast);

    public boolean compact(Roast roast) throws IOException;

    public UnsavedBetweenBatchLog loadBetweenBatchLog(File file) throws IOException;

    public File saveBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog) throws IOException;

}
