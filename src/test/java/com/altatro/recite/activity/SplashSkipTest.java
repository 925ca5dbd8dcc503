package com.altatro.recite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        assertFalse(PreferenceStore.getInstance().getBoolean("skp"));
        splash.findViewById(R.id.sp_jump_layout).performClick();
        assertTrue(PreferenceStore.getInstance().getBoolean("skp"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
