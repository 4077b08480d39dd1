// Stand-in for the kmgAndroid helper library: logging through android.util.Log.
package com.kmgAndroid;

import android.util.Log;

public class kmgLog {
    // First arg is the tag, the rest are joined with spaces as the message.
    public static void Log(Object... args) {
        if (args == null || args.length == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            if (i > 1) {
                sb.append(' ');
            }
            sb.append(String.valueOf(args[i]));
        }
        Log.i(String.valueOf(args[0]), sb.toString());
    }
}
