package com.altatro.recite.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import com.altatro.recite.activity.recite.ReciteBookProgressActivity;
import com.altatro.recite.activity.recite.ReciteSettingActivity;
import com.altatro.recite.app.AuthStore;
import com.altatro.recite.support.ReciteApi;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

	@Before
	public void setUp() throws Exception {
		System.setProperty("recite.server", StandInServer.start());
		ReciteApplication.initServices(RuntimeEnvironment.getApplication());
		assertEquals(1, ReciteApi.login("demo", "demo1234"));
	}

	@Test
	public void rowsAndGoldOpenTheirScreens() {
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		ListView list = (ListView) profile.findViewById(R.id.xListView);
		Class<?>[] rows = { ReciteBookProgressActivity.class, ReciteSettingActivity.class, AlarmListActivity.class,
				SuggestionActivity.class };
		for (int row = 0; row < rows.length; row++) {
			list.performItemClick(null, row + 1, 0);
			assertEquals(rows[row].getName(), Ui.started(profile));
		}
		profile.findViewById(R.id.userprofile_gold_text).performClick();
		assertEquals(BuyGoldActivity.class.getName(), Ui.started(profile));
	}

	@Test
	public void signOutFromTheTopBar() throws Exception {
		final UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		assertEquals(View.VISIBLE, profile.findViewById(R.id.top_right_container).getVisibility());
		profile.findViewById(R.id.user_login_out).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> profile.findViewById(R.id.top_right_container).getVisibility() == View.GONE);
		assertFalse(AuthStore.isLoggedIn());
		assertEquals(profile.getString(R.string.user_click_login),
				((TextView) profile.findViewById(R.id.user_name_text)).getText().toString());
	}

	@Test
	public void buyGoldIsNotPaid() throws Exception {
		final BuyGoldActivity shop = Robolectric.buildActivity(BuyGoldActivity.class).setup().get();
		final ListView list = (ListView) shop.findViewById(R.id.gold_detail_list);
		Ui.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.performItemClick(null, 0, 0);
		Ui.waitFor(() -> shop.isFinishing());
		assertTrue(shop.isFinishing());
		assertEquals(shop.getString(R.string.pay_result_cancel), Ui.toastText());
	}

	@Test
	public void renameUpdatesTheHeader() throws Exception {
		final UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		profile.findViewById(R.id.user_name_text).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Reciter");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> "Reciter".equals(((TextView) profile.findViewById(R.id.user_name_text)).getText().toString()));
		assertEquals("Reciter", ((TextView) profile.findViewById(R.id.user_name_text)).getText().toString());
	}
}
