/*
 * Static helpers for server-adjusted time, Base64 decoding, quiet closing, and reading a classpath
 * resource or writing a file as text. getServerTimeMillis adds an offset stored in the
 * "spider_prefs" preferences to the device clock. getEpgDate formats that time as a yyyyMMdd day
 * in GMT+08:00. The stream helpers swallow errors and fall back to an empty string or to doing
 * nothing.
 */
package com.quatetec.epg.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public class AppUtil {

    public static String getEpgDate(Context context) {
        long timeMillis = getServerTimeMillis(context);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // A fixed zone makes the day roll over at midnight UTC+8 whatever the device zone, e.g.
        // 17:00 UTC already counts as the next day.
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format.format(new Date(timeMillis));
    }

    public static long getServerTimeMillis(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("spider_prefs", Context.MODE_PRIVATE);
        long timeMillis = System.currentTimeMillis();
        if (sharedPreferences != null && sharedPreferences.contains("diff_server_time")) {
            // Without the key the device clock is used as is; e.g. device time 1000 with a stored
            // diff of 250 gives 1250.
            timeMillis += sharedPreferences.getLong("diff_server_time", 0L);
        }
        return timeMillis;
    }

    public static String decodeBase64(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        byte[] decode = Base64.decode(input, Base64.DEFAULT);
        // The decoded bytes are turned into text with the platform default charset.
        return new String(decode);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static String readResource(String path, boolean isGzip) {
        String result;
        InputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            is = AppUtil.class.getResourceAsStream("/" + path);
            if (isGzip) {
                is = new GZIPInputStream(is);
            }
            is = new BufferedInputStream(is);
            os = new ByteArrayOutputStream();
            byte[] bytes = new byte[8192];
            int read = 0;
            while ((read = is.read(bytes)) != -1) {
                os.write(bytes, 0, read);
            }
            // Decoded with the platform default charset.
            result = os.toString();
        } catch (Throwable ignored) {
            // A missing resource gives a null stream that fails on read, so it returns an empty
            // string like a corrupt gzip or any other read error.
            return "";
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
        return result;
    }

    public static void writeFile(File file, String res) {
        // A null or empty string leaves any existing file untouched.
        if (!TextUtils.isEmpty(res)) {
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file, false);
                // The text is written in the platform default charset; because the old file is
                // deleted first, a swallowed failure can leave no file or a partial one.
                fos.write(res.getBytes());
            } catch (Throwable ignored) {
            } finally {
                closeQuietly(fos);
            }
        }
    }
}
