/*
 * Parses a decimal integer string and returns -1 for null or malformed input instead of throwing,
 * so a genuine "-1" looks the same as a failure.
 */
package vxg.lotto.ont.utils;

public class SafeInteger {
    public static int parseInt(String mayBeNull) {
        try {
            return mayBeNull == null ? -1 : Integer.parseInt(mayBeNull);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
