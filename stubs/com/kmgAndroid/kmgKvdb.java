// Stand-in for the kmgAndroid helper library: key-value store of JSON text in SharedPreferences.
package com.kmgAndroid;

import android.content.Context;
import android.content.SharedPreferences;

public class kmgKvdb {
    private static SharedPreferences prefs() {
        return kmgContext.GetAppContext().getSharedPreferences("kmgKvdb", Context.MODE_PRIVATE);
    }

    // Returns null when the key is missing.
    public static <T> T Get(String key, Class<T> cls) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        return kmgJson.UnmarshalFromString(json, cls);
    }

    public static void Set(String key, Object value) {
        prefs().edit().putString(key, kmgJson.MarshalToString(value)).commit();
    }
}
