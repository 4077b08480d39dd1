/*
 * On process start it stores the `Application` in a static field, passes it to `kmgContext`
 * through `CacheInit`, then runs `SnailAar.Init()`. `CacheInit` must run after `instance` is
 * assigned, or the helpers get null.
 */
package com.talleren.fastlemon.android_fastlemon;

import android.app.Application;

import com.kmgAndroid.kmgContext;

import snail.SnailAarMain.SnailAar.SnailAar;

public class FastLemonApplication extends Application {
    private static FastLemonApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CacheInit();
        SnailAar.Init();
    }

    /**
     * Gives the kmg helpers (kmgKvdb, kmgCache, ApplicationInit) the application context.
     */
    public static void CacheInit() {
        kmgContext.SetAppContext(instance);
    }
}
