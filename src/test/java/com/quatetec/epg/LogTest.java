/*
 * Checks debug logging through Robolectric's ShadowLog, keeping only lines tagged EpgLogger or
 * ReflectUtil so that other log output doesn't count.
 */
package com.quatetec.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LogTest extends EpgTestBase {

    private static List<String> libraryLines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("EpgLogger") || item.tag.equals("ReflectUtil")) {
                lines.add(item.tag + ": " + item.msg);
            }
        }
        return lines;
    }

    @Test
    public void debugSendsEachLineOnceAndItsEndSilencesIt() throws Exception {
        schedule("cntv_1 " + DAY + " 06:00 08:00 Morning News\n");

        EpgAdmin.setDebug(true);
        EpgAdmin.getEpg("cntv_1", DAY);
        List<String> lines = libraryLines();
        // The first library line must name the pid and the day exactly in this form.
        assertEquals("EpgLogger: EpgAdmin getEpg,channelId:cntv_1,date:" + DAY, lines.get(0));
        // A set the same size as the list means no line was logged twice.
        assertEquals(new HashSet<>(lines).size(), lines.size());
        assertTrue(lines.toString(), lines.size() > 1);

        ShadowLog.clear();
        EpgAdmin.setDebug(false);
        // A pid not yet cached makes this a real lookup, and it still logs nothing.
        EpgAdmin.getEpg("cntv_2", DAY);
        assertEquals(0, libraryLines().size());
    }
}
