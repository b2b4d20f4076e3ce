/*
 * Reads string settings from the private "api.prefs" preferences file. The PrefsStore is opened
 * lazily with EpgCache's context, and defValue is returned for unset keys.
 */
package com.quatetec.epg.config;

import android.content.Context;

import com.quatetec.epg.util.EpgCache;

/**
 * 本地存储
 */
public class ConfigStore {
    private static PrefsStore prefs;

    public static String getConfig(String key, String defValue) {
        final Context ctx = EpgCache.getAppContext();
        if (prefs == null) {
            prefs = new PrefsStore(ctx, "api.prefs", Context.MODE_PRIVATE);
        }
        return prefs != null ? prefs.getValue(key, defValue) : defValue;
    }
}
