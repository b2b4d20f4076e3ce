/*
 * Runs the library by hand rather than checking it. It wires the host side in the same order as
 * EpgTestBase: init, then the program URL in api.prefs, then proxy and debug. It then prints each
 * id's guide with start and end times at GMT+08:00, and reports a null result apart from an empty
 * one.
 */
package com.quatetec.epg;

import android.app.Application;
import android.text.TextUtils;

import api.live.ProgramOuterClass;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does a host app's part, under Robolectric: sets the library up, then prints the guide of each id.
 * Properties: program (server base URL), ids (comma-separated), day (yyyyMMdd, empty for today),
 * debug, and http.proxyHost/http.proxyPort for the system proxy. Run it by name; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgExample {

    @Test
    public void printGuides() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EpgAdmin.init(app);
        app.getSharedPreferences("api.prefs", 0).edit().putString("program", System.getProperty("program")).commit();
        // Proxy block is released only when a system proxy host is given.
        if (System.getProperty("http.proxyHost") != null) {
            EpgAdmin.setProxyBlock(false);
        }
        // Boolean.getBoolean reads the "debug" system property and is true only for "true",
        // ignoring case.
        EpgAdmin.setDebug(Boolean.getBoolean("debug"));

        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.CHINA);
        time.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        // With no ids property, "".split(",") gives one empty id, which getEpg answers with "".
        for (String id : System.getProperty("ids", "").split(",")) {
            String epg = EpgAdmin.getEpg(id, System.getProperty("day", ""));
            System.out.println(id + ":" + (epg == null ? " null" : epg.isEmpty() ? " empty" : ""));
            if (!TextUtils.isEmpty(epg)) {
                ProgramOuterClass.Programs programs = EpgTestBase.decode(epg);
                for (ProgramOuterClass.Program program : programs.getProgramsList()) {
                    // Start and end are int epoch seconds. Multiplying by 1000L makes the product
                    // long, because values near 1.8 billion times 1000 overflow an int.
                    System.out.println("  " + time.format(new Date(program.getStart() * 1000L)) + "-"
                            + time.format(new Date(program.getEnd() * 1000L)) + " " + program.getName());
                }
            }
        }
    }
}
