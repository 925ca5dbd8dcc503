/*
 * Sends two card feedback requests to the local test server through FeedbackTask.requestFeedback
 * and expects both to report success; the second uses a word containing a space and an empty fifth
 * argument.
 */
package com.altatro.recite.app.task;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTaskTest {
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void cardFeedbackIsSent() throws Exception {
        assertTrue(FeedbackTask.requestFeedback("feedback_recite", "card-1", "enbasics001", "apple",
                "card-2,card-3", "1", "wrong picture"));
        // a phrase card: its word holds a space
        assertTrue(FeedbackTask.requestFeedback("feedback_recite", "card-4", "enbasics001", "ice cream",
                "", "content", "wrong text"));
    }
}
