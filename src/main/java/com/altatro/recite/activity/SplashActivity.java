/*
 * Decides at launch whether the app can start by checking the storage state recorded in
 * LocalStorage. For each problem state it shows the matching alert. The alert's listener either
 * starts services and opens MainActivity or ends the process. With storage in order, the splash
 * content slides and fades in. It then goes straight to MainActivity if the user once skipped
 * login or is logged in, and otherwise reveals the login, register and skip actions.
 */
package com.altatro.recite.activity;

import com.altatro.recite.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.altatro.dict.LocalStorage;
import com.altatro.recite.ReciteApplication;
import com.altatro.recite.app.AuthStore;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.SyncListener;
import com.altatro.recite.app.UiUtils;

public class SplashActivity extends Activity implements View.OnClickListener {
	private View centerActionLayout;
	// Activity has its own onStart, so the storage alerts report through this listener.
	private final SyncListener storageListener = new SyncListener() {
		@Override
		public void onStart() {
			onConfirm();
		}

		@Override
		public void onFinish() {
			SplashActivity.this.onFinish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_splash);
			final View spContent =  findViewById(R.id.sp_content);
			centerActionLayout = findViewById(R.id.center_action_layout);
			// Stays hidden until the animation ends and login is still needed, so the actions
			// never appear behind a storage alert.
			centerActionLayout.setVisibility(View.GONE);

			// The checks run in this order and the first match wins. The moving alert also shows
			// when LocalStorage.isMoving() reports a move while the type matched neither check
			// before it.
			if (LocalStorage.MAIN_PATH_TYPE == LocalStorage.MAIN_PATH_TYPE_KITKAT) {
				LocalStorage.showKitkatPathAlert(this, storageListener);
			} else if (LocalStorage.MAIN_PATH_TYPE == LocalStorage.MAIN_PATH_TYPE_CHANGE) {
				LocalStorage.showMainLocalPathChangeAlert(this, storageListener);
			} else if (LocalStorage.MAIN_PATH_TYPE == LocalStorage.MAIN_PATH_TYPE_MOVING
					|| LocalStorage.isMoving()) {
				LocalStorage.showMovingAlert(this, null, storageListener);
			} else if (LocalStorage.MAIN_PATH_TYPE == LocalStorage.MAIN_PATH_TYPE_USING
					|| LocalStorage.MAIN_PATH_TYPE == LocalStorage.MAIN_PATH_TYPE_ERROR) {
				LocalStorage.showNotSDCardAlert(this, storageListener);
			} else {
				// Slides the content from 500 to 10 pixels on the y axis over 800 ms while the
				// fade_in resource plays. setFillAfter keeps the final frame, so the content does
				// not jump back when the set ends.
				Animation animation = new TranslateAnimation(0, 0, 500, 10);
				animation.setDuration(800);
				AnimationSet set = new AnimationSet(false);
				Animation fadeIn = AnimationUtils.loadAnimation(this,
                        R.anim.fade_in);
				set.addAnimation(fadeIn);
				set.setFillAfter(true);
				set.addAnimation(animation);

				set.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						// "skp" is written as true by the skip buttons in onClick, so one skip
						// lasts across launches.
						if (PreferenceStore.getInstance().getBoolean("skp") || AuthStore.isLoggedIn()) {
							/*
							 * 如果已经跳过或者已经登录，主动不显示登录/注册界面
							 */
							navigateToMain();
						} else {
							centerActionLayout.setVisibility(View.VISIBLE);
						}
					}

				});

				spContent.setAnimation(set);
				set.start();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		findViewById(R.id.action_login_layout)
				.setOnClickListener(this);
		findViewById(R.id.action_register_layout)
				.setOnClickListener(this);
		findViewById(R.id.sp_jump_layout).setOnClickListener(this);
		findViewById(R.id.sp_jump_content_layout)
				.setOnClickListener(this);
	}

	private void navigateToMain() {
		Intent it;
		it = new Intent(this, MainActivity.class);
		startActivity(it);
		finish();

	}
	private void navigateToHome() {
		Intent it;
		it = new Intent(this, MainActivity.class);
		startActivity(it);
		finish();
	}

	public void onConfirm() {
		// Services start only after the user confirms a storage alert, and before MainActivity
		// opens.
		ReciteApplication.initServices(this);
		navigateToMain();
	}

	public void onFinish() {
		finish();
		// Ends the whole process with status 1 right after closing this screen.
		System.exit(1);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.action_login_layout) {
			// Both buttons use request code 1. onActivityResult ignores the code and checks login
			// state alone, so a cancelled login leaves this screen showing.
			UiUtils.startLoginForResult(this, false,
					1);
		} else if (v.getId() == R.id.action_register_layout) {
			UiUtils.startLoginForResult(this, true,
					1);
		} else if (v.getId() == R.id.sp_jump_layout
				|| v.getId() == R.id.sp_jump_content_layout) {
			PreferenceStore.getInstance().setBoolean("skp", true);
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (AuthStore.isLoggedIn()) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

}
