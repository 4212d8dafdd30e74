/*
 * Parses and orders version strings made of dotted numbers with an optional classifier and
 * classifier number, such as "1.4-rc.2". Input is lower-cased and trimmed before matching, so "RC"
 * and "rc" are treated alike. Ordering compares the numeric parts first, then the classifier, then
 * the classifier number.
 */
package org.pelviria.roastingintelligence.remote;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<Version> {
	
	/**
	 * Group 1 is the dotted numbers, which need at least one dot. Group 2 is a classifier of two
	 * or more characters starting with a letter. Group 3 is a classifier number after a dot or
	 * dash. Example: "1.4-rc.2" yields "1.4", "rc" and 2.
	 */
	public static final Pattern PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)+)(?:\\-(\\p{Alpha}+\\p{Alnum}+)(?:[\\.\\-](\\d+))?)?");

	private final String _version;
	private final Integer[] _versionArray;
	private final String _classifier;
	private final Integer _classifierVersion;
	
	public Version(final String versionString) {
		final Matcher matcher = PATTERN.matcher(versionString.toLowerCase().trim());
		if(matcher.matches()) {
			_version = matcher.group(1);
			final List<Integer> versionPartList = new ArrayList<>();
			final String[] versionParts = _version.split("\\.");
			for(String versionPart : versionParts) {
				// A part too large for int makes Integer.valueOf throw NumberFormatException.
				versionPartList.add(Integer.valueOf(versionPart));
			}
			if(versionPartList.size() < 2) {
				throw new IllegalArgumentException("Illegal version - MAJOR.MINOR is required: " + _version);
			}
			_versionArray = versionPartList.toArray(new Integer[versionPartList.size()]);
			if(matcher.group(2) != null) {
				_classifier = matcher.group(2);
				if(matcher.group(3) != null) {
					_classifierVersion = Integer.valueOf(matcher.group(3));
				}
				else {
					_classifierVersion = null;
				}
			}
			else {
				_classifier = null;
				_classifierVersion = null;
			}
		}
		else {
			throw new IllegalArgumentException("Version string \"" + versionString + "\" not supported!");
		}
	}
	
	public String getVersion() {
		return _version;
	}
	
	public String getClassifier() {
		return _classifier;
	}
	
	public Integer getClassifierVersion() {
		return _classifierVersion;
	}
	
	@Override
	public String toString() {
		String s = _version;
		if(_classifier != null) {
			s += "-" + _classifier;
			if(_classifierVersion != null) {
				// Always writes a dash before the classifier number, so "1.4-rc.2" prints as
				// "1.4-rc-2".
				s += "-" + _classifierVersion;
			}
		}
		return s;
	}

	@Override
	public int compareTo(final Version o) {
		int result = 0;
		// Missing trailing parts count as 0, so 1.4 equals 1.4.0. Example: 1.10 against 1.9 gives
		// 10 - 9 = 1, so 1.10 sorts later.
		for(int i = 0; i < Math.max(_versionArray.length, o._versionArray.length); i++) {
			final int v1 = _versionArray.length > i ? _versionArray[i] : 0;
			final int v2 = o._versionArray.length > i ? o._versionArray[i] : 0;
			result = v1 - v2;
			if(result != 0) {
				return result;
			}
		}
		if(result == 0) {
			// A version without a classifier sorts after one with it, so 1.4 follows 1.4-rc.
			// Classifiers compare as strings, so "beta" comes before "rc".
			if(_classifier == null) {
				if(o._classifier != null) {
					result = 1;
				}
			}
			else if(o._classifier == null) {
				result = -1;
			}
			else {
				result = _classifier.compareTo(o._classifier);
			}
			if(result == 0) {
				// With equal classifiers, a missing number sorts first, so 1.4-rc comes before
				// 1.4-rc.1.
				if(_classifierVersion == null) {
					if(o._classifierVersion != null) {
						result = -1;
					}
				}
				else if(o._classifierVersion == null) {
					result = 1;
				}
				else {
					result = _classifierVersion.compareTo(o._classifierVersion);
				}
			}
		}
		return result;
	}

}
