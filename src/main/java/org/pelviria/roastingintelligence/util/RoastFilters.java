package org.pelviria.roastingintelligence.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * Filters for various purposes on roast files.
 *
 */
public final class RoastFilters implements FileFilter, FilenameFilter {

    /**
     * One stateless instance serves as both the FileFilter and the FilenameFilter.
     */
    private static final RoastFilters FILTER = new RoastFilters();

    /**
     * Pattern that roast files must match
     */
    public static final String FILE_PATTERN = "\\d{8}_\\d{6}_\\d{3}\\.json";

    /**
     * Filter to select roast files
     */
    public static final FileFilter FILE_FILTER = FILTER;

    /**
     * Selects roast files by their name
     */
    public static final FilenameFilter FILENAME_FILTER = FILTER;

    private RoastFilters() {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.FileFilter#accept(java.io.File)
     */
    @Override
    public boolean accept(File pathname) {
        // The whole name must match, e.g. "20150507_143012_005.json": 8 digits, 6 digits and 3
        // digits joined by underscores. Directories and hidden files are rejected.
        return pathname.isFile() && !pathname.isHidden() && pathname.getName().matches(FILE_PATTERN);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    @Override
    public boolean accept(File dir, String name) {
        // Checks only the name, so unlike accept(File) it does not exclude directories or hidden
        // files.
        return name.matches(FILE_PATTERN);
    }
}
