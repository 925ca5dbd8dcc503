/*
 * Stand-in for the Umeng social SDK's share engine. The board is a plain list of the config's
 * platforms; a share goes through the handler registered for the platform (a board platform with
 * none hands the text on with ACTION_SEND), and every registered
 * SnsPostListener (plus a one-off one) gets onStart() and then the status.
 */
package com.umeng.socialize.controller.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.ShareContent;
import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeSession;
import com.umeng.socialize.bean.StatusResult;
import com.umeng.socialize.bean.UMShareMsg;
import com.umeng.socialize.controller.listener.SocializeListeners.MulStatusListener;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMShareBoardListener;
import com.umeng.socialize.sso.ClientSsoHandler;
import com.umeng.socialize.sso.SsoHandler;

import java.util.List;

public class ShareActions {
	/** Status of a share to a platform that has no registered handler. */
	public static final int NO_HANDLER = -102;

	private final SocializeServiceBase service;
	private UMShareBoardListener boardListener;
	private AlertDialog board;

	ShareActions(SocializeServiceBase service) {
		this.service = service;
	}

	/** SMS share of the session's text. */
	public void shareSms(Context context) {
		sendTo(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", service.session.d()));
	}

	/** E-mail share of the session's text. */
	public void shareEmail(Context context) {
		sendTo(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_TEXT, service.session.d()));
	}

	public void a(Context context, SharePlatform platform, SnsPostListener listener) {
		share(context, platform, null, null, listener);
	}

	public void b(Context context, SharePlatform platform, SnsPostListener listener) {
		share(context, platform, null, null, listener);
	}

	public void a(Context context, String boardTitle, SharePlatform platform, SnsPostListener listener) {
		share(context, platform, null, null, listener);
	}

	public void a(Context context, String text, String title, SharePlatform platform, SnsPostListener listener) {
		share(context, platform, text, title, listener);
	}

	public void a(Context context, String boardTitle, String content, UMShareMsg msg, SnsPostListener listener) {
		showBoard(context, boardTitle, content, listener);
	}

	/** Shares to each platform; the listener gets 200, or the first failing status. */
	public void postShareMulti(Context context, MulStatusListener listener, SharePlatform... platforms) {
		final int[] status = {200};
		for (SharePlatform platform : platforms) {
			share(context, platform, null, null, new SnsPostListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(int code, SocializeSession session) {
					if (code != 200 && status[0] == 200) {
						status[0] = code;
					}
				}
			});
		}
		if (listener != null) {
			listener.onComplete(new StatusResult(status[0]));
		}
	}

	public void openShare(Activity activity, boolean isEmail) {
		showBoard(activity, null, null, null);
	}

	public void openShare(Activity activity, SnsPostListener listener) {
		showBoard(activity, null, null, listener);
	}

	public void a(Activity activity, SharePlatform platform, String content, byte[] image) {
		share(activity, platform, content, null, null);
	}

	public void a(Activity activity, String content, byte[] image) {
		showBoard(activity, null, content, null);
	}

	public void setShareBoardListener(UMShareBoardListener listener) {
		boardListener = listener;
	}

	/** Closes the board. */
	public void dismissShareBoard() {
		if (board != null) {
			board.dismiss();
		}
	}

	/** Whether the board is showing. */
	public boolean isOpenShareBoard() {
		return board != null && board.isShowing();
	}

	private void showBoard(final Context context, String title, final String text, final SnsPostListener listener) {
		final List<SharePlatform> platforms = service.getConfig().getPlatforms();
		String[] labels = new String[platforms.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = platforms.get(i).label;
		}
		board = new AlertDialog.Builder(context).setTitle(title)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(context, platforms.get(which), text, null, listener);
					}
				}).create();
		board.show();
	}

	private void share(Context context, SharePlatform platform, String text, String title, SnsPostListener oneOff) {
		final List<SnsPostListener> listeners = SocializeConfig.getListeners(SnsPostListener.class);
		if (oneOff != null && !listeners.contains(oneOff)) {
			listeners.add(oneOff);
		}
		SnsPostListener all = new SnsPostListener() {
			@Override
			public void onStart() {
				for (SnsPostListener l : listeners) {
					l.onStart();
				}
			}

			@Override
			public void onComplete(int status, SocializeSession session) {
				for (SnsPostListener l : listeners) {
					l.onComplete(status, session);
				}
			}
		};
		SsoHandler handler = SocializeConfig.getSsoHandler(platform.getCode());
		if (handler == null && service.getConfig().getPlatforms().contains(platform)) {
			// A board platform with no client handler shares as the others do, to any taker.
			handler = new ClientSsoHandler(null, platform, null) {
			};
		}
		if (handler == null) {
			all.onStart();
			all.onComplete(NO_HANDLER, service.session);
			return;
		}
		ShareContent content = service.session.c(platform);
		if (text != null) {
			content = new ShareContent(platform);
			content.setShareContent(text);
			content.setTitle(title);
		}
		handler.share(context, content, service.session, all);
	}

	private static void sendTo(Context context, Intent intent) {
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		}
	}
}
