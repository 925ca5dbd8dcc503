package com.altatro.recite.activity.recite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import com.altatro.recite.R;
import com.altatro.recite.ReciteApplication;
import com.altatro.recite.activity.Ui;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.support.entities.BookEntity;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BookScreensTest {

	@Before
	public void setUp() throws Exception {
		ShadowChoreographer.setPaused(true);
		System.setProperty("recite.server", StandInServer.start());
		ReciteApplication.initServices(RuntimeEnvironment.getApplication());
	}

	/** Opens the book list, taps the named book and opens the detail screen it starts. */
	private BookDetailActivity openBook(String name) throws Exception {
		final BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
		Ui.waitFor(() -> list.findViewById(R.id.progress).getVisibility() == View.GONE);
		ExpandableListView view = (ExpandableListView) list.findViewById(R.id.book_list);
		ExpandableListAdapter adapter = view.getExpandableListAdapter();
		System.out.println("DBG groups=" + adapter.getGroupCount() + " dialog=" + ShadowAlertDialog.getLatestAlertDialog() + " net=" + com.altatro.dict.util.CommonUtils.isNetworkConnected(list));
		assertTrue(adapter.getGroupCount() >= 2);
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			view.expandGroup(g);
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (name.equals(((BookEntity) adapter.getChild(g, c)).name)) {
					int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					view.performItemClick(null, flat, 0);
				}
			}
		}
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		BookDetailActivity activity = Robolectric.buildActivity(BookDetailActivity.class, detail).setup().get();
		assertEquals(name, ((TextView) activity.findViewById(R.id.top_center_view)).getText().toString());
		return activity;
	}

	private static AlertDialog purchaseDialog(BookDetailActivity detail) {
		detail.findViewById(R.id.book_start_review_layout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(detail.getString(R.string.buy_book_conform_title), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void buyingABookIsNotPaid() throws Exception {
		assertEquals(1, ReciteApi.login("demo", "demo1234"));
		BookDetailActivity detail = openBook("On the Road");
		purchaseDialog(detail).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> Ui.toastText() != null);
		assertEquals(detail.getString(R.string.pay_result_cancel), Ui.toastText());
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void freeBookDownloadsThenRecites() throws Exception {
		assertEquals(1, ReciteApi.login("demo", "demo1234"));
		final BookDetailActivity detail = openBook("Everyday Basics");
		purchaseDialog(detail).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final Intent[] next = new Intent[1];
		Ui.waitFor(() -> (next[0] = shadowOf(detail).getNextStartedActivity()) != null);
		assertNotNull(next[0]);
		assertEquals(ReciteActivity.class.getName(), next[0].getComponent().getClassName());
	}
}
