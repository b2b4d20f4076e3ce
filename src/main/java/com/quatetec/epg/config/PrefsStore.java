/*
 * Wraps one SharedPreferences instance and reads string values from it. An empty name selects the
 * app's default preferences instead of a named file.
 */
package com.quatetec.epg.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * 本地存储
 */
public class PrefsStore {
    private final SharedPreferences preferences;

    public PrefsStore(Context context, String sharedPrefsName, int mode) {
        // A null context is rejected before any preferences lookup.
        if (context == null) {
            throw new IllegalArgumentException();
        }
        if (TextUtils.isEmpty(sharedPrefsName)) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            preferences = context.getSharedPreferences(sharedPrefsName, mode);
        }
        preferences.edit();
    }

    public String getValue(String key, String defValue) {
        // Returns defValue when the key is absent. A non-string value stored under the key makes
        // getString throw.
        return preferences.getString(key, defValue);
    }
}
