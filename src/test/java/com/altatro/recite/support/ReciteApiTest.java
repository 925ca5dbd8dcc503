package com.altatro.recite.support;

import static org.junit.Assert.assertEquals;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.app.PreferenceStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(0, ReciteApi.checkProfile());
        assertEquals(1, ReciteApi.login("demo", "demo1234"));
        JniApi.setAppSetting("tool_auth_profile_nickname", "");
        assertEquals(1, ReciteApi.checkProfile());
        assertEquals("Demo", JniApi.getAppSetting("tool_auth_profile_nickname"));
    }

    @Test
    public void checkInAndSyncReadsDaysAndGoldWithoutCheckingIn() {
        assertEquals(1, ReciteApi.login("demo", "demo1234"));
        PreferenceStore.getInstance().setTotalSignDays(-1);
        PreferenceStore.getInstance().setTotalGold(-1);
        ReciteApi.checkInAndSync();
        assertEquals(0, PreferenceStore.getInstance().getTotalSignDays());
        assertEquals(0, PreferenceStore.getInstance().getTotalGold());
    }

    @Test
    public void customizeCategoriesAreTheStudyListsCategory() {
        assertEquals("My word lists", ReciteApi.getCustomizeCategories());
    }
}
