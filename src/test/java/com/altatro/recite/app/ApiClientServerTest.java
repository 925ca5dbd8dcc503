/*
 * Checks how ApiClient reacts when the server run by ServerRule for each test answers a route it
 * does not have with an error status.
 */
package com.altatro.recite.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class ApiClientServerTest {
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void errorStatusBecomesSyncException() throws Exception {
        try {
            ApiClient.getInstance().fetchString("http://api.reciteapp.example/api/v2/no/such/route");
            fail();
        } catch (SyncException e) {
            // fetchString raises SyncException with the status in its message. requestSucceeds
            // reports the same failure as false instead of throwing.
            assertTrue(e.getMessage().startsWith("Error response 404"));
        }
        assertFalse(ApiClient.getInstance().requestSucceeds("http://api.vocabapp.example/api/v2/no/such/route"));
    }
}
