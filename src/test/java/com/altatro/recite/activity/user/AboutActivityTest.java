package com.altatro.recite.activity.user;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.altatro.recite.R;
import com.altatro.recite.activity.Ui;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void checkForUpdatesOffersTheNewVersion() throws Exception {
		System.setProperty("recite.server", StandInServer.start());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		Button check = (Button) about.findViewById(R.id.check_ver);
		assertTrue(check.getText().toString().startsWith("Check for updates"));
		check.performClick();
		// ProgressDialog extends AlertDialog, so without the instanceof check a progress dialog
		// would also end the wait.
		Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getTitle().toString().endsWith("3.0.0"));
	}
}
