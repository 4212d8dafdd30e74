/*
 * Tells whether a string reads as a plain decimal number without parsing it: blanks are trimmed,
 * grouping separators dropped and one leading minus sign allowed, then only digits and at most one
 * decimal separator may remain.
 */
package com.pelviria.roastingintelligence.util;

import java.text.DecimalFormatSymbols;

import org.apache.commons.lang3.StringUtils;

public final class NumberUtils {
	public static boolean isParsable(String string, DecimalFormatSymbols symbols) {
		// trim blanks
		string = StringUtils.trim(string);

		if (StringUtils.isEmpty(string)) {
			return false;
		}

		// Dot, comma and hyphen apply only when no symbols are given.
		char decimalSeparator = '.';
		char groupingSeparator = ',';
		char minusSign = '-';
		if (symbols != null) {
			decimalSeparator = symbols.getDecimalSeparator();
			groupingSeparator = symbols.getGroupingSeparator();
			minusSign = symbols.getMinusSign();
		}

		// cut trailing decimal separator
		if (string.charAt(string.length() - 1) == decimalSeparator) {
			string = string.substring(0, string.length() - 1);
		}

		// ignore grouping separator
		string = string.replace(String.valueOf(groupingSeparator), "");
		if (string.isEmpty()) {
			return false;
		}

		// skip minus sign if first character
		if (string.charAt(0) == minusSign) {
			if (string.length() == 1) {
				// just a minus character
				return false;
			}
			return withDecimalsParsing(string, 1, decimalSeparator);
		} else {
			return withDecimalsParsing(string, 0, decimalSeparator);
		}
	}
	
	/**
	 * Character.isDigit also accepts digits from other scripts.
	 */
	private static boolean withDecimalsParsing(String string, int beginIdx, char decimalSeparator) {
		int decimalSeparators = 0;
		for (int i = beginIdx; i < string.length(); i++) {
			char character = string.charAt(i);
			boolean isDecimalSeparator = character == decimalSeparator;
			if (isDecimalSeparator) {
				++decimalSeparators;
			}
			if (decimalSeparators > 1 || (!isDecimalSeparator && !Character.isDigit(character))) {
				// more than one decimal separator or other character than digit
				return false;
			}
		}
		return true;
	}
	
	private NumberUtils() {
		// no instances
	}
}
