/*
 * Shows short custom toasts in three styles. Each method inflates its own layout (toast_ok,
 * toast_error or toast_info), writes the message onto the Button with id button, and shows it as
 * the toast's view for Toast.LENGTH_SHORT. Toast needs a thread with a Looper, normally the UI
 * thread.
 */
package com.altatro.recite.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.altatro.recite.R;

public final class ToastHelper {

	public static void showOkToast(Context context, String strContent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// With a null root, the layout's root layout parameters are not applied; the view is set
		// directly as the toast's view.
		View layout = inflater.inflate(
				R.layout.toast_ok,
				null);
		Button btn = (Button) layout.findViewById(R.id.button);
		btn.setText(strContent);
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void showErrorToast(Context context, String strContent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(
				R.layout.toast_error,
				null);
		Button btn = (Button) layout.findViewById(R.id.button);
		btn.setText(strContent);
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void showInfoToast(Context context, String strContent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(
				R.layout.toast_info,
				null);
		Button btn = (Button) layout.findViewById(R.id.button);
		btn.setText(strContent);
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

}
