/*
 * A single shared instance serves both filter interfaces and accepts names made of
 * betweenbatchlog-, then eight, six and three digits separated by underscores, then .json. The
 * File variant also requires a regular, non-hidden file, while the directory-and-name variant
 * checks only the name.
 */
package org.pelviria.roastingintelligence.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

public final class BetweenBatchLogFilters implements FileFilter, FilenameFilter {

	private static final BetweenBatchLogFilters FILTER = new BetweenBatchLogFilters();

	public static final FileFilter FILE_FILTER = FILTER;
	public static final FilenameFilter FILENAME_FILTER = FILTER;

	public static final String FILE_PATTERN = "betweenbatchlog-\\d{8}_\\d{6}_\\d{3}\\.json";

	private BetweenBatchLogFilters() {
		// empty
	}

	@Override
	public boolean accept(final File pathname) {
		return pathname.isFile() && !pathname.isHidden() && pathname.getName().matches(FILE_PATTERN);
	}

	@Override
	public boolean accept(final File dir, final String name) {
		return name.matches(FILE_PATTERN);
	}

}
