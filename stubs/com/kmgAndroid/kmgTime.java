// Stand-in for the kmgAndroid helper library: time helpers (default time zone).
package com.kmgAndroid;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class kmgTime {
    public static final String DateFormatYMD = "yyyy-MM-dd";

    public static Date Now() {
        return new Date();
    }

    public static String FormatMysqlDate(Date d) {
        return DateFormat(d, "yyyy-MM-dd HH:mm:ss");
    }

    // A null date gives "".
    public static String DateFormat(Date d, String pattern) {
        if (d == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.US).format(d);
    }
}
