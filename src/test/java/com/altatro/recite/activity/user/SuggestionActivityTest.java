/*
 * Drives the suggestion screen against the server whose address StandInServer.start() returns. An
 * address that fails the check is refused with a toast before anything is sent. The typed text
 * survives destroying and rebuilding the activity. A valid address sends the text, closes the
 * screen and shows the sent toast.
 */
package com.altatro.recite.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.altatro.recite.R;
import com.altatro.recite.activity.Ui;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SuggestionActivityTest {

	@Test
	public void sendSuggestion() throws Exception {
		// The app reads the server address from the recite.server system property, so it is set
		// before the activity is built.
		System.setProperty("recite.server", StandInServer.start());
		ActivityController<SuggestionActivity> controller = Robolectric.buildActivity(SuggestionActivity.class).setup();
		SuggestionActivity activity = controller.get();
		EditText text = (EditText) activity.findViewById(R.id.suggestion_text);
		text.setText("More books please");
		// Set, not left to the stored last address: the address is checked before anything is sent.
		((EditText) activity.findViewById(R.id.suggestion_email)).setText("me@");
		activity.findViewById(R.id.suggestion_send).performClick();
		assertEquals(activity.getString(R.string.suggestion_email_invalid), Ui.toastText());

		// An unsent draft is kept for the next visit.
		controller.pause().stop().destroy();
		// A new controller gives a fresh activity, so any text it shows must come from what the
		// first one stored.
		activity = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
		assertEquals("More books please", ((EditText) activity.findViewById(R.id.suggestion_text)).getText().toString());

		((EditText) activity.findViewById(R.id.suggestion_email)).setText("me@mail.test");
		activity.findViewById(R.id.suggestion_send).performClick();
		final SuggestionActivity sending = activity;
		// Finishing follows the server's reply, not the click, so the test polls until the screen
		// is finishing.
		Ui.waitFor(() -> sending.isFinishing());
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.suggestion_sent), Ui.toastText());
	}
}
