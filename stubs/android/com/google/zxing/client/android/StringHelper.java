// Stand-in for the scanner module's string helper (com.google.zxing.client.android): joining
// codes and dropping repeated lines.
package com.google.zxing.client.android;

import android.text.TextUtils;

import java.util.LinkedHashSet;

public class StringHelper {
    public static String join(String[] items, String separator) {
        return TextUtils.join(separator, items);
    }

    /** The text's lines, trimmed, blank and repeated ones dropped, first order kept, joined by "\n". */
    public static String uniqueLines(String text) {
        return join(uniqueLines(text.split("\r?\n")), "\n");
    }

    public static String[] uniqueLines(String[] lines) {
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String line : lines) {
            String code = line.trim();
            if (!code.isEmpty()) unique.add(code);
        }
        return unique.toArray(new String[0]);
    }
}
