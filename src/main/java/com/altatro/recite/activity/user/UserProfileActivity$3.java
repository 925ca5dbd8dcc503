package com.altatro.recite.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;

import com.altatro.recite.R;
import com.altatro.recite.app.ApiClient;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.async.task.PreExecuteTaskCallback;
import com.altatro.recite.view.ToastHelper;

import java.io.File;

/**
 * Callback for uploading the staging avatar file "tmp". It runs both after a crop and from
 * uploadIcon.
 */
final class UserProfileActivity$3 implements PreExecuteTaskCallback
{

	@Override
	public final void onPreExecute() {
		outer.runOnUiThread(new Runnable() {

			@Override
			public final void run() {
				outer.showProgressDialog(outer, outer
						.getString(R.string.user_update_icon_loading), null);
			}
		});
	}

	@Override
	public final Object doInBackground() {
		File outputFile = new File(ReciteCache.getAvatarPath() + "tmp");
		return ApiClient.getInstance().uploadAvatar(outputFile);
	}

	@Override
	public final void onResult(final Object res) {
		try {
			outer.runOnUiThread(new Runnable() {

				@Override
				public final void run() {
					outer.dismissProgressDialog();
					if ((Boolean) res) {
						ToastHelper.showOkToast(outer.getApplicationContext(),
								outer.getString(R.string.user_update_icon_success));
						File outputFile = new File(
								ReciteCache.getAvatarPath() + "tmp");
						File dst = new File(ReciteCache.getAvatarPath());
						// After a successful upload, the staging file replaces the avatar file.
						// The old one is deleted first so the rename does not collide with an
						// existing file. If no staging file exists, the current avatar stays.
						if (outputFile.exists()) {
							dst.delete();
							outputFile.renameTo(dst);
						}
						// Other screens learn of the new avatar through this broadcast. The header
						// image is then redrawn from the avatar file.
						LocalBroadcastManager.getInstance(outer.getApplicationContext()).sendBroadcast(
								new Intent("com.altatro.change_icon"));

						final Bitmap bmp = BitmapFactory
								.decodeFile(ReciteCache.getAvatarPath());
						outer.userIcon.setImageBitmap(bmp);
					} else {
						ToastHelper.showErrorToast(outer.getApplicationContext(),
								outer.getString(R.string.user_update_icon_false));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final UserProfileActivity outer;


	UserProfileActivity$3(UserProfileActivity activity)
	{
		outer = activity;
	}
}
