// Stand-in for the kmgAndroid helper library: JSON through Gson, dates as RFC 3339 text.
package com.kmgAndroid;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class kmgJson {
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").create();

    public static String MarshalToString(Object obj) {
        return gson.toJson(obj);
    }

    public static <T> T UnmarshalFromString(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
