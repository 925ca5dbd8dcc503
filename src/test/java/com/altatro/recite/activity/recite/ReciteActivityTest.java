package com.altatro.recite.activity.recite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.altatro.dict.LocalStorage;
import com.altatro.recite.R;
import com.altatro.recite.ReciteApplication;
import com.altatro.recite.activity.Ui;
import com.altatro.recite.activity.fragment.ReciteFeedbackDialogFragment;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.task.event.CardEventBus;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.support.TestBooks;
import com.altatro.recite.view.CountIndicatorView;
import com.altatro.recite.view.observablescrollview.ObservableScrollView;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReciteActivityTest {
	/**
	 * Kept so tests can drive lifecycle steps such as pause and resume on the same activity.
	 */
	private ActivityController<ReciteActivity> controller;
	private ReciteActivity recite;

	@Before
	public void setUp() throws Exception {
		// Each test recites a freshly downloaded book, with no progress from the last.
		TestBooks.freshStorage();
		// The string StandInServer.start returns is set as recite.server before services are
		// initialised, so initServices and the download below use it.
		System.setProperty("recite.server", StandInServer.start());
		ReciteApplication.initServices(RuntimeEnvironment.getApplication());
		// Reuses another test's download flow, which must leave the enbasics001 words database
		// behind, as the next assertion checks.
		new BookScreensTest().freeBookDownloadsThenRecites();
		assertTrue(ReciteCache.hasWordsDb("enbasics001"));
		controller = Robolectric.buildActivity(ReciteActivity.class).setup();
		recite = controller.get();
		// The page and the guide popup appear only after the first card loads, so setup waits for
		// both.
		Ui.waitFor(() -> recite.page != null && recite.hintView != null);
		assertNotNull(recite.page);
	}

	@Test
	public void swipeGuideThenTimeOutOpensExplanation() throws Exception {
		// The swipe guide shows over the first card; a tap closes it and starts the countdown.
		assertTrue(recite.hintView.isShowing());
		((ViewGroup) recite.hintView.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(recite.hintShowing);
		// Dismissing the guide records in preferences that it has been seen.
		assertTrue(PreferenceStore.getInstance().getBoolean("key_recite_show_card_swp_case"));
		assertEquals(View.VISIBLE, recite.timerBar.getVisibility());

		int seconds = 0;
		// The main looper is idled one second at a time until the countdown's timeout starts an
		// activity, with a cap of 200 seconds so the loop cannot run forever.
		while (shadowOf(recite).peekNextStartedActivity() == null && seconds < 200) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			seconds++;
		}
		// 600 ticks of the countdown: one minute at least.
		assertTrue(seconds >= 60);
		Intent explain = shadowOf(recite).getNextStartedActivity();
		assertEquals(CardExplainActivity.class.getName(), explain.getComponent().getClassName());
	}

	@Test
	public void wrongAnswerOpensExplanation() throws Exception {
		((ViewGroup) recite.hintView.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// Any index other than the right one is wrong: 1 when the right answer is at 0, otherwise
		// 0, so the grid needs at least two answers.
		int wrong = recite.page.rightAnswerIndex == 0 ? 1 : 0;
		recite.answerGrid.performItemClick(recite.answerGrid.getChildAt(wrong), wrong, 0);
		Ui.waitFor(() -> shadowOf(recite).peekNextStartedActivity() != null);
		Intent intent = shadowOf(recite).getNextStartedActivity();
		assertEquals(CardExplainActivity.class.getName(), intent.getComponent().getClassName());

		// The explanation of the missed word offers only "continue", back to reciting.
		CardExplainActivity explain = Robolectric.buildActivity(CardExplainActivity.class, intent).setup().get();
		assertEquals(recite.page.questionCard.word,
				((TextView) explain.findViewById(R.id.top_center_view)).getText().toString());
		// With bt_right_layout gone, a missed word's explanation offers no way to mark it
		// mastered.
		assertEquals(View.GONE, explain.findViewById(R.id.bt_right_layout).getVisibility());
		explain.findViewById(R.id.bt_continue).performClick();
		assertTrue(explain.isFinishing());
	}

	@Test
	public void rightAnswerExplanationMarksMastered() throws Exception {
		((ViewGroup) recite.hintView.findViewById(android.R.id.content)).getChildAt(0).performClick();
		int right = recite.page.rightAnswerIndex;
		recite.answerGrid.performItemClick(recite.answerGrid.getChildAt(right), right, 0);
		Ui.waitFor(() -> shadowOf(recite).peekNextStartedActivity() != null);
		CardExplainActivity explain = Robolectric.buildActivity(CardExplainActivity.class,
				shadowOf(recite).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, explain.findViewById(R.id.bt_right_layout).getVisibility());
		// The bottom-right button asks to mark the word mastered; the positive button confirms,
		// and the result carries "mature" as the string "true".
		explain.findViewById(R.id.bt_right_bottom_right_bt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> explain.isFinishing());
		assertEquals("true", shadowOf(explain).getResultIntent().getStringExtra("mature"));
	}

	@Test
	public void topAndBottomControls() throws Exception {
		((ViewGroup) recite.hintView.findViewById(android.R.id.content)).getChildAt(0).performClick();
		recite.findViewById(R.id.recite_right_rootview).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The feedback dialog is looked up by its fragment tag "dialog", the same tag finishDialog
		// uses.
		ReciteFeedbackDialogFragment feedback = (ReciteFeedbackDialogFragment) recite.getSupportFragmentManager()
				.findFragmentByTag("dialog");
		((CheckBox) feedback.getDialog().findViewById(R.id.f_text_check)).setChecked(true);
		feedback.getDialog().findViewById(R.id.f_bt_send).performClick();
		final String thanks = recite.getString(R.string.dialog_feedback_success);
		// The thank-you toast appears only once sending completes, so the test waits on its text.
		Ui.waitFor(() -> thanks.equals(Ui.toastText()));
		assertEquals(thanks, Ui.toastText());
		recite.findViewById(R.id.recite_bottom_right_bt).performClick();
		assertEquals(ReciteSettingActivity.class.getName(), Ui.started(recite));
		recite.findViewById(R.id.recite_bottom_center_bt).performClick();
		assertEquals(CardExplainActivity.class.getName(), Ui.started(recite));

		// The page dots step the example pager and follow it.
		ViewPager pager = (ViewPager) recite.findViewById(R.id.review_pager);
		CountIndicatorView dots = (CountIndicatorView) recite.findViewById(R.id.indicator);
		// With a single example page there is nothing to step to, so the check is skipped.
		if (pager.getAdapter().getCount() > 1) {
			dots.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, pager.getCurrentItem());
			assertEquals(1, dots.getSelectedIndex());
		}

		// Scrolling the page past 30% of the tool bar's height reveals it.
		View bar = recite.findViewById(R.id.recite_layout_bottom);
		ObservableScrollView page = (ObservableScrollView) recite.findViewById(R.id.review_scrollView);
		// Scrolling down by the bar's full layout height passes the 30% threshold; scrolling back
		// to the top hides the bar as INVISIBLE, so it still holds its space.
		page.scrollTo(0, bar.getLayoutParams().height);
		assertEquals(View.VISIBLE, bar.getVisibility());
		page.scrollTo(0, 0);
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void masteredAsksOnceThenSkipsTheCard() throws Exception {
		((ViewGroup) recite.hintView.findViewById(android.R.id.content)).getChildAt(0).performClick();
		final Object first = recite.page;
		recite.findViewById(R.id.recite_bottom_left_bt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A new page object replaces the old one when the next card loads, so an identity check
		// detects that the card was skipped.
		Ui.waitFor(() -> recite.page != first);
		assertNotEquals(first, recite.page);
		// With this flag set, later mastered taps skip the dialog, which master relies on.
		assertTrue(PreferenceStore.getInstance().getBoolean("key_recite_show_mature_alter"));
	}

	@Test
	public void aRoundAnsweredRightEndsWithTheFinishDialogAndASummary() throws Exception {
		int answered = 0;
		// The loop ends when no page remains or after 30 answers, whichever comes first.
		while (recite.page != null && answered < 30) {
			final Object shown = recite.page;
			// A guide (the first card's, the settings one after ten answers) holds the answers until
			// it is tapped away; a tap within a second of the last is ignored.
			if (recite.hintShowing) {
				((ViewGroup) recite.hintView.findViewById(android.R.id.content)).getChildAt(0).performClick();
			}
			// An answer is tapped only once the grid has a click listener and enough children to
			// hold the right answer's index.
			Ui.waitFor(() -> recite.answerGrid.getOnItemClickListener() != null
					&& recite.answerGrid.getChildCount() > recite.page.rightAnswerIndex);
			Thread.sleep(1000);
			int right = recite.page.rightAnswerIndex;
			recite.answerGrid.performItemClick(recite.answerGrid.getChildAt(right), right, 0);
			answered++;
			// The explanation opens, or the next card comes straight on.
			Ui.waitFor(() -> shadowOf(recite).peekNextStartedActivity() != null || recite.page != shown);
			if (shadowOf(recite).peekNextStartedActivity() != null) {
				// Returning RESULT_OK with no data from the explanation lets the screen go on to
				// the next card.
				shadowOf(recite).receiveResult(shadowOf(recite).getNextStartedActivity(), Activity.RESULT_OK, null);
			}
			// && binds tighter than ||, so this waits either for a new page that has finished
			// loading or for the finish dialog.
			Ui.waitFor(() -> recite.page != shown && !recite.loading || finishDialog() != null);
		}
		assertNotNull(finishDialog());
		// Cancelling the finish dialog closes the screen with result code 123 and the number of
		// answers given as total_recite.
		finishDialog().getDialog().findViewById(R.id.bt_cancel).performClick();
		assertTrue(recite.isFinishing());
		assertEquals(123, shadowOf(recite).getResultCode());
		assertEquals(answered, shadowOf(recite).getResultIntent().getIntExtra("total_recite", 0));
	}

	@Test
	public void accentSwitchAndExampleTapAreSpoken() throws Exception {
		((ViewGroup) recite.hintView.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// US is the default; a tap switches to UK (and back) and speaks the word in that accent.
		final File word = speech(recite.page.questionCard.word, "en_uk_male");
		speech(recite.page.questionCard.word, "en_us_female"); // played through, so the example's speech isn't left waiting behind it
		ImageView accent = (ImageView) recite.findViewById(R.id.recite_speech_eng);
		accent.performClick();
		// The default "_us_" is what getString returns while the key is unset.
		assertEquals("_uk_", PreferenceStore.getInstance().getString("key_recite_speech_engine", "_us_"));
		assertEquals(R.drawable.sp_uk, shadowOf(accent.getDrawable()).getCreatedFromResId());
		Ui.waitFor(() -> word.exists());
		assertTrue(word.exists());
		accent.performClick();
		assertEquals("_us_", PreferenceStore.getInstance().getString("key_recite_speech_engine", "_us_"));
		assertEquals(R.drawable.sp_us, shadowOf(accent.getDrawable()).getCreatedFromResId());

		// A tap on the example sentence speaks it.
		final File example = speech(recite.page.questionCard.liju.get(0).sentence, "en_us_female");
		recite.findViewById(R.id.review_pager).findViewById(R.id.content_text).performClick();
		Ui.waitFor(() -> example.exists());
		assertTrue(example.exists());
	}

	@Test
	public void pauseHoldsTheCountdownAndResumeGoesOn() throws Exception {
		((ViewGroup) recite.hintView.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// On a picture page the countdown starts again once the pictures are in (the bus lets go).
		Ui.waitFor(() -> !recite.page.hasImage || CardEventBus.getInstance().countObservers() == 0);
		// Two seconds of ticks take the bar below its full 600 before the pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		controller.pause();
		int left = recite.timerBar.getProgress();
		assertTrue(left < 600);
		// Ten idle seconds while paused leave the progress unchanged.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(left, recite.timerBar.getProgress());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(recite.timerBar.getProgress() < left);
	}

	@Test
	public void masteringUnitOneEarnsTheRewardThenTheLastUnitFinishesTheBook() throws Exception {
		((ViewGroup) recite.hintView.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// The book holds two units of five words; the signed-in user earns 20 gold for unit 1.
		final int gold = ReciteApi.fetchUserCoin();
		master(5);
		final String nextUnit = recite.getString(R.string.recite_next_unit_toast);
		// Both the toast and the gold update arrive asynchronously, so a single wait covers both.
		Ui.waitFor(() -> nextUnit.equals(Ui.toastText()) && PreferenceStore.getInstance().getTotalGold() == gold + 20);
		assertEquals(nextUnit, Ui.toastText());
		assertEquals(gold + 20, PreferenceStore.getInstance().getTotalGold());

		master(5);
		final String complete = recite.getString(R.string.f_recite_bookcomplete);
		// The book-complete alert is found by comparing its message with the string resource; its
		// positive button then closes the screen.
		Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& complete.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(complete, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(recite.isFinishing());
	}

	/** Taps "mastered" on count words in turn (confirming the first time asked). */
	private void master(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			final Object shown = recite.page;
			// The flag is read again before each tap because confirming the first dialog sets it,
			// so only the first tap needs the positive button.
			boolean asks = !PreferenceStore.getInstance().getBoolean("key_recite_show_mature_alter");
			recite.findViewById(R.id.recite_bottom_left_bt).performClick();
			if (asks) {
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			// Waits for the page to change and, unless no page remains after the book's last card,
			// for loading to finish.
			Ui.waitFor(() -> recite.page != shown && (recite.page == null || !recite.loading));
		}
	}

	/** The cache file the speech of text in voice lands in; the player is told it is playable. */
	private static File speech(String text, String voice) {
		// The name is the hashCode of text followed by voice, plus .mp3, in the temp path, so a
		// given text and voice always map to the same file the test can watch for.
		File file = new File(LocalStorage.getTempPath(), (text + voice).hashCode() + ".mp3");
		// MediaInfo(200, 0) gives a 200 ms duration and no preparation delay, so the shadow player
		// prepares the file and plays it through.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(200, 0));
		return file;
	}

	private DialogFragment finishDialog() {
		// Null until a dialog fragment tagged "dialog" is showing; the feedback dialog uses the
		// same tag.
		return (DialogFragment) recite.getSupportFragmentManager().findFragmentByTag("dialog");
	}
}
