/*
 * Sends word lookups and article openings to other installed apps through implicit intents, and
 * offers a download when no app can take them. A language string resource is read as a short code
 * (fr, de, es, otherwise English) and mapped to an intent category, and the intent carries the
 * word, index or article data as extras. Before starting, PackageManager is asked which activities
 * match; if none do, an AlertDialog names the missing app and its confirm button opens a download
 * address. A second path parses a JSON explanation with Gson and forwards the article fields it
 * finds to another app in the same way. Every member is static, and the shared data are the string
 * fields used as actions, categories, extra names and JSON keys.
 */
package com.altatro.dict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.altatro.recite.R;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.List;

public final class DictIntentHelper {

	/**
	 * Intent actions a dictionary app must declare in its filters: lookups send VIEW, peeks send
	 * PEEK.
	 */
	private static String VIEW = "com.altatro.dict.intent.action.VIEW";
	private static String PEEK = "com.altatro.dict.intent.action.PEEK";
	private static String SEARCH = "com.altatro.dict.intent.action.SEARCH";

	/**
	 * Categories added next to the action so that only a dictionary for the matching language
	 * resolves.
	 */
	private static String CATEGORY_EN = "com.altatro.dict.intent.category.LANG_EN";
	private static String CATEGORY_FR = "com.altatro.dict.intent.category.LANG_FR";
	private static String CATEGORY_ES = "com.altatro.dict.intent.category.LANG_ES";
	private static String CATEGORY_DE = "com.altatro.dict.intent.category.LANG_DE";

	/**
	 * Names shown in the install dialog; the one picked depends on the category that failed to
	 * resolve.
	 */
	private static final String frenchHelperTitle = "《法语助手》";
	private static final String eudicTitle = "《欧路词典》";
	private static final String germanHelperTitle = "《德语助手》";
	private static final String spanishHelperTitle = "《西班牙语助手》";

	/**
	 * Download addresses opened by the install dialog's confirm button, chosen by the same
	 * category rule as the titles.
	 */
	private static final String frenchHelperApkUrl = "http://download.example/download/frhelper.apk";
	private static final String eudicApkUrl = "http://download.example/download/eudic.apk";
	private static final String germanHelperApkUrl = "http://download.example/download/dehelper.apk";
	private static final String spanishHelperApkUrl = "http://download.example/download/eshelper.apk";

	/**
	 * Returns true only when a matching activity was started; otherwise it shows the install
	 * dialog and returns false.
	 */
	public static boolean lookupWordInDict(String word, int resLangId, Activity activity) {
		String category = getDictCategory(resLangId, activity);
		Intent intent = new Intent(VIEW);
		intent.addCategory(category);
		intent.putExtra("word", word);
		return startDictIntent(intent, category, activity);
	}

	public static boolean lookupIndexInDict(DBIndex idx, int resLangId, Activity activity) {
		String category = getDictCategory(resLangId, activity);
		Intent intent = new Intent(VIEW);
		intent.addCategory(category);
		// This compiles only because DBIndex matches one of the value types Intent extras accept.
		intent.putExtra("idx", idx);
		return startDictIntent(intent, category, activity);
	}

	/**
	 * The caller passes the category directly; any value other than the ES, FR or DE constants
	 * gets the default title and download address.
	 */
	public static boolean peekWordInDict(String word, String category, Activity activity) {
		Intent intent = new Intent(PEEK);
		intent.addCategory(category);
		intent.putExtra("word", word);
		return startDictIntent(intent, category, activity);
	}

	private static boolean startDictIntent(Intent intent, String category, Activity activity) {
		PackageManager packageManager = activity.getPackageManager();

		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		// An empty list means no installed app declares this action and category together; calling
		// startActivity anyway would throw ActivityNotFoundException.
		if (activities.size() > 0) {
			activity.startActivity(intent);
			return true;
		} else {
			// The default title covers CATEGORY_EN and any category not matched below.
			String dialogTitle = eudicTitle;
			if (category.equals(CATEGORY_ES))
				dialogTitle = spanishHelperTitle;
			else if (category.equals(CATEGORY_FR))
				dialogTitle = frenchHelperTitle;
			else if (category.equals(CATEGORY_DE))
				dialogTitle = germanHelperTitle;

			String downloadUrl = getHelperApkUrl(category);

			// String.format puts the chosen title into the not-installed message resource.
			String dialogMsg = String.format(
					activity.getString(R.string.dictintent_dialog_notinstall), dialogTitle);
			showInstallDialog(activity, dialogTitle, dialogMsg, downloadUrl);
		}
		return false;
	}

