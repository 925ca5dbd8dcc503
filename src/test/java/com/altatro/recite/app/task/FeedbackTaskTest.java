package com.altatro.recite.app.task;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTaskTest {
    @After
    public void forgetServer() {
        System.clearProperty("recite.server");
    }

    @Test
    public void cardFeedbackIsSent() throws Exception {
        System.setProperty("recite.server", StandInServer.start());
        assertTrue(FeedbackTask.requestFeedback("feedback_recite", "card-1", "enbasics001", "apple",
                "card-2,card-3", "1", "wrong picture"));
    }
}
