/*
 * Checks that settings in api.prefs, written through EpgTestBase.setting, change the programme
 * server URL between lookups without a new init.
 */
package com.quatetec.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class SettingsTest extends EpgTestBase {

    @Test
    public void domainMappingAndUrlRewriteChangeTheServerUrl() throws Exception {
        schedule("cntv_1 " + DAY + " 06:00 08:00 Morning News\n"
                + "cntv_2 " + DAY + " 06:00 08:00 Second News\n");

        setting("program", "http://epg.invalid:" + port());
        setting("xxx_domain_mapping_program", "127.0.0.1");
        assertEquals(Collections.singletonList("Morning News"), names(EpgAdmin.getEpg("cntv_1", DAY)));

        setting("program", "http://127.0.0.1:" + port() + "/old");
        setting("xxx_domain_mapping_program", "");
        setting("xxx_url_mapping_program", "/old/programs@@@@@/programs");
        assertEquals(Collections.singletonList("Second News"), names(EpgAdmin.getEpg("cntv_2", DAY)));
        assertEquals(Arrays.asList("/programs/" + DAY + "/cntv_1", "/programs/" + DAY + "/cntv_2"), served());
    }

    @Test
    public void proxyBlockConnectsDirectlyAndItsReleaseUsesTheSystemProxy() throws Exception {
        schedule("cntv_1 " + DAY + " 06:00 08:00 Morning News\n");
        setting("program", "http://epg.invalid");

        assertTrue(EpgAdmin.isProxyBlock());
        // A direct connection to an unresolvable host gives null, not "", and no request reaches
        // the server.
        assertNull(EpgAdmin.getEpg("cntv_1", DAY));
        assertTrue(served().isEmpty());

        EpgAdmin.setProxyBlock(false);
        assertFalse(EpgAdmin.isProxyBlock());
        // Through the system proxy the request reaches EpgServer, which matches on the path alone,
        // so the guide comes back.
        assertEquals(Collections.singletonList("Morning News"), names(EpgAdmin.getEpg("cntv_1", DAY)));
    }
}
