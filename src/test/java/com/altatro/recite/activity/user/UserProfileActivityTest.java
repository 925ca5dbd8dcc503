/*
 * Exercises the user profile screen and the gold shop while logged in to the server started in
 * setUp. The tests click list rows and header views and read which activity was started. They sign
 * out through a confirm dialog, try a purchase that ends cancelled, and rename through an edit
 * dialog. The avatar test acts as the camera, gallery and crop apps: it writes files and returns
 * results to the activity. It then checks that the cropped picture is uploaded and stored at
 * ReciteCache.getAvatarPath().
 */
package com.altatro.recite.activity.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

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
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.support.TestBooks;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from empty storage and points the app at a freshly started server. It
		// then starts the app's services and logs in as the demo account, for which login returns
		// 1.
		TestBooks.freshStorage();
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
			// Rows are clicked at positions 1 to 4, one past each screen's index in the array. No
			// view is passed, so the click goes by position alone.
			list.performItemClick(null, row + 1, 0);
			assertEquals(rows[row].getName(), Ui.started(profile));
		}
		profile.findViewById(R.id.userprofile_gold_text).performClick();
		assertEquals(BuyGoldActivity.class.getName(), Ui.started(profile));
	}

	@Test
	public void signOutFromTheTopBar() throws Exception {
		final UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		// The top-right container is visible while logged in; its going to GONE is what the wait
		// below uses to know the sign-out is done.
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
		// The shop fills its list after loading, so the wait holds until the adapter has its two
		// entries. Clicking the first ends with a cancelled payment and closes the shop.
		Ui.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.performItemClick(null, 0, 0);
		Ui.waitFor(() -> shop.isFinishing());
		assertTrue(shop.isFinishing());
		assertEquals(shop.getString(R.string.pay_result_cancel), Ui.toastText());
	}

	@Test
	public void renameUpdatesTheHeader() throws Exception {
		final UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		final TextView name = (TextView) profile.findViewById(R.id.user_name_text);
		String before = name.getText().toString();
		name.performClick();
		// An empty name is not sent: the header keeps its name.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// No change is expected, so there is no state to wait for. A fixed half-second sleep and
		// an idle give any reply time to arrive before checking that no toast appeared and the
		// name is unchanged.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, Ui.toastText());
		assertEquals(before, name.getText().toString());

		name.performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Reciter");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> "Reciter".equals(name.getText().toString()));
		assertEquals("Reciter", name.getText().toString());
	}

	/**
	 * Builds a square RGB PNG with the given side using desktop ImageIO. Only its bytes matter:
	 * they are compared with what the crop step reads and what the avatar file holds.
	 */
	private static byte[] png(int size) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * Opens the avatar menu by tapping the icon frame and idles so the dialog fragment is shown.
	 * It then clicks the requested button in that fragment and returns the intent the activity
	 * started for a result.
	 */
	private static Intent avatarAction(UserProfileActivity profile, int button) {
		profile.findViewById(R.id.user_icon_frame).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment menu = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("");
		menu.getDialog().findViewById(button).performClick();
		return shadowOf(profile).getNextStartedActivityForResult().intent;
	}

	@Test
	public void avatarFromCameraOrGalleryIsCroppedAndUploaded() throws Exception {
		final UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		// The two pictures have different sides and so different bytes, which lets the stored
		// avatar be told apart from the original photo.
		byte[] photo = png(4);
		byte[] cropped = png(3);
		// The camera writes the file it was given; the crop then reads it.
		Intent capture = avatarAction(profile, R.id.bt_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Acting as the camera: the photo is written to the file named by EXTRA_OUTPUT, and the
		// result comes back with no data intent.
		Files.write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo);
		shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, null);
		Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop request reads the very file the camera wrote, so its bytes equal the photo.
		assertArrayEquals(photo, Files.readAllBytes(new File(crop.getData().getPath()).toPath()));

		// A picked picture is copied in, cropped to 150x150, uploaded and becomes the avatar.
		Intent pick = avatarAction(profile, R.id.bt_lib);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The content resolver returns the photo's bytes for the picked URI. The activity copies
		// them to a file, which the crop request then reads.
		shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		crop = shadowOf(profile).getNextStartedActivityForResult().intent;
		// An outputX of 150 is the requested crop width.
		assertEquals(150, crop.getIntExtra("outputX", 0));
		assertArrayEquals(photo, Files.readAllBytes(new File(crop.getData().getPath()).toPath()));
		// Acting as the crop app: the cropped bytes go to the file named by the crop's output
		// extra, and an OK result starts the upload.
		Files.write(new File(((Uri) crop.getParcelableExtra("output")).getPath()).toPath(), cropped);
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);
		final String done = profile.getString(R.string.user_update_icon_success);
		Ui.waitFor(() -> done.equals(Ui.toastText()));
		assertEquals(done, Ui.toastText());
		// After the upload succeeds, the avatar file holds the cropped bytes, not the picked
		// photo.
		assertArrayEquals(cropped, Files.readAllBytes(new File(ReciteCache.getAvatarPath()).toPath()));
	}
}