	/**
	 * Same title and address choice as the fallback in startDictIntent, but shown directly without
	 * trying an intent first.
	 */
	private static void promptDictInstall(Activity activity, String category) {
		String dialogTitle = eudicTitle;
		if (category.equals(CATEGORY_ES))
			dialogTitle = spanishHelperTitle;
		else if (category.equals(CATEGORY_FR))
			dialogTitle = frenchHelperTitle;
		else if (category.equals(CATEGORY_DE))
			dialogTitle = germanHelperTitle;

		String downloadUrl = getHelperApkUrl(category);

		String dialogMsg = String.format(activity.getString(R.string.dictintent_dialog_notinstall),
				dialogTitle);
		showInstallDialog(activity, dialogTitle, dialogMsg, downloadUrl);
	}

	/**
	 * For example, CATEGORY_DE gives the German helper address, while CATEGORY_EN or an unknown
	 * category keeps the default.
	 */
	private static String getHelperApkUrl(String category) {
		String downloadUrl = eudicApkUrl;
		if (category.equals(CATEGORY_ES))
			downloadUrl = spanishHelperApkUrl;
		else if (category.equals(CATEGORY_FR))
			downloadUrl = frenchHelperApkUrl;
		else if (category.equals(CATEGORY_DE))
			downloadUrl = germanHelperApkUrl;
		return downloadUrl;
	}

	private static String compact_explain = "compact_explain";

	public interface Callback {
		void perform();
	}

	/**
	 * Language categories for the article app, chosen by the same fr/de/es/else-English rule as
	 * the dictionary ones.
	 */
	private static String ting_category_en = "com.altatro.ting.intent.category.LANG_EN";
	private static String ting_category_fr = "com.altatro.ting.intent.category.LANG_FR";
	private static String ting_category_es = "com.altatro.ting.intent.category.LANG_ES";
	private static String ting_category_de = "com.altatro.ting.intent.category.LANG_DE";

	private static String ting_action = "com.altatro.ting.intent.action.VIEW";
	private static String daily_tag = "daily";
	private static String dict_tag = "dict";
	private static String ting_tag = "ting";

	/**
	 * These names are used both as keys inside the JSON "ting" object and as extra names on the
	 * outgoing intent.
	 */
	private static String ting_article_id = "article_id";
	private static String ting_thumnail_url = "thumbnail_url";
	private static String ting_article_name = "article_name";
	private static String ting_channel_id = "channel_id";
	private static String ting_channel_name = "channel_name";
	private static String ting_timestamp = "timestamp";

	private static String word_word = "word";
	private static String word_vertical_pos = "vertical_pos";

	/**
	 * launch ting app
	 * 
	 * @param activity
	 */
	public static void launchTingApp(Activity activity) {
		try {

			// getLaunchIntentForPackage returns null when the package named by R.string.ting_appid
			// is not installed or has no launcher entry.
			Intent i = activity.getPackageManager().getLaunchIntentForPackage(
					activity.getString(R.string.ting_appid));
			if (i != null) {
				activity.startActivity(i);
			} else {
				showInstallDialog(activity, activity.getString(R.string.ting_appname),
						activity.getString(R.string.ting_appinfo),
						activity.getString(R.string.ting_appurl));
			}
		} catch (Exception e) {
			// Any failure, including one from startActivity, is only printed, so the caller gets
			// no signal.
			e.printStackTrace();
		}
	}

	/**
	 * show install dialog
	 * 
	 * @param activity
	 */
	public static void showInstallDialog(final Activity activity, String appname, String appinfo, final String url) {

		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		// The title is the app name followed by a resource suffix.
		alertDialog.setTitle(appname + activity.getString(R.string.dictintent_dialog_notinstall_title));
		alertDialog.setMessage(appinfo);

		alertDialog.setButton(activity.getString(R.string.dictintent_dialog_notinstall_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The address is parsed only when the user confirms, and it is opened by
						// whatever app handles ACTION_VIEW for it.
						Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						activity.startActivity(it);
					}
				});

