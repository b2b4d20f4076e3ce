/*
 * Checks EpgAdmin.getEpg end to end against the local EpgServer. Each test writes a schedule, asks
 * for a pid and a day, decodes the Base64 protobuf guide it gets back, and compares the programme
 * names. It also compares the list of paths the server saw, which shows which hosts were asked and
 * in what order, so tests clear that list between lookups they want to count apart. Proxy block
 * stays on, as EpgTestBase leaves it, unless a test turns it off to reach the JSON programme API
 * through the system proxy.
 */
package com.quatetec.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import api.live.ProgramOuterClass;

import com.quatetec.epg.util.EpgCache;

import epgserver.EpgServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class EpgAdminTest extends EpgTestBase {

    @Test
    public void initTakesTheAppContextAndFindsNoHostRequestClass() {
        // The test environment has no host request class, so getEpgBytes must give null even for a
        // URL that EpgServer would answer.
        assertSame(app, EpgCache.getAppContext());
        assertFalse(EpgHttpInvokerAdmin.hasClass);
        assertNull(EpgHttpInvokerAdmin.getEpgBytes("http://127.0.0.1:" + port() + "/programs/" + DAY + "/cntv_1"));
    }

    @Test
    public void serverIdIsAskedOfTheProgrammeServerAndCached() throws Exception {
        schedule("cntv_1 " + DAY + " 06:00 08:00 Morning News\n"
                + "cntv_2 " + DAY + " 06:00 07:00 Other Channel\n");

        // With proxy block on, the test expects only the programme server to be asked.
        String epg = EpgAdmin.getEpg("cntv_1", DAY);

        ProgramOuterClass.Programs programs = decode(epg);
        assertEquals("cntv_1", programs.getPid());
        assertEquals(DAY, programs.getDate());
        assertEquals(Collections.singletonList("Morning News"), names(epg));
        // 06:00 on 16 December 2026 at GMT+08:00 in epoch seconds; the schedule row ends at 08:00,
        // so the end must be start plus 7200.
        long start = LocalDateTime.of(2026, 12, 16, 6, 0).toEpochSecond(ZoneOffset.ofHours(8));
        assertEquals(start, programs.getPrograms(0).getStart());
        assertEquals(start + 2 * 3600, programs.getPrograms(0).getEnd());
        // The server filters by pid, so the cntv_2 row never shows up, and one lookup makes
        // exactly one request.
        assertEquals(Collections.singletonList("/programs/" + DAY + "/cntv_1"), served());
        // The protobuf answer must be saved under cacheDir/epg as epg-<pid>_v2-<day>-pb.json.
        assertTrue(new File(app.getCacheDir(), "epg/epg-cntv_1_v2-" + DAY + "-pb.json").isFile());
    }

    @Test
    public void idTableSendsEachIdToItsHostsInOrder() throws Exception {
        // Releasing proxy block lets the lookup reach the JSON API through the system proxy, which
        // EpgTestBase points at EpgServer.
        EpgAdmin.setProxyBlock(false);
        // Rows keyed 1001 serve the JSON API and rows keyed cctv1 serve the programme server. "Not
        // Asked" must never appear, because the JSON answer for the 16th comes first.
        schedule("1001 20261216 09:00 10:00 World Report\n"
                + "cctv1 20261217 09:00 10:00 Server Report\n"
                + "hunan 20261216 20:00 22:00 Variety Night\n"
                + "cctv1 20261216 09:00 10:00 Not Asked\n");

        // the JSON programme API, reached through the system proxy
        assertEquals(Collections.singletonList("World Report"), names(EpgAdmin.getEpg("cctv1", "20261216")));
        // The JSON API answered with a programme, so no other host is tried.
        assertEquals(Collections.singletonList("/live/v2/tv-programs-data/1001/20261216"), served());

        // nothing for 1001 that day: the next host, the programme server
        EpgServer.served.clear();
        // 1001 has no row for the 17th, so the JSON answer holds no programmes and the lookup
        // falls through to the programme server under cctv1.
        assertEquals(Collections.singletonList("Server Report"), names(EpgAdmin.getEpg("cctv1", "20261217")));
        assertEquals(Arrays.asList("/live/v2/tv-programs-data/1001/20261217", "/programs/20261217/cctv1"), served());

        EpgServer.served.clear();
        assertEquals(Collections.singletonList("Variety Night"), names(EpgAdmin.getEpg("hunan", "20261216")));
        // hunan goes straight to the programme server under its own id; no JSON path is expected.
        assertEquals(Collections.singletonList("/programs/20261216/hunan"), served());

        // all hosts empty: "" and no server lookup after them
        EpgServer.served.clear();
        // When every host gives no programmes, the result is the empty string, not null. Exactly
        // two requests are made.
        assertEquals("", EpgAdmin.getEpg("cctv1", "20261218"));
        assertEquals(Arrays.asList("/live/v2/tv-programs-data/1001/20261218", "/programs/20261218/cctv1"), served());
    }

    @Test
    public void idOutsideTheTableIsAskedOfTheProgrammeServer() throws Exception {
        schedule("anhui " + DAY + " 08:00 09:00 Anhui Morning\n");

        assertEquals(Collections.singletonList("Anhui Morning"), names(EpgAdmin.getEpg("anhui", DAY)));
        // An id outside the table is sent to the programme server unchanged.
        assertEquals(Collections.singletonList("/programs/" + DAY + "/anhui"), served());
    }

    @Test
    public void emptyPidGivesEmptyAndEmptyDayIsTodayOnTheServerClock() throws Exception {
        // Empty and null pids both give "" before any request is made, as the empty served list
        // below proves.
        assertEquals("", EpgAdmin.getEpg("", DAY));
        assertEquals("", EpgAdmin.getEpg(null, DAY));
        assertTrue(served().isEmpty());

        // Three days in milliseconds: 3 × 86,400,000 = 259,200,000.
        long diff = 3L * 24 * 3600 * 1000;
        serverTimeDiff(diff);
        // Today is computed as the library is expected to compute it, from the device clock plus
        // the diff, in GMT+08:00. For example, a device at 20:00 UTC on the 1st is at 04:00 on the
        // 2nd at GMT+08:00, and plus three days that is the 5th.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        String today = format.format(new Date(System.currentTimeMillis() + diff));
        schedule("cntv_1 " + today + " 08:00 09:00 Today\n");

        // An empty day must be replaced by that shifted today, as the requested path shows.
        assertEquals(Collections.singletonList("Today"), names(EpgAdmin.getEpg("cntv_1", "")));
        assertEquals(Collections.singletonList("/programs/" + today + "/cntv_1"), served());
    }
}
