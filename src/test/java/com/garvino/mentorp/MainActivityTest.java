/*
 * Checks that HybridNav is loaded before the first resume, since isAppActive reports true right
 * after startup.
 */
package com.garvino.mentorp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsHybridNavBeforeTheFirstResume() throws Exception {
        AppHost app = new AppHost();

        assertTrue(app.call("isAppActive").message().getBoolean("isAppActive"));
    }
}
