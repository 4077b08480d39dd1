// Stand-in for the kmgAndroid helper library: string cache in SharedPreferences named by group.
package com.kmgAndroid;

import android.content.Context;

public class kmgCache {
    public static String GetLocalCache(Context ctx, String group, String key) {
        return ctx.getSharedPreferences(group, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void SetLocalCache(Context ctx, String group, String key, String value) {
        ctx.getSharedPreferences(group, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
