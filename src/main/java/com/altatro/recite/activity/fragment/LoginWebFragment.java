/*
 * Signs the user in through an OAuth-style flow for one of two providers inside a WebView, then
 * turns the returned authorization code into an app login. loadLoginPage needs the view built by
 * onViewCreated; it builds the provider's authorize URL and loads it. The WebViewClient checks
 * each URL it navigates to or finishes loading for "code=" and passes the provider name and code
 * to LoginAsyncTask. That task exchanges or wraps the code off the main thread and hands the
 * outcome to handleLoginResult, which closes the spinner, broadcasts success and finishes the
 * activity. The codeSubmitted flag and progressDialog are shared by all of these steps.
 */
package com.altatro.recite.activity.fragment;

import com.altatro.recite.R;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.app.ApiClient;
import com.altatro.recite.app.UiUtils;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.view.ToastHelper;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginWebFragment extends BaseFragment {
	private Activity activity;
	private WebView webView;
	/**
	 * Holds WEIBO_LOGIN or QQ_LOGIN once loadLoginPage runs; before that it is 0, so the URL
	 * checks in the WebViewClient match no branch.
	 */
	private int loginType;
	/**
	 * Set when a LoginAsyncTask starts its work; onPageFinished checks it so that a code already
	 * being sent is not submitted again from that path.
	 */
	private boolean codeSubmitted = false;
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;

	private static final int WEIBO_LOGIN = 1;
	private static final int QQ_LOGIN = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onOptionsItemSelected would not receive the home button.
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundColor(Color.WHITE);
		setTextView((TextView) view.findViewById(R.id.top_center_view));
		webView = (WebView) view.findViewById(R.id.web_login_view);
		progressBar = (ProgressBar) view.findViewById(R.id.web_load_bar);
		// The bar stays visible until onPageFinished runs for the first loaded page.
		UiUtils.showView(progressBar);
		WebViewClient wvc = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					if (loginType == QQ_LOGIN) {
						// Everything after the five characters of "code=" is taken as the code,
						// e.g. ...?code=abc gives abc, and ...?code=abc&state=x gives abc&state=x.
						int index = url.indexOf("code=");
						if (index != -1) {
							final String code = url.substring(index + 5);
							showProgressDialog();
							LoginAsyncTask gt = new LoginAsyncTask();
							// From Honeycomb on, plain execute queues tasks on a shared serial
							// executor, so the thread pool is used to start the login without
							// waiting behind other tasks.
							if (UiUtils.isHoneycombOrLater()) {
								gt.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] { "qq", code });
							} else {
								gt.execute(new String[] { "qq", code });
							}
							// Returning true stops the WebView from loading the redirect page;
							// returning false lets it load normally.
							return true;
						}
					} else if (loginType == WEIBO_LOGIN) {
						int index = url.indexOf("code=");
						if (index != -1) {
							final String code = url.substring(index + 5);
							// A code equal to the literal 21330 is not submitted, and the URL then
							// loads as usual.
							if (!code.equals("21330")) {
								showProgressDialog();
								LoginAsyncTask gt = new LoginAsyncTask();
								if (UiUtils.isHoneycombOrLater()) {
									gt.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] { "weibo", code });
								} else {
									gt.execute(new String[] { "weibo", code });
								}
								return true;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached for URLs without a code, for unset login types and after a caught
				// exception.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				UiUtils.hideView(progressBar);
				// Covers a code-bearing URL that finishes loading without having been intercepted
				// above; once a task has set codeSubmitted, this path submits nothing.
				if (!codeSubmitted) {
					if (loginType == QQ_LOGIN) {
						int index = url.indexOf("code=");
						if (index != -1) {
							final String code = url.substring(index + 5);
							LoginAsyncTask gt = new LoginAsyncTask();
							if (UiUtils.isHoneycombOrLater()) {
								gt.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] { "qq", code });
							} else {
								gt.execute(new String[] { "qq", code });
							}
							showProgressDialog();
						}
					} else if (loginType == WEIBO_LOGIN) {
						int index = url.indexOf("code=");
						if (index != -1) {
							final String code = url.substring(index + 5);
							if (!code.equals("21330")) {
								LoginAsyncTask gt = new LoginAsyncTask();
								if (UiUtils.isHoneycombOrLater()) {
									gt.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] { "weibo", code });
								} else {
									gt.execute(new String[] { "weibo", code });
								}
								showProgressDialog();
							}
						}
					}
				}
			}
		};
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(wvc);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login_web, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			activity.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Must be called after onViewCreated, because webView is assigned there. Types other than 1
	 * and 2 load nothing but still refresh the options menu.
	 */
	public final void loadLoginPage(int type) {
		loginType = type;
		String url = "";
		switch (loginType) {
		case WEIBO_LOGIN: {
			showText(getString(R.string.login_by_weibo_button));
			Map<String, String> paramsLogin = new HashMap<String, String>();
			// The client id comes from JniApi.getApiKey with the LANGUAGE string and "sina", the
			// same pair exchangeToken uses, so both requests carry the same id.
			paramsLogin.put("client_id", JniApi.getApiKey(
					getString(R.string.LANGUAGE), "sina"));
			paramsLogin.put("response_type", "code");
			// Only the redirect URI is percent-encoded; if encoding fails, that parameter is left
			// out of the URL.
			try {
				paramsLogin.put("redirect_uri", URLEncoder.encode(
						getString(R.string.open_id_auth_weibo_redirect_uri),
						"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			paramsLogin.put("display", "mobile");
			paramsLogin.put("forcelogin", "true");
			String baseUrl = "https://open.weibo.cn/2/oauth2/authorize";
			String paramsUrl = paramsLogin.size() > 0 ? baseUrl + "?" : baseUrl;
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(paramsUrl);
			// Each pair ends with "&", so appending scope afterwards completes the query; HashMap
			// iteration order is unspecified, so parameter order may vary.
			for (String key : paramsLogin.keySet()) {
				urlBuilder.append(key).append("=").append(paramsLogin.get(key))
						.append("&");
			}
			url = urlBuilder.toString() + "scope=follow_app_official_microblog";
			webView.loadUrl(url);
			webView.setVisibility(View.VISIBLE);
		}
			break;
		case QQ_LOGIN: {
			showText(getString(R.string.login_by_qq_button));
			// In the format string %% becomes a literal %, giving an already-encoded redirect URI,
			// and %s receives the QQ key.
			url = String
					.format("https://graph.qq.com/oauth2.0/authorize?response_type=code&client_id=%s&redirect_uri=http%%3A%%2F%%2Fwww.app-login.example&scope=get_user_info",
							JniApi.getApiKey(getString(R.string.LANGUAGE),
									"qq"));
			webView.loadUrl(url);
			webView.setVisibility(View.VISIBLE);
		}
			break;
		}
		getSherlockActivity().invalidateOptionsMenu();
	}

	/**
	 * Returns url?k=v&... with a trailing "&" after every pair, or url unchanged for an empty map;
	 * values are appended without encoding.
	 */
	private static String buildUrl(String url, Map<String, String> parameters) {
		StringBuilder builder = new StringBuilder();
		if (parameters.size() > 0) {
			builder.append(url).append("?");
		} else {
			builder.append(url);
		}
		for (String key : parameters.keySet()) {
			builder.append(key).append("=").append(parameters.get(key))
					.append("&");
		}
		return builder.toString();
	}

	public final void handleLoginResult(boolean result) {
		// Any exception thrown in this method is caught and ignored.
		try {
			// The dialog is dismissed only while it is showing and the activity is not finishing.
			if (progressDialog != null && progressDialog.isShowing()
					&& !getSherlockActivity().isFinishing()) {
				progressDialog.dismiss();
			}

			if (result) {
				LocalBroadcastManager.getInstance(getSherlockActivity()).sendBroadcast(
						new Intent("com.altatro.login_success"));
				activity.finish();
			} else {
				// getString needs the fragment to be attached, so the error toast appears only
				// while it is added; the activity finishes in both cases.
				if (isAdded()) {
					ToastHelper
							.showErrorToast(getSherlockActivity(),
									getString(R.string.toast_login_network_error));
					activity.finish();
				} else {
					activity.finish();
				}
			}
		} catch (Exception e) {
		}

	}

	private final class LoginAsyncTask extends
			AsyncTask<String, Void, Boolean> {
		/**
		 * Runs on a worker thread; onPostExecute then delivers the result on the main thread,
		 * where handleLoginResult can touch views.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			return exchangeToken(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onLoginResult(result);
		}

		protected Boolean exchangeToken(String... params) {
			try {
				// Set before any network work, so later onPageFinished calls skip submission.
				codeSubmitted = true;
				// params[0] is the provider name and params[1] the code; any name other than
				// "weibo" or "qq" falls through to return false.
				String type = params[0];
				if (type.equals("weibo")) {
					String code = params[1];
					List<NameValuePair> parings = new ArrayList<NameValuePair>();
					parings.add(new BasicNameValuePair("code", code));
					parings.add(new BasicNameValuePair("client_id", JniApi
							.getApiKey(
									JniApi.appcontext.getString(R.string.LANGUAGE),
									"sina")));
					parings.add(new BasicNameValuePair("client_secret", JniApi
							.getApiSecret(JniApi.appcontext
									.getString(R.string.LANGUAGE), "sina")));
					parings.add(new BasicNameValuePair("redirect_uri",
							JniApi.appcontext
									.getString(R.string.open_id_auth_weibo_redirect_uri)));
					// Trades the code for a token with a form POST; a null reply counts as
					// failure.
					String ret = ApiClient.getInstance().postForm(
							"https://api.weibo.com/oauth2/access_token", parings);
					if (ret != null) {
						Gson gson = new Gson();
						// The reply is read as a JSON object; its access_token and uid become the
						// token and id in the JSON passed to ReciteApi.loginWithOpenId, whose
						// result is returned.
						HashMap res = gson.fromJson(ret, HashMap.class);
						JSONObject json = new JSONObject();
						json.put("openid_accesstoken", (String) res.get("access_token"));
						json.put("openid_type", "weibo");
						json.put("openid", res.get("uid"));
						return ReciteApi.loginWithOpenId(json.toString());
					}
					return false;
				} else if (type.equals("qq")) {
					String code = params[1];
					// The redirect carries only the code; it stands for the token as well.
					String openid = code;
					JSONObject json = new JSONObject();
					json.put("openid_accesstoken", openid);
					json.put("openid_type", "qq");
					json.put("openid", code);
					return ReciteApi.loginWithOpenId(json.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		protected void onLoginResult(Boolean result) {
			handleLoginResult(result);
		}
	}

	/**
	 * Replaces any existing dialog with a new non-cancelable spinner. Does nothing when there is
	 * no activity or the activity is finishing; a failing show is logged and ignored.
	 */
	public final void showProgressDialog() {
		if (getSherlockActivity() != null
				&& !getSherlockActivity().isFinishing()) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.dialog_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			try {
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
