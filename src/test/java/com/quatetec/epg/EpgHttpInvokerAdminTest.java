/*
 * Checks EpgHttpInvokerAdmin.invoke on plain JDK static methods: boxed arguments must match
 * primitive int and char parameters, and a null class or an empty method name must give null, not
 * throw.
 */
package com.quatetec.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpgHttpInvokerAdminTest {

    @Test
    public void invokeCallsAPublicStaticMethodWithPrimitiveParameters() throws Exception {
        // Math.max(int,int) must be found from two Integer arguments.
        assertEquals(5, EpgHttpInvokerAdmin.invoke(null, Math.class, "max", new Object[]{3, 5}));
        assertEquals("a", EpgHttpInvokerAdmin.invoke(null, String.class, "valueOf", new Object[]{'a'}));
        assertNull(EpgHttpInvokerAdmin.invoke(null, null, "max", new Object[]{3, 5}));
        assertNull(EpgHttpInvokerAdmin.invoke(null, Math.class, "", new Object[]{3, 5}));
    }
}
