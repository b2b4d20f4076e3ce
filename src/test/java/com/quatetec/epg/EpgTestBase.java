/*
 * Shared fixture. The server, the schedule file and the settings object are static, so they live
 * for the whole JVM, while the schedule, the served list and the settings are reset before each
 * test. http.proxyHost and http.proxyPort name EpgServer, so any request sent through the system
 * proxy reaches it whatever host the URL names. The helpers write schedules, change settings,
 * shift the library clock, and read served paths and decoded guides.
 */
package com.quatetec.epg;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import api.live.ProgramOuterClass;

import com.quatetec.epg.config.ConfigStore;
import com.sun.net.httpserver.HttpServer;

import epgserver.EpgServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the replacement programme server from stubs/ once, empties its schedule and the settings
 * before each test, and sets the library up as a host does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EpgTestBase {
    static final String DAY = "20261216";

    private static HttpServer server;
    private static Path schedule;
    /**
     * The api.prefs that ConfigStore opened first; it keeps them for the life of the process.
     */
    private static SharedPreferences settings;

    Application app;

    @Before
    public void setUpHost() throws IOException {
        // Only the first test starts the server and sets the proxy properties.
        if (server == null) {
            schedule = Files.createTempFile("schedule", ".txt");
            server = EpgServer.start(0, schedule);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port()));
        }
        // Resetting here keeps an earlier test's rows and served paths from leaking into counts.
        schedule("");
        EpgServer.served.clear();
        app = RuntimeEnvironment.getApplication();
        EpgAdmin.init(app);
        // Block is on by default; tests that need the proxy or the JSON API turn it off.
        EpgAdmin.setProxyBlock(true);
        if (settings == null) {
            // ConfigStore opens its preferences in this same test, so both hold one instance
            settings = app.getSharedPreferences("api.prefs", 0);
            // The getConfig call makes ConfigStore open api.prefs now, in this same application,
            // so edits made through settings reach the library.
            ConfigStore.getConfig("program", "");
        }
        // clear() drops mapping keys left by earlier tests before program is pointed at the
        // server.
        settings.edit().clear().putString("program", "http://127.0.0.1:" + port()).commit();
    }

    static int port() {
        return server.getAddress().getPort();
    }

    static void schedule(String lines) throws IOException {
        Files.write(schedule, lines.getBytes(StandardCharsets.UTF_8));
    }

    static void setting(String key, String value) {
        settings.edit().putString(key, value).commit();
    }

    /**
     * Moves the library's clock, which is the device clock plus diff_server_time.
     */
    void serverTimeDiff(long millis) {
        // This replaces the offset rather than adding to it.
        app.getSharedPreferences("spider_prefs", 0).edit().putLong("diff_server_time", millis).commit();
    }

    static List<String> served() {
        // Copies the list so that later requests can't change what a test compares.
        return new ArrayList<>(EpgServer.served);
    }

    static ProgramOuterClass.Programs decode(String epg) throws IOException {
        // A guide string is the Base64 of serialised Programs bytes.
        return ProgramOuterClass.Programs.parseFrom(Base64.decode(epg, Base64.DEFAULT));
    }

    /**
     * The programme names of an encoded guide.
     */
    static List<String> names(String epg) throws IOException {
        List<String> names = new ArrayList<>();
        for (ProgramOuterClass.Program program : decode(epg).getProgramsList()) {
            names.add(program.getName());
        }
        return names;
    }
}
