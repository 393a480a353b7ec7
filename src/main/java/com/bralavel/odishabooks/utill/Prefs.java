/*
 * Wraps the app-private "prefs" SharedPreferences file and only reads it. Night mode is false when
 * never stored, and getAds1 returns its given default when the key is absent.
 */
package com.bralavel.odishabooks.utill;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored choices: night mode, and the ad unit, which is stored hidden like the server
 * addresses.
 */
public class Prefs {
    private final SharedPreferences preferences;

    public Prefs(Context context) {
        preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public boolean getNightMode() {
        return preferences.getBoolean("nightMode", false);
    }

    public String getAds1() {
        return preferences.getString("ads1", "");
    }
}
