/*
 * Caches EPG data per channel and per day as text files in the "epg" folder under the app cache
 * dir. Each save prefixes the content with the server-adjusted save time and a separator.
 * readEpgPb splits the file on that separator and returns the content only while it is inside the
 * given age window. For channel ids starting with "cctv" or "ws" it also rejects entries saved
 * before a time-of-day refresh point. init stores the application context for getAppContext, while
 * the load and save methods take their own context.
 */
package com.quatetec.epg.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

public class EpgCache {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app == null ? context : app;
    }

    /**
     * Makes sure cacheDir/epg is a directory, deleting a plain file of that name first.
     */
    private static File getEpgDir(Context context) {
        File dir = new File(context.getCacheDir(), "epg");
        if (!dir.isDirectory()) {
            if (dir.exists()) {
                dir.delete();
            }
            dir.mkdirs();
        }
        return dir;
    }

    public static void saveEpgJson(Context context, String res, String channelId, String epgDate) {
        // JSON entries use the "@jsonEpgSplit" separator and a "-json" suffix, so readEpgPb never
        // matches these files.
        File cacheFile = new File(getEpgDir(context), String.format("epg-%s-%s-json.json", channelId, epgDate));
        long time = AppUtil.getServerTimeMillis(context);
        String result = String.format("%s@jsonEpgSplit%s", time, res);
        AppUtil.writeFile(cacheFile, result);
        EpgLogger.debug("saveEpgJson,channelId:" + channelId + ",date:" + epgDate + ",content:" + res);
    }

    public static void saveEpgPb(Context context, String res, String channelId, String epgDate) {
        // Name pattern epg-<channelId>_v2-<epgDate>-pb.json; readEpgPb must build exactly the same
        // name.
        File cacheFile = new File(getEpgDir(context), String.format("epg-%s-%s-pb.json", channelId + "_v2", epgDate));
        long time = AppUtil.getServerTimeMillis(context);
        String result = String.format("%s@epgSplit%s", time, res);
        AppUtil.writeFile(cacheFile, result);
    }

    public static String loadEpgPb(Context context, String channelId, String epgDate) {
        // Twelve-hour freshness window (43200000 ms).
        return readEpgPb(context, channelId, epgDate, 43200000L);
    }

    public static String loadRecentEpgPb(Context context, String channelId, String epgDate) {
        // One-hour freshness window (3600000 ms).
        return readEpgPb(context, channelId, epgDate, 3600000L);
    }

    private static String readEpgPb(Context context, String channelId, String epgDate, long duration) {
        File cacheFile = new File(getEpgDir(context), String.format("epg-%s-%s-pb.json", channelId + "_v2", epgDate));
        if (cacheFile.isFile()) {
            String result = null;
            InputStream is = null;
            try {
                is = new FileInputStream(cacheFile);
                // The file length is taken from available(), and a single read is expected to fill
                // the buffer.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                result = new String(buffer);
            } catch (Throwable ignored) {
            } finally {
                AppUtil.closeQuietly(is);
            }
            // Content that itself contains the separator splits into more than two parts and
            // counts as a miss.
            if (result != null && result.length() > 0 && result.contains("@epgSplit")) {
                String[] array = result.split("@epgSplit");
                if (array.length == 2) {
                    // A non-numeric prefix throws NumberFormatException out of this method.
                    long time = Long.parseLong(array[0]);
                    long now = AppUtil.getServerTimeMillis(context);
                    // An empty channel id always misses.
                    if (!TextUtils.isEmpty(channelId)) {
                        boolean stale = false;
                        if (channelId.startsWith("cctv") || channelId.startsWith("ws")) {
                            try {
                                // Calendar.getInstance uses the device default time zone; the
                                // locale only affects week rules.
                                Calendar calendar = Calendar.getInstance(Locale.CHINA);

                                calendar.setTimeInMillis(now);
                                int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
                                calendar.setTimeInMillis(time);
                                int saveHour = calendar.get(Calendar.HOUR_OF_DAY);

                                // Only hours are compared, not days. From 08:00 to before 12:00,
                                // an entry saved before 08 is stale. At other hours before 20:00,
                                // one saved in hour 12 or earlier is stale. E.g. now hour 15 with
                                // save hour 10 is stale, while at hour 21 any save hour passes.
                                if (nowHour >= 8 && nowHour < 12) {
                                    stale = saveHour < 8;
                                } else {
                                    stale = nowHour < 20 && saveHour <= 12;
                                }
                            } catch (Throwable ignored) {
                                stale = false;
                            }
                        }
                        // abs also rejects save times in the future; e.g. an entry saved 2 h ago
                        // misses with the one-hour window but passes the twelve-hour one.
                        if (!stale && Math.abs(now - time) <= duration) {
                            return array[1];
                        }
                    }
                }
            }
        }
        return "";
    }
}