		// Being cancelable lets back or an outside touch close the dialog without opening the
		// address.
		alertDialog.setCancelable(true);
		alertDialog.setButton2(activity.getString(R.string.dictintent_dialog_notinstall_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		alertDialog.show();
	}

	/**
	 * try to open ting article from explain json
	 * 
	 * @param explain
	 * @param resLangId
	 * @param activity
	 */
	public static boolean openTingArticleFromJson(String explain, int resLangId, Activity activity) {
		try {
			// Null or empty input returns false before any parsing.
			if (TextUtils.isEmpty(explain)) return false;
			try {
				GsonBuilder gson = new GsonBuilder();
				gson.setPrettyPrinting();
				HashMap map = gson.create().fromJson(explain, HashMap.class);
				// Only the top-level "ting" key is consulted; any other keys are ignored.
				if (map.containsKey(ting_tag)) {
					HashMap tingMap = (HashMap) map.get(ting_tag);
					return openTingArticle(String.valueOf(tingMap.get(ting_article_id)),
							String.valueOf(tingMap.get(ting_timestamp)), String.valueOf(tingMap.get(ting_channel_id)),
							resLangId, activity);
				}
			} catch (Exception e) {
				// A parse failure, a "ting" value that cannot be cast to HashMap, or an exception
				// from openTingArticle lands here and the method returns false.
				e.printStackTrace();
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * open ting article by id
	 * 
	 * @param article_id
	 * @param timestamp
	 * @param channel_id
	 * @param resLangId
	 * @param activity
	 */
	public static boolean openTingArticle(String article_id, String timestamp, String channel_id, int resLangId,
			Activity activity) {
		// With an empty or null article_id nothing is sent and no dialog appears; the method just
		// returns false.
		try {
			Intent intent = new Intent(ting_action);
			if (!TextUtils.isEmpty(article_id)) {
				intent.putExtra(ting_article_id, article_id);
				intent.putExtra(ting_timestamp, timestamp);
				intent.putExtra(ting_channel_id, channel_id);

				// For example, a resource holding "de" selects the German category, while "FR" or
				// "" falls back to English because equals is case-sensitive.
				String langid = activity.getString(resLangId);
				String category = ting_category_en;
				if (langid.equals("fr")) {
					category = ting_category_fr;
				} else if (langid.equals("de")) {
					category = ting_category_de;
				} else if (langid.equals("es")) {
					category = ting_category_es;
				}

				intent.addCategory(category);

				PackageManager packageManager = activity.getPackageManager();
				List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
				// Same resolution check as the dictionary path: start on a match, otherwise offer
				// the article app's download.
				if (activities.size() > 0) {
					activity.startActivity(intent);
					return true;
				} else {
					showInstallDialog(activity, activity.getString(R.string.ting_appname),
							activity.getString(R.string.ting_appinfo),
							activity.getString(R.string.ting_appurl));
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Adds the language category to an intent that already carries its action and extras, then
	 * starts it or shows the install dialog.
	 */
	private static boolean startTingIntent(Intent intent, int resLangId, Activity activity) {
		String langid = activity.getString(resLangId);
		String category = ting_category_en;
		if (langid.equals("fr")) {
			category = ting_category_fr;
		} else if (langid.equals("de")) {
			category = ting_category_de;
		} else if (langid.equals("es")) {
			category = ting_category_es;
		}

		intent.addCategory(category);

		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		if (activities.size() > 0) {
			activity.startActivity(intent);
			return true;
		} else {
			showInstallDialog(activity, activity.getString(R.string.ting_appname),
					activity.getString(R.string.ting_appinfo),
					activity.getString(R.string.ting_appurl));
		}
		return false;
	}

	/**
	 * Returns the article app's category for the language code held in the resource; it is the
	 * same mapping inlined in openTingArticle.
	 */
	private static String getTingCategory(int resLangId, Activity activity) {
		String langid = activity.getString(resLangId);
		String category = ting_category_en;
		if (langid.equals("fr")) {
			category = ting_category_fr;
		} else if (langid.equals("de")) {
			category = ting_category_de;
		} else if (langid.equals("es")) {
			category = ting_category_es;
		}
		return category;
	}

	/**
	 * Maps the resource's language code to a dictionary category, e.g. "es" gives CATEGORY_ES, and
	 * any other value gives CATEGORY_EN.
	 */
	private static String getDictCategory(int resLangId, Activity activity) {
		String langid = activity.getString(resLangId);
		String category = CATEGORY_EN;
		if (langid.equals("fr")) {
			category = CATEGORY_FR;
		} else if (langid.equals("de")) {
			category = CATEGORY_DE;
		} else if (langid.equals("es")) {
			category = CATEGORY_ES;
		}
		return category;
	}

}
