/*
 * Serializes ordered ThemePatternView cells as one byte each, holding row times 3 plus column, and
 * carries them as a Base64 string without line breaks. Decoding reads Base64 with the default
 * flags and splits every byte back into a cell, keeping the list order.
 */
package com.app.patternview;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class ThemePatternSerializer {

    public static List<ThemePatternView.Cell> fromEncodedString(String encodedString) {
        return fromBytes(decodeBase64(encodedString));
    }

    public static List<ThemePatternView.Cell> fromBytes(byte[] serializedPattern) {
        List<ThemePatternView.Cell> pattern = new ArrayList<ThemePatternView.Cell>();
        for (byte raw : serializedPattern) {
            // Byte 5 decodes to row 1, column 2, since 5 / 3 = 1 and 5 % 3 = 2.
            pattern.add(ThemePatternView.Cell.of(raw / 3, raw % 3));
        }
        return pattern;
    }

    public static byte[] toBytes(List<ThemePatternView.Cell> pattern) {
        byte[] serializedPattern = new byte[pattern.size()];
        for (int i = 0; i < serializedPattern.length; i++) {
            ThemePatternView.Cell cell = pattern.get(i);
            // Row 0, column 2 is stored as 2. The cast to byte keeps the value exactly while rows
            // and columns stay within 0 to 2, which gives a largest value of 8.
            serializedPattern[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        return serializedPattern;
    }

    public static String toEncodedString(List<ThemePatternView.Cell> pattern) {
        return encodeBase64(toBytes(pattern));
    }

    private static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decodeBase64(String encodedString) {
        return Base64.decode(encodedString, Base64.DEFAULT);
    }

}
