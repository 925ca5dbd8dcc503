/*
 * Shows a ShareDialog over a bare Robolectric Activity, checks that its grid adapter offers 7
 * entries, then cancels it. The main looper is idled after cancel so any queued dismissal work
 * runs before isShowing is checked.
 */
package com.altatro.recite.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.altatro.recite.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
    @Test
    public void dialogShowsTheShareTargetsAndCancelClosesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareDialog dialog = new ShareDialog(activity);
        dialog.show();
        assertTrue(dialog.isShowing());
        // R.id.grid is looked up on the dialog itself, which works only once show() has inflated
        // its layout.
        assertEquals(7, ((GridView) dialog.findViewById(R.id.grid)).getAdapter().getCount());

        dialog.cancel();
        // Runs the main looper's pending work for up to one second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
    }
}
