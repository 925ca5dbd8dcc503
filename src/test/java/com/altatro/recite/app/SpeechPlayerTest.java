/*
 * Drives SpeechPlayer against the server run by ServerRule and checks the mp3 files it writes to
 * LocalStorage's temp path. Each file is named by the hash code of the text joined with the voice
 * name, so a test can compute which file a speech will produce. ShadowMediaPlayer is given a
 * duration for each such file so playback can start and end under Robolectric. The tests cover
 * caching and the clean-up of old audio on releaseAll, a queue played one item after another, and
 * a queue that carries on after a failed request.
 */
package com.altatro.recite.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.altatro.dict.LocalStorage;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.ServerRule;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeechPlayerTest {
    /**
     * Polls up to 200 times at 50 ms, about ten seconds. It returns the last check, so the caller
     * asserts the final state.
     */
    private static boolean waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
        }
        return done.call();
    }

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void spokenWordIsFetchedCachedAndOldAudioDroppedOnRelease() throws Exception {
        ReciteCache.initDirectories();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Speaking "_uk_/apple" is expected to fetch "apple" in the en_uk_male voice, so that
        // pair's hash code names the file.
        final File mp3 = new File(LocalStorage.getTempPath(), ("apple" + "en_uk_male").hashCode() + ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        final File old = new File(LocalStorage.getTempPath(), "old.mp3");
        old.createNewFile();
        // The old file is dated four days back so releaseAll's clean-up removes it, while the
        // freshly fetched mp3 stays.
        old.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);

        SpeechPlayer.getInstance(activity).speak("_uk_/apple", false);
        assertTrue(waitFor(() -> mp3.length() > 0));
        // The pause lets the fetch settle. The file must still exist afterwards, not be dropped
        // once written.
        Thread.sleep(300);
        assertTrue(mp3.exists());

        SpeechPlayer.getInstance(activity).releaseAll();
        assertTrue(waitFor(() -> !old.exists()));
        assertTrue(mp3.exists());
        assertFalse(old.exists());
    }

    @Test
    public void queuedWordThenSentencePlayOneAfterAnother() throws Exception {
        ReciteCache.initDirectories();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final File word = new File(LocalStorage.getTempPath(), ("pear" + "en_us_female").hashCode() + ".mp3");
        final File sentence = new File(LocalStorage.getTempPath(), ("A ripe pear." + "en_us_female").hashCode() + ".mp3");
        for (File f : new File[]{word, sentence}) {
            // Deleting first keeps files cached by an earlier run from making a fetch look done.
            f.delete();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(200, 0));
        }
        SpeechPlayer player = SpeechPlayer.getInstance(activity);
        // With immediate play off, each queued speech waits for the one ahead of it to finish.
        player.setImmediate(false);
        player.enqueueSpeech("pear", "en_us_female", "0", null, false);
        player.enqueueSpeech("A ripe pear.", "en_us_female", "0", null, false);
        assertTrue(waitFor(() -> word.length() > 0));
        Thread.sleep(300);
        // While the word is still playing, the sentence has not been fetched.
        assertFalse(sentence.exists());
        // the word's playback ends, then the sentence is fetched and played
        assertTrue(waitFor(() -> {
            // Advancing the main looper 100 ms at a time runs out the word's 200 ms playback.
            // After that the player moves on to the sentence.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            return sentence.length() > 0;
        }));
        player.releaseAll();
    }

    @Test
    public void queuedSpeechGoesOnAfterARequestFails() throws Exception {
        ReciteCache.initDirectories();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final File plum = new File(LocalStorage.getTempPath(), ("plum" + "en_us_female").hashCode() + ".mp3");
        final File fig = new File(LocalStorage.getTempPath(), ("fig" + "en_us_female").hashCode() + ".mp3");
        for (File f : new File[]{plum, fig}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(200, 0));
        }
        SpeechPlayer player = SpeechPlayer.getInstance(activity);
        player.setImmediate(false);
        // the server refuses a blank sentence; the word queued behind it is played
        player.enqueueSpeech("  ", "en_us_female", "0", null, false);
        player.enqueueSpeech("plum", "en_us_female", "0", null, false);
        assertTrue(waitFor(() -> plum.length() > 0));
        player.stop();

        // no connection for one word; the next word is played
        String server = System.getProperty("recite.server");
        // Port 1 on the local host refuses connections, so the request for peach fails. The real
        // address is put back after half a second so fig is fetched normally.
        System.setProperty("recite.server", "http://127.0.0.1:1");
        player.enqueueSpeech("peach", "en_us_female", "0", null, false);
        Thread.sleep(500);
        System.setProperty("recite.server", server);
        player.enqueueSpeech("fig", "en_us_female", "0", null, false);
        assertTrue(waitFor(() -> fig.length() > 0));
        player.releaseAll();
    }
}
