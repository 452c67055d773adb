/*
 * Wraps the app's private SharedPreferences file named after the package; a boolean never stored
 * reads as false, and apply writes in the background without reporting failure.
 */
package com.elnorel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept by the application between runs.
 */
public class Preferences {

    private final SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public boolean getBooleanPreference(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setBooleanPreference(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
