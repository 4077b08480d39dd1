package com.talleren.fastlemon.android_fastlemon.Model;

import android.graphics.drawable.Drawable;

/**
 * Pairs a display name with its icon drawable.
 */
public class CountryCluster {

    /**
     * Defaults to an empty string, though the constructor always overwrites it.
     */
    public String CountryName = "";
    public Drawable Icon;

    public CountryCluster(String countryName, Drawable icon) {
        CountryName = countryName;
        Icon = icon;
    }
}
