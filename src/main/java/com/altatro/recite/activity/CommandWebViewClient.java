package com.altatro.recite.activity;

import com.altatro.recite.R;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.altatro.dict.DBIndex;
import com.altatro.dict.DictIntentHelper;
import com.altatro.recite.app.SpeechPlayer;
import com.altatro.recite.app.SyncListener;
import com.altatro.recite.app.UiUtils;

/**
 * 处理页面中 cmd:// 自定义链接
 * 
 */
public final class CommandWebViewClient extends WebViewClient {
	private SherlockFragmentActivity activity;
	/**
	 * Stays null until a caller assigns it; while null, onPageFinished skips the base-class call.
	 */
	public DBIndex dictIndex = null;
	private WebView webView;
	private PageFinishedListener pageListener;
    
	public CommandWebViewClient(SherlockFragmentActivity activity,
			WebView webView) {
		super();
		this.activity = activity;
		this.webView = webView;
	}
	
	public void setPageListener(PageFinishedListener pageListener) {
		this.pageListener = pageListener;
	}

	public interface PageFinishedListener{
		public void onPageReady();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// The listener hears of every finished page, about:blank included, before the check below.
		if (pageListener != null) {
			pageListener.onPageReady();
		}
		if (!url.equals("about:blank") && dictIndex != null) {
			super.onPageFinished(view, url);
		}
	}

	public void setTouchJumpEnabled(boolean ifEnabled) {
		if (ifEnabled) {
			// Runs as a JavaScript URL in the current page and sets a global on its window object;
			// a later page load starts without it.
			webView.loadUrl("javascript:window.touchJumpEnabled = true;");
		}else{
			webView.loadUrl("javascript:window.touchJumpEnabled = false;");
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		boolean ifHandle = true;
		if (url == null) {
			ifHandle = false;
		} else if (url.startsWith("cmd://" + "speak_liju")) {
			Uri uriAndroid = Uri.parse(url);
			String type = uriAndroid.getQueryParameter("type");
			String data = uriAndroid.getQueryParameter("data");
			String index = uriAndroid.getQueryParameter("source");
			
			SpeechPlayer.getInstance(activity).setImmediate(true);
			if (type.equals("ting")) {
		        SpeechPlayer.getInstance(activity).enqueueSpeech(data,index,"0","ting",true);
			}else{
				SpeechPlayer.getInstance(activity).speak(data,true);
			}
			
		} else if (url.startsWith("cmd://" + "play_ting")) {
			Uri uriAndroid = Uri.parse(url);
			final String media = uriAndroid.getQueryParameter("media");
			if (!TextUtils.isEmpty(media)) {
				UiUtils.showConfirmDialog(
						activity,
						activity.getString(R.string.dialog_ting_title),
						String.format(
								activity.getString(R.string.dialog_ting_msg),
								activity.getString(R.string.ting_appname)),
						new SyncListener() {

							@Override
							public void onStart() {
								try {
									// The media value is split on "|". The first part is passed as
									// is. From the second part only the text before the first
									// comma is kept, with square brackets stripped. So "a|[b,c]"
									// yields "a" and "b". A value with no "|" throws here, and the
									// exception is only printed.
									DictIntentHelper.openTingArticle(
											media.split("\\|")[0],
											media.split("\\|")[1]
													.split(",")[0]
													.replaceAll("\\[", "")
													.replaceAll("\\]", ""),
											"", R.string.LANGUAGE, activity);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFinish() {
							}
						});
			}
		} else if (url.startsWith("cmd://" + "Speak")) {
			String word = null;
			// Reads the text after the first 12 characters of the URL. A voice tag alone
			// ("_us_/") gets dictIndex.word appended; when that text is empty, dictIndex.word
			// itself is spoken.
			if (url.length() > 12
			        ) {
				word = url.substring(12);
				if (word.endsWith("/")) {
					word += this.dictIndex.word;
				}
			}
			if (word != null && word.length() > 0) {
				SpeechPlayer.getInstance(activity).speak(
						word, false);
			} else {
				SpeechPlayer.getInstance(activity).speak(
						this.dictIndex.word, false);
			}
		}
		// True for every non-null URL, including links that match no prefix, so the WebView never
		// navigates to any of them itself.
		return ifHandle;
	}
}
