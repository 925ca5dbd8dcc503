package com.altatro.recite.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altatro.dict.LocalStorage;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SpeechPlayerTest {
    private static boolean waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
        }
        return done.call();
    }

    @After
    public void forgetServer() {
        System.clearProperty("recite.server");
    }

    @Test
    public void spokenWordIsFetchedCachedAndOldAudioDroppedOnRelease() throws Exception {
        System.setProperty("recite.server", StandInServer.start());
        ReciteCache.initDirectories();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final File mp3 = new File(LocalStorage.getTempPath(), ("apple" + "en_uk_male").hashCode() + ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        final File old = new File(LocalStorage.getTempPath(), "old.mp3");
        old.createNewFile();
        old.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);

        SpeechPlayer.getInstance(activity).speak("_uk_/apple", false);
        assertTrue(waitFor(() -> mp3.length() > 0));
        Thread.sleep(300);
        assertTrue(mp3.exists());

        SpeechPlayer.getInstance(activity).releaseAll();
        assertTrue(waitFor(() -> !old.exists()));
        assertTrue(mp3.exists());
        assertFalse(old.exists());
    }
}
