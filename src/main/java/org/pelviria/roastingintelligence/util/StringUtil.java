package org.pelviria.roastingintelligence.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtil {

    public static boolean isBlank(String s) {
        // null, empty and whitespace-only strings all count as blank.
        return s == null || s.length() == 0 || s.trim().length() == 0;
    }

    /**
     * Shorten the given string to the provided max length by replacing its
     * center with an ellipsis.
     *
     * @param src
     *            String to abbreviate
     * @param maxLength
     *            Maximal length to abbreviate the string to
     * @return Abbreviated string
     */
    public static String abbreviateString(String src, int maxLength) {
        String s = src;
        if (s != null) {
            // Strings of 10 characters or fewer are never shortened, whatever maxLength is. For
            // example, 20 characters with maxLength 12 gives center 6, which keeps the first 5 and
            // last 4 characters for exactly 12 in total.
            if ((s.length() > maxLength) && (s.length() > 10)) {
                int center = maxLength / 2;
                String part1 = s.substring(0, center - 1);
                String part2 = s.substring(s.length() - center + 2);
                s = part1 + "..." + part2;
            }
        }
        return s;
    }

    /**
     * Translates word breaks and links in the provided string to HTML
     *
     * @param msg message to translate
     * @return HTMLfied message
     */
    public static String toHtml(String msg) {
        // A run of consecutive line-break characters collapses into a single <br />. A link
        // extends up to the next whitespace.
        Pattern pattern = Pattern.compile("[\\n\\r\\f]+|https?://\\S+");
        Matcher matcher = pattern.matcher(msg);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String match = matcher.group();
            if(match.startsWith("http")) {
                // quoteReplacement stops any $ or \ in the URL from being read as group references
                // by appendReplacement.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(String.format("<a href=\"%1$s\">%1$s</a>", match)));
            } else {
                matcher.appendReplacement(sb, "<br />");
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    // Holds static
    private StringUtil() {
    }
}
