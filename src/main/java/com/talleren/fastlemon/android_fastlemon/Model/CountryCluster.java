package com.talleren.fastlemon.android_fastlemon.Model;

import android.graphics.drawable.Drawable;

/**
 * Pairs a server's country code with its icon drawable.
 */
public class CountryCluster {

    /**
     * Defaults to an empty string, though the constructor always overwrites it.
     */
    public String CountryCode = "";
    public Drawable Icon;

    public CountryCluster(String countryCode, Drawable icon) {
        CountryCode = countryCode;
        Icon = icon;
    }
}
