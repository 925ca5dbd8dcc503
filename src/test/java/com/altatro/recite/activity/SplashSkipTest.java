/*
 * Tests the splash skip flag: tapping skip stores true under skp and goes straight to the main
 * screen, and a later start with the flag set and storage in place hides the centre buttons and
 * reaches main after its intro has drawn.
 */
package com.altatro.recite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import com.altatro.dict.LocalStorage;
import com.altatro.recite.R;
import com.altatro.recite.app.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashSkipTest {
    @Test
    public void skipIsRememberedAndOpensMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A fresh run starts with the flag unset.
        assertFalse(PreferenceStore.getInstance().getBoolean("skp"));
        splash.findViewById(R.id.sp_jump_layout).performClick();
        assertTrue(PreferenceStore.getInstance().getBoolean("skp"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterStartsSkipTheButtons() {
        // The storage check at start found the library in place.
        int storage = LocalStorage.MAIN_PATH_TYPE;
        // The saved type is restored right after setup(), so other tests keep their own storage
        // state.
        LocalStorage.MAIN_PATH_TYPE = LocalStorage.MAIN_PATH_TYPE_SUCCESS;
        PreferenceStore.getInstance().setBoolean("skp", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        LocalStorage.MAIN_PATH_TYPE = storage;
        // The intro runs as the screen is drawn.
        View screen = splash.getWindow().getDecorView();
        // The decor view gets a 480 by 800 size so drawing has an area to render into.
        screen.layout(0, 0, 480, 800);
        // Three draws, each followed by one second of main-looper time, give the intro up to three
        // seconds of clock to run its steps.
        for (int frame = 0; frame < 3; frame++) {
            screen.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(MainActivity.class.getName(), Ui.started(splash));
        assertEquals(View.GONE, splash.findViewById(R.id.center_action_layout).getVisibility());
    }
}
