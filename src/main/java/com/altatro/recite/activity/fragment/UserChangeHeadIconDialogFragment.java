/*
 * Offers four account actions in an untitled dialog: camera, photo library, sign out and nickname.
 * Each button passes its fixed action code to the listener, if one is set, and then removes the
 * dialog through a fragment transaction. The caller tells the choices apart only by the integer it
 * receives.
 */
package com.altatro.recite.activity.fragment;

import com.altatro.recite.R;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;


public class UserChangeHeadIconDialogFragment extends DialogFragment {

	/**
	 * These values, 0 to 3, are the only ints this dialog passes to onActionSelected; a listener
	 * must compare against the same numbers.
	 */
	private static int ACTION_CAMERA = 0;
	private static int ACTION_LIBRARY = 1;
	private static int ACTION_SIGN_OUT = 2;
	private static int ACTION_NICKNAME = 3;
	
	private OnIconActionListener listener;

	public static UserChangeHeadIconDialogFragment newInstance() {
		UserChangeHeadIconDialogFragment fragment = new UserChangeHeadIconDialogFragment();
		return fragment;
	}


	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// requestFeature has to run before content is added to the window, so it comes before the
		// layout is inflated.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(
				R.layout.dialog_change_user_icon, container, false);
		view.findViewById(R.id.bt_camera).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// When no listener is set, a tap only closes the dialog.
						if (listener != null) {
							listener.onActionSelected(ACTION_CAMERA);
						}
						// Removing with commitAllowingStateLoss avoids an exception when the tap
						// arrives after the activity state was saved.
						getFragmentManager().beginTransaction().remove(UserChangeHeadIconDialogFragment.this).commitAllowingStateLoss();
					}
				});

		view.findViewById(R.id.bt_lib).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onActionSelected(ACTION_LIBRARY);
						}
						getFragmentManager().beginTransaction().remove(UserChangeHeadIconDialogFragment.this).commitAllowingStateLoss();
					}
				});
		view.findViewById(R.id.bt_sign_out).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onActionSelected(ACTION_SIGN_OUT);
						}
						getFragmentManager().beginTransaction().remove(UserChangeHeadIconDialogFragment.this).commitAllowingStateLoss();
					}
				});
		view.findViewById(R.id.bt_nickname).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onActionSelected(ACTION_NICKNAME);
						}
						getFragmentManager().beginTransaction().remove(UserChangeHeadIconDialogFragment.this).commitAllowingStateLoss();
					}
				});
		return view;
	}

	public final void setListener(OnIconActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives one of the ACTION_ codes for the tapped button, before the dialog is removed.
	 */
	public static interface OnIconActionListener {

		public void onActionSelected(int type);

	}
}
