/*
 * Calls ReciteApi against the local test server, with storage made fresh before each test. Covers
 * reading the profile only while signed in, check-in sync reading day and gold totals, and gold
 * added while the server is unreachable going up with the next gold. It also covers the customised
 * category name and feedback on a phrase.
 */
package com.altatro.recite.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.app.PreferenceStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class ReciteApiTest {
    @Rule
    public final ServerRule server = new ServerRule();

    @Before
    public void setUp() throws Exception {
        TestBooks.freshStorage();
    }

    @Test
    public void profileIsReadBackOnlyWhileSignedIn() {
        // Before login checkProfile returns 0; after login it returns 1.
        assertEquals(0, ReciteApi.checkProfile());
        assertEquals(1, ReciteApi.login("demo", "demo1234"));
        // Clearing the nickname first proves that checkProfile wrote it back from the server.
        JniApi.setAppSetting("tool_auth_profile_nickname", "");
        assertEquals(1, ReciteApi.checkProfile());
        assertEquals("Demo", JniApi.getAppSetting("tool_auth_profile_nickname"));
    }

    @Test
    public void checkInAndSyncReadsDaysAndGoldWithoutCheckingIn() {
        assertEquals(1, ReciteApi.login("demo", "demo1234"));
        // The -1 values show that the sync overwrote both fields; reading 0 for each shows that
        // nothing was added by checking in.
        PreferenceStore.getInstance().setTotalSignDays(-1);
        PreferenceStore.getInstance().setTotalGold(-1);
        ReciteApi.checkInAndSync();
        assertEquals(0, PreferenceStore.getInstance().getTotalSignDays());
        assertEquals(0, PreferenceStore.getInstance().getTotalGold());
    }

    @Test
    public void goldThatCannotBeUploadedGoesUpWithTheNextGold() throws Exception {
        assertEquals(1, ReciteApi.login("demo", "demo1234"));
        String server = System.getProperty("recite.server");
        // Points the client at port 1 on localhost, so the first upload cannot connect; the old
        // address is restored afterward.
        System.setProperty("recite.server", "http://127.0.0.1:1");
        GoldManager.addGold(5, 5);
        uploaded();
        System.setProperty("recite.server", server);
        // The 5 gold that failed to upload must go up with these 2, so the server total reads 5 +
        // 2 = 7.
        GoldManager.addGold(2, 5);
        uploaded();
        assertEquals(7, ReciteApi.fetchUserCoin());
    }

    /** Waits for the gold uploads started so far: they run one after another on AsyncTask's serial executor. */
    private static void uploaded() throws Exception {
        // A countdown queued behind the uploads on the same serial executor runs only after every
        // earlier upload has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void customizeCategoriesAreTheStudyListsCategory() {
        assertEquals("My word lists", ReciteApi.getCustomizeCategories());
    }

    @Test
    public void feedbackOnAPhraseIsSent() {
        assertTrue(ReciteApi.sendFeedback("card-4", "enbasics001", "ice cream", "", "content", "wrong text"));
    }
}
