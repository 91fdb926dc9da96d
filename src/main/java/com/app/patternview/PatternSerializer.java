/*
 * Converts an ordered list of cells to and from a compact form in which each cell becomes one
 * byte, and the byte array travels as a single-line Base64 string. Decoding runs the same steps
 * backwards, so the order of the cells is kept.
 */
package com.app.patternview;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class PatternSerializer {

    public static List<DefaultPatternView.Cell> fromEncodedString(String encodedString) {
        return fromBytes(decodeBase64(encodedString));
    }

    public static List<DefaultPatternView.Cell> fromBytes(byte[] serializedPattern) {
        List<DefaultPatternView.Cell> pattern = new ArrayList<DefaultPatternView.Cell>();
        for (byte raw : serializedPattern) {
            // Division and remainder by 3 undo the encoding, so byte 7 gives row 2 and column 1.
            pattern.add(DefaultPatternView.Cell.of(raw / 3, raw % 3));
        }
        return pattern;
    }

    public static byte[] toBytes(List<DefaultPatternView.Cell> pattern) {
        byte[] serializedPattern = new byte[pattern.size()];
        for (int i = 0; i < serializedPattern.length; i++) {
            DefaultPatternView.Cell cell = pattern.get(i);
            // Row-major index: row 2, column 1 becomes 2 × 3 + 1 = 7. The value round-trips only
            // while the column is 0 to 2.
            serializedPattern[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        return serializedPattern;
    }

    public static String toEncodedString(List<DefaultPatternView.Cell> pattern) {
        return encodeBase64(toBytes(pattern));
    }

    private static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decodeBase64(String encodedString) {
        return Base64.decode(encodedString, Base64.DEFAULT);
    }

}
