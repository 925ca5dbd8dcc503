package com.altatro.recite.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.support.entities.BookEntity;
import com.altatro.recite.support.entities.BookLearningInfoEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    private PreferenceStore store;

    @Before
    public void setUp() {
        store = PreferenceStore.getInstance();
    }

    @Test
    public void reciteSettingsPersist() {
        assertTrue(store.isReciteWordAutoSpeech());
        assertFalse(store.isReciteSentenceAutoSpeech());
        store.setReciteWordAutoSpeech(false);
        store.setReciteSentenceAutoSpeech(true);
        store.setReciteSyncWifi(false);
        store.setReciteShowImage(false);
        assertFalse(store.isReciteWordAutoSpeech());
        assertTrue(store.isReciteSentenceAutoSpeech());
        assertFalse(store.isReciteSyncWifi());
        assertFalse(store.isReciteShowImage());
        assertTrue(store.isReciteDownTimer());
    }

    @Test
    public void goldAndSignTimeAreOneKeyEach() {
        // ReciteActivity spends gold through getInt/setInt, the profile shows getTotalGold.
        store.setTotalGold(10);
        store.setInt("key_recite_gold_count", store.getInt("key_recite_gold_count") - 2);
        assertEquals(8, store.getTotalGold());

        assertFalse(store.hasSignedInToday());
        store.setLastSignTime(System.currentTimeMillis());
        assertTrue(store.hasSignedInToday());
        AuthStore.clearAuth();
        assertFalse(store.hasSignedInToday());
        assertEquals(0, store.getTotalGold());
    }

    @Test
    public void lastBookAndItsEntityReadBack() {
        assertEquals("", store.getLastLearnBookId());
        assertNull(store.getBook(""));
        BookEntity book = new BookEntity();
        book.id = "book-1";
        book.name = "CET4";
        book.isOnline = true;
        store.saveBook(book);
        store.setLastLearnBookId(book.id);
        BookEntity read = store.getBook(store.getLastLearnBookId());
        assertEquals("CET4", read.name);
        assertTrue(read.isOnline);
    }

    @Test
    public void learningInfoSavedAndCleared() {
        BookLearningInfoEntity info = new BookLearningInfoEntity();
        info.matureCardCount = 3;
        info.totalCardCount = 30;
        store.saveLearningInfo(info, "b2");
        assertEquals(3, store.getLearningInfo("b2").matureCardCount);
        store.saveLearningInfo(null, "b2");
        assertNull(store.getLearningInfo("b2"));
    }

    @Test
    public void guestOwnerIdAndGuideFlags() {
        assertFalse(AuthStore.isLoggedIn());
        assertEquals("default-user_id", AuthStore.getUserId());
        JniApi.setAppSetting("tool_auth_UserName", "ann");
        JniApi.setAppSetting("tool_auth_UserId", "u42");
        assertTrue(AuthStore.isLoggedIn());
        assertEquals("u42", AuthStore.getUserId());

        assertFalse(store.getBoolean("MainActivity"));
        store.setBoolean("MainActivity", true);
        assertTrue(store.getBoolean("MainActivity"));
        assertEquals(0L, store.getLong("last_share"));
        assertEquals("_us_", store.getString("key_recite_speech_engine", "_us_"));
    }
}
