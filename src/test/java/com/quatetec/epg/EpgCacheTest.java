/*
 * Checks how long EpgAdmin keeps a guide before it asks again. The tests count EpgServer.served
 * after moving the library clock with the diff_server_time setting. A repeat lookup must make no
 * request until the entry expires, and the expiry depends on the id: one hour for programme-server
 * ids such as cntv_1, twelve for hunan, and a time-of-day rule for cctv and ws ids.
 */
package com.quatetec.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;

import org.junit.Test;

public class EpgCacheTest extends EpgTestBase {

    /**
     * Sets the library's clock to today at hh:mm in the device's time zone, the one the cache's
     * time-of-day rule reads.
     */
    private void serverTimeAt(int hour, int minute) {
        // Works in the device zone, not GMT+08:00. At 14:00 now, a target of 07:45 gives a diff of
        // −6 h 15 min, that is −22,500,000 ms.
        ZoneId zone = ZoneId.systemDefault();
        long at = LocalDate.now(zone).atTime(hour, minute).atZone(zone).toInstant().toEpochMilli();
        serverTimeDiff(at - System.currentTimeMillis());
    }

    @Test
    public void secondLookupIsAnsweredWithoutARequest() throws Exception {
        schedule("cntv_1 " + DAY + " 06:00 08:00 Morning News\n");

        String first = EpgAdmin.getEpg("cntv_1", DAY);
        assertEquals(first, EpgAdmin.getEpg("cntv_1", DAY));
        // Two lookups of the same pid and day make a single request.
        assertEquals(1, served().size());
    }

    @Test
    public void serverLookupsKeepOneHourAndMappedOnesTwelve() throws Exception {
        schedule("cntv_1 " + DAY + " 06:00 08:00 Morning News\n"
                + "hunan " + DAY + " 20:00 22:00 Variety Night\n");
        EpgAdmin.getEpg("cntv_1", DAY);
        EpgAdmin.getEpg("hunan", DAY);

        // serverTimeDiff sets the offset from the device clock and does not add to it. At +2 h,
        // cntv_1 is past its hour and hunan is inside its twelve, so there are three requests.
        serverTimeDiff(2 * 3600 * 1000L);
        EpgAdmin.getEpg("cntv_1", DAY);
        EpgAdmin.getEpg("hunan", DAY);
        assertEquals(3, served().size());

        // +13 h from the device clock, not from the last offset; this is past hunan's twelve
        // hours.
        serverTimeDiff(13 * 3600 * 1000L);
        EpgAdmin.getEpg("hunan", DAY);
        // cntv_1 was not asked again at +13 h, so there are four paths and the last one is hunan.
        assertEquals(Arrays.asList("/programs/" + DAY + "/cntv_1", "/programs/" + DAY + "/hunan",
                "/programs/" + DAY + "/cntv_1", "/programs/" + DAY + "/hunan"), served());
    }

    @Test
    public void cctvAndWsIdsFollowTheTimeOfDayRule() throws Exception {
        EpgAdmin.setProxyBlock(false);
        schedule("1001 " + DAY + " 09:00 10:00 World Report\n"
                + "ws_1 " + DAY + " 09:00 10:00 Ws Report\n"
                + "cntv_1 " + DAY + " 09:00 10:00 Cntv Report\n");

        // from 8:00 to 12:00, what was saved before 8:00 is stale, inside the hour too
        serverTimeAt(7, 45);
        // At 08:30, ws_1 saved at 07:45 is asked again although only 45 minutes have passed.
        // cntv_1, saved at the same time, is still kept, so the listed paths end with ws_1.
        EpgAdmin.getEpg("ws_1", DAY);
        EpgAdmin.getEpg("cntv_1", DAY);
        serverTimeAt(8, 30);
        EpgAdmin.getEpg("ws_1", DAY);
        EpgAdmin.getEpg("cntv_1", DAY);
        assertEquals(Arrays.asList("/programs/" + DAY + "/ws_1", "/programs/" + DAY + "/cntv_1",
                "/programs/" + DAY + "/ws_1"), served());

        // after 12:00 and before 20:00, what was saved at or before 12:00 is stale, later is kept
        serverTimeAt(11, 0);
        // At 11:00 the lookup is the fourth request. At 15:00 that copy, saved before 12:00, is
        // stale, which makes a fifth request. The second lookup at 15:00 is answered from the
        // cache, so the total stays at five.
        EpgAdmin.getEpg("cctv1", DAY);
        serverTimeAt(15, 0);
        EpgAdmin.getEpg("cctv1", DAY);
        EpgAdmin.getEpg("cctv1", DAY);
        assertEquals(5, served().size());
    }

    @Test
    public void jsonLookupSavesTheRawJsonUnderTheDay() throws Exception {
        EpgAdmin.setProxyBlock(false);
        schedule("1001 " + DAY + " 09:00 10:00 World Report\n");

        EpgAdmin.getEpg("cctv1", DAY);

        // The JSON guide is saved under the pid that was asked (cctv1), not the JSON id 1001.
        File json = new File(app.getCacheDir(), "epg/epg-cctv1-" + DAY + "-json.json");
        String saved = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
        // The file must hold digits, then "@jsonEpgSplit", then the raw JSON programme array.
        assertTrue(saved, saved.matches("\\d+@jsonEpgSplit\\[\\{.*\"contName\":\"World Report\".*\\}\\]"));
    }
}
