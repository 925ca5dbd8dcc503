/*
 * Robolectric tests of how DictIntentHelper launches other apps, using a shadow package manager in
 * which install() registers an activity that answers a given action and category. With nothing
 * installed, a lookup returns false and shows a dialog whose positive button opens a download page
 * through ACTION_VIEW. Once the matching activity exists, the lookup returns true and starts it
 * with the word as an extra.
 */
package com.altatro.dict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.altatro.recite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DictIntentHelperTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void install(String action, String category) {
		// The package manager reports an app only when the helper's intent matches this action and
		// category.
		Intent match = new Intent(action).addCategory(category);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "other.app";
		info.activityInfo.name = "other.app.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(match, info);
	}

	@Test
	public void lookupOpensTheDictionaryAppOrOffersItsDownload() {
		assertFalse(DictIntentHelper.lookupWordInDict("apple", R.string.LANGUAGE, activity));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Idling the main looper runs anything the click posted before the started activity is
		// read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://download.example/download/eudic.apk", download.getDataString());

		install("com.altatro.dict.intent.action.VIEW", "com.altatro.dict.intent.category.LANG_EN");
		assertTrue(DictIntentHelper.lookupWordInDict("apple", R.string.LANGUAGE, activity));
		assertEquals("apple", shadowOf(activity).getNextStartedActivity().getStringExtra("word"));
	}

	@Test
	public void listeningArticleOpensInTheListeningApp() {
		install("com.altatro.ting.intent.action.VIEW", "com.altatro.ting.intent.category.LANG_EN");
		// The three values must come back unchanged as the extras article_id, timestamp and
		// channel_id.
		DictIntentHelper.openTingArticle("a1", "12.5", "c9", R.string.LANGUAGE, activity);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals("a1", open.getStringExtra("article_id"));
		assertEquals("12.5", open.getStringExtra("timestamp"));
		assertEquals("c9", open.getStringExtra("channel_id"));
	}
}
