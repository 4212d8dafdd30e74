package org.pelviria.roastingintelligence.util;

import java.io.File;
import java.util.Comparator;

/** Orders files by name, which for roast files (yyyyMMdd_HHmmss_SSS.json) is the order of their dates. */
public class FileComparator implements Comparator<File> {

	@Override
	public int compare(final File file1, final File file2) {
		return file1.getName().compareTo(file2.getName());
	}
}
