// Stand-in for the kmgAndroid helper library: string helpers.
package com.kmgAndroid;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

public class kmgString {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    // 1024-based, at most 2 decimals, trailing zeros dropped: 1572864 -> "1.5MB".
    public static String ByteToUnitString(long bytes) {
        BigDecimal v = BigDecimal.valueOf(bytes);
        BigDecimal k = BigDecimal.valueOf(1024);
        int i = 0;
        while (i < UNITS.length - 1 && v.abs().compareTo(k) >= 0) {
            v = v.divide(k);
            i++;
        }
        v = v.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        return v.toPlainString() + UNITS[i];
    }

    public static boolean IsEmailValid(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    public static boolean IsEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return IsEmpty(s);
    }

    public static boolean IsEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
