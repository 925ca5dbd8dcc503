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
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.altatro.recite.R;
import com.altatro.recite.ReciteApplication;
import com.altatro.recite.activity.Ui;
import com.altatro.recite.activity.fragment.ReciteFeedbackDialogFragment;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.support.TestBooks;
import com.altatro.recite.view.CountIndicatorView;
import com.altatro.recite.view.observablescrollview.ObservableScrollView;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReciteActivityTest {
	private ReciteActivity recite;

	@Before
	public void setUp() throws Exception {
		// Each test recites a freshly downloaded book, with no progress from the last.
		TestBooks.freshStorage();
		System.setProperty("recite.server", StandInServer.start());
		ReciteApplication.initServices(RuntimeEnvironment.getApplication());
		new BookScreensTest().freeBookDownloadsThenRecites();
		assertTrue(ReciteCache.hasWordsDb("enbasics001"));
		recite = Robolectric.buildActivity(ReciteActivity.class).setup().get();
		Ui.waitFor(() -> recite.page != null && recite.hintView != null);
		assertNotNull(recite.page);
	}

	@Test
	public void swipeGuideThenTimeOutOpensExplanation() throws Exception {
		// The swipe guide shows over the first card; a tap closes it and starts the countdown.
		assertTrue(recite.hintView.isShowing());
		((ViewGroup) recite.hintView.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(recite.hintShowing);
		assertTrue(PreferenceStore.getInstance().getBoolean("key_recite_show_card_swp_case"));
		assertEquals(View.VISIBLE, recite.timerBar.getVisibility());

		int seconds = 0;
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
		int wrong = recite.page.rightAnswerIndex == 0 ? 1 : 0;
		recite.answerGrid.performItemClick(recite.answerGrid.getChildAt(wrong), wrong, 0);
		Ui.waitFor(() -> shadowOf(recite).peekNextStartedActivity() != null);
		Intent intent = shadowOf(recite).getNextStartedActivity();
		assertEquals(CardExplainActivity.class.getName(), intent.getComponent().getClassName());

		// The explanation of the missed word offers only "continue", back to reciting.
		CardExplainActivity explain = Robolectric.buildActivity(CardExplainActivity.class, intent).setup().get();
		assertEquals(recite.page.questionCard.word,
				((TextView) explain.findViewById(R.id.top_center_view)).getText().toString());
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
		ReciteFeedbackDialogFragment feedback = (ReciteFeedbackDialogFragment) recite.getSupportFragmentManager()
				.findFragmentByTag("dialog");
		((CheckBox) feedback.getDialog().findViewById(R.id.f_text_check)).setChecked(true);
		feedback.getDialog().findViewById(R.id.f_bt_send).performClick();
		final String thanks = recite.getString(R.string.dialog_feedback_success);
		Ui.waitFor(() -> thanks.equals(Ui.toastText()));
		assertEquals(thanks, Ui.toastText());
		recite.findViewById(R.id.recite_bottom_right_bt).performClick();
		assertEquals(ReciteSettingActivity.class.getName(), Ui.started(recite));
		recite.findViewById(R.id.recite_bottom_center_bt).performClick();
		assertEquals(CardExplainActivity.class.getName(), Ui.started(recite));

		// The page dots step the example pager and follow it.
		ViewPager pager = (ViewPager) recite.findViewById(R.id.review_pager);
		CountIndicatorView dots = (CountIndicatorView) recite.findViewById(R.id.indicator);
		if (pager.getAdapter().getCount() > 1) {
			dots.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, pager.getCurrentItem());
			assertEquals(1, dots.getSelectedIndex());
		}

		// Scrolling the page past 30% of the tool bar's height reveals it.
		View bar = recite.findViewById(R.id.recite_layout_bottom);
		ObservableScrollView page = (ObservableScrollView) recite.findViewById(R.id.review_scrollView);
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
		Ui.waitFor(() -> recite.page != first);
		assertNotEquals(first, recite.page);
		assertTrue(PreferenceStore.getInstance().getBoolean("key_recite_show_mature_alter"));
	}

	@Test
	public void aRoundAnsweredRightEndsWithTheFinishDialogAndASummary() throws Exception {
		int answered = 0;
		while (recite.page != null && answered < 30) {
			final Object shown = recite.page;
			// A guide (the first card's, the settings one after ten answers) holds the answers until
			// it is tapped away; a tap within a second of the last is ignored.
			if (recite.hintShowing) {
				((ViewGroup) recite.hintView.findViewById(android.R.id.content)).getChildAt(0).performClick();
			}
			Ui.waitFor(() -> recite.answerGrid.getOnItemClickListener() != null
					&& recite.answerGrid.getChildCount() > recite.page.rightAnswerIndex);
			Thread.sleep(1000);
			int right = recite.page.rightAnswerIndex;
			recite.answerGrid.performItemClick(recite.answerGrid.getChildAt(right), right, 0);
			answered++;
			// The explanation opens, or the next card comes straight on.
			Ui.waitFor(() -> shadowOf(recite).peekNextStartedActivity() != null || recite.page != shown);
			if (shadowOf(recite).peekNextStartedActivity() != null) {
				shadowOf(recite).receiveResult(shadowOf(recite).getNextStartedActivity(), Activity.RESULT_OK, null);
			}
			Ui.waitFor(() -> recite.page != shown && !recite.loading || finishDialog() != null);
		}
		assertNotNull(finishDialog());
		finishDialog().getDialog().findViewById(R.id.bt_cancel).performClick();
		assertTrue(recite.isFinishing());
		assertEquals(123, shadowOf(recite).getResultCode());
		assertEquals(answered, shadowOf(recite).getResultIntent().getIntExtra("total_recite", 0));
	}

	private DialogFragment finishDialog() {
		return (DialogFragment) recite.getSupportFragmentManager().findFragmentByTag("dialog");
	}
}
