/*
 * Drives UpdateChecker against the local test server, which the assertions expect to offer version
 * 3.0.0. The manual check shows a progress dialog and then an offer, and clicking the offer's
 * positive button should download the package into ReciteCache and start a view intent on it. The
 * daily check runs twice on the same activity, and the second run must show no new dialog. The
 * checks finish off the test thread, so waitFor polls and drains the main looper between tries.
 */
package com.altatro.recite.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * Polls up to 200 times with 50ms sleeps, about ten seconds, idling the main looper each round
     * so posted UI work runs; on timeout it returns quietly and leaves the next assertions to
     * fail.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void manualCheckOffersUpdateAndDownloadOpensInstaller() throws Exception {
        // The download path comes from ReciteCache, so its directories are created before the
        // check starts.
        ReciteCache.initDirectories();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new UpdateChecker(activity).checkUpdateWithProgress();
        // ProgressDialog is itself an AlertDialog, so waiting until the latest dialog is no longer
        // one means the offer has replaced the progress dialog.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().endsWith("3.0.0"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Intent[] started = new Intent[1];
        // The lambda stores the intent in a one-element array because lambdas can only capture
        // effectively final locals.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        File apk = new File(started[0].getData().getPath());
        assertEquals(String.format(ReciteCache.apkPathPattern, "3.0.0"), apk.getPath());
        assertTrue(apk.length() > 0);
    }

    @Test
    public void dailyCheckAsksTheServerOnceADay() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new UpdateChecker(activity).checkUpdateIfDue();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getTitle().toString().endsWith("3.0.0"));
        new UpdateChecker(activity).checkUpdateIfDue();
        // A fixed wait instead of waitFor, since the expected outcome is that nothing happens; the
        // latest dialog must still be the first offer.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }
}
