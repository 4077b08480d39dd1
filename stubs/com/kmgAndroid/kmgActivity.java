// Stand-in for the kmgAndroid helper library: activity helpers.
package com.kmgAndroid;

import android.app.Activity;
import android.content.Intent;

public class kmgActivity {
    // Called first in the splash page's onCreate; this app needs no per-run setup here.
    public static void InitActivityRun() {
    }

    public static void JumpToByClass(Activity from, Class<?> to) {
        from.startActivity(new Intent(from, to));
    }
}
