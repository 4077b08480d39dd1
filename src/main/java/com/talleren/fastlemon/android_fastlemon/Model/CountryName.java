/*
 * Lists the server locations the app can show, each with a display name, a short code and a
 * drawable resource id. Both lookups scan the constants in declaration order using case-sensitive
 * equals. When nothing matches they fall back to Other, so callers never receive null.
 */
package com.talleren.fastlemon.android_fastlemon.Model;

import com.talleren.fastlemon.android_fastlemon.R;

public enum CountryName {

    Australia("Australia",  "AS",  R.drawable.country_australia),
    Belgium("Belgium",  "BE",  R.drawable.country_belgium),
    Brazil("Brazil",  "BR",  R.drawable.country_brazil),
    Bulgaria("Bulgaria", "BG", R.drawable.country_belgium),
    China("China",  "CN", R.drawable.country_china),
    Finland("Finland",  "FL", R.drawable.country_other),
    Germany("Germany",  "DE", R.drawable.country_german),
    HongKong("HongKong",  "HK", R.drawable.country_hk),
    Ireland("Ireland",  "IE",R.drawable.country_ireland),
    Israel("Israel",  "IS",R.drawable.country_israel),
    Japan("Japan", "JP",R.drawable.country_japan),
    Latvia("Latvia", "LV",R.drawable.country_latvia),
    Moldova("Moldova", "MD",R.drawable.country_moldova),
    Netherlands("Netherlands", "NL",R.drawable.country_other),
    Norway("Norway", "NO",R.drawable.country_other),
    Singapore("Singapore", "SG",R.drawable.country_singapore),
    UK("the UK", "UK",R.drawable.country_england),
    USA("the USA", "US", R.drawable.country_usa),
    Other("Other", "Other", R.drawable.country_other),
    Fastest("the Fastest", "the Fastest", R.drawable.country_fatest);

    private final String countryName;
    private final String countryCode;

    private final int countryIcon;

    CountryName(String countryName,String countryCode, int countryIcon){
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.countryIcon = countryIcon;
    }

    /**
     * Returns the display name rather than the constant name, so GetByName matches "the UK" but
     * not "UK".
     */
    public String toString(){
        return this.countryName;
    }

    public String CountryCode(){
        return this.countryCode;
    }

    public int countryIcon(){ return  this.countryIcon; }

    /**
     * The first match wins, and a null or unknown name gives Other. For example, "Fastest" gives
     * Other because that constant's display name is "the Fastest".
     */
    public static CountryName GetByName(String countryName){
        for (CountryName item:CountryName.values()) {
            if(item.toString().equals(countryName)){
                return item;
            }
        }
        return CountryName.Other;
    }

    /**
     * Every code is distinct, so at most one constant can match. For example, "UK" gives UK, while
     * "GB" or null gives Other.
     */
    public static CountryName GetByCode(String countryCode){
        for (CountryName item:CountryName.values()) {
            if(item.CountryCode().equals(countryCode)){
                return item;
            }
        }
        return CountryName.Other;
    }
}
