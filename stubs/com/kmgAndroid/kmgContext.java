// Stand-in for the kmgAndroid helper library: holds the application context.
package com.kmgAndroid;

import android.content.Context;

public class kmgContext {
    private static Context appContext;

    public static void SetAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context GetAppContext() {
        return appContext;
    }
}
