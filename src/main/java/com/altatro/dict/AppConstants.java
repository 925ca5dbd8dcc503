/*
 * Holds key names, numeric codes and text templates as static fields. They cover account, sync,
 * profile and lookup options, search source names and levels, two action names, HTML for a blank
 * page and an offline-error page, package names, and format templates for Wikipedia and download
 * addresses. Every field except the two menu-state keys is private, and none is final, so only
 * this class can read or reassign the private ones. The static initializer runs once, when the
 * class is first initialized, and gives the two public keys their values.
 */
package com.altatro.dict;

public final class AppConstants {
	
	/**
	 * The account, sync and profile keys share the tool_auth_ prefix; the two license keys use
	 * lic_ instead.
	 */
	private static String TOOL_AUTH_USER_NAME_KEY = "tool_auth_UserName";  
	private static String AUTO_SYNC_KEY = "tool_auth_AutoSync";
	private static String ACCESS_TOKEN_KEY = "tool_auth_AccessToken";  
	private static String USER_ID_KEY = "tool_auth_UserId";
	private static String LIC_USER_ID_KEY = "lic_UserId";
	private static String LIC_USER_NAME_KEY = "lic_UserName";
	private static String PROFILE_NICKNAME_KEY = "tool_auth_profile_nickname";  
	private static String PROFILE_EMAIL_KEY = "tool_auth_profile_email";
	private static String PROFILE_GENDER_KEY = "tool_auth_profile_gender";
	private static String PASSWORD_KEY = "tool_auth_Password";
	
	private static String LP_ENABLE_KEY = "tool_lp_enable";
	private static String LP_LANG_ROMAN_KEY = "tool_lp_lang_roman";
	private static String LP_LANG_CJK_KEY = "tool_lp_lang_cjk";
	private static String LP_LANG_SENTENCE_KEY = "tool_lp_lang_sentence";
	private static String LAST_TB_EMAIL_KEY = "lastTbEmail";
	private static String LAST_TB_SUGGESTION_KEY = "lastTbSuggestion";

	/**
	 * Fields with no initializer keep Java defaults, so these spare strings are null.
	 */
	private static String SPARE_KEY_1;
	private static String SPARE_KEY_2;
	private static String SPARE_KEY_3;
	private static String SPARE_KEY_4;
	private static String SPARE_KEY_5;
	private static String SPARE_KEY_6;
	private static String SPARE_KEY_7;
	private static String SPARE_KEY_8;
	private static String SPARE_KEY_9;
	private static String SPARE_KEY_10;
	private static String SPARE_KEY_11;
	private static String SPARE_KEY_12;
	private static String SPARE_KEY_13;

	/**
	 * search Adapter
	 */
	private static String LOCAL_SEARCH_SOURCE = "search_local";
	private static String WIKI_SEARCH_SOURCE = "search_wiki";
	/**
	 * SEARCH_MODE_LEVEL_0 has no initializer, so it is 0 and the four levels run 0, 1, 2, 3.
	 */
	private static int SEARCH_MODE_LEVEL_0;
	private static int SEARCH_MODE_LEVEL_1 = 1;
	private static int SEARCH_MODE_LEVEL_2 = 2;
	private static int SEARCH_MODE_LEVEL_3 = 3;

	/**
	 * Uninitialized spares default to null, false or 0. In declaration order the spare ints are 0,
	 * 1, 0, 2, 3, 0, 1.
	 */
	private static String SPARE_TEXT_1;
	private static boolean SPARE_FLAG;
	private static String SPARE_TEXT_2;
	private static String SPARE_TEXT_3;
	private static String SPARE_TEXT_4;
	private static int SPARE_VALUE_1;
	private static int SPARE_VALUE_2 = 1;
	private static int SPARE_VALUE_3;
	private static int SPARE_VALUE_4 = 2;
	private static int SPARE_VALUE_5 = 3;
	private static int SPARE_VALUE_6;
	private static int SPARE_VALUE_7 = 1;
	
	private static String THEME_CHANGE_ACTION = "com.altatro.theme_change";
	private static String APP_EXIT_ACTION = "com.altatro.app_exit";
	private static String AUTO_SPEECH_KEY = "tool_general_autospeech";
	private static String ASSISTIVE_TOUCH_KEY = "tool_general_show_assistiveTouchView";
	private static String SHOW_INSTALL_VIEW_KEY="key_show_install_view";

	
	
	/**
	 * 空白页面HTML
	 */
	private static String BLANK_PAGE_HTML = "<html><head><meta charset=\"utf-8\"><title></title><meta name=\"viewport\" content=\"width=device-width,minimum-scale=1,initial-scale=1,user-scalable=no\"></head><body><h4 style=\"font-weight:normal;text-align:center;margin-top:120px\">@</h4></body></html>";
	/**
	 * The page's text says the word content could not be fetched, possibly because of a network or
	 * server problem, and offers the offline dictionary. Its link changes window.location to a
	 * custom cmd scheme instead of a web address.
	 */
	private static String ERROR_PAGE_HTML = "<!doctype html><html><head>\t<title>error</title>\t<meta charset=\"utf-8\">\t<meta name=\"viewport\" content=\"width=device-width, minimum-scale=1.0, initial-scale=1.0, user-scalable=no\">\t<style type=\"text/css\">\tbody{text-align: center; padding:170px 20px 0 20px; }\tp{color:#484848; }\ta{font-size:15px; color:#3c78e7; }\t</style></head><body>\t<p>获取单词内容失败，可能是网络或服务器异常，请稍后再试。</p><p>您也可以下载离线词库。</p>\t<a onclick='window.location=\"cmd://install_dict\"'>点击下载离线词库</a></body></html>";

	
	private static String DICT_PACKAGE = "com.altatro.eudic";
	private static String FRHELPER_PACKAGE = "com.altatro.frhelper";
	private static String DEHELPER_PACKAGE = "com.altatro.dehelper";
	private static String ESHELPER_PACKAGE = "com.altatro.eshelper";

	private static String SPARE_NAME_1;
	private static String SPARE_NAME_2;
	private static String SPARE_NAME_3;
	private static String SPARE_NAME_4;
	private static String SPARE_NAME_5;
	private static String SPARE_NAME_6;
	private static String SPARE_NAME_7;
	private static String SPARE_NAME_8;

	/**
	 * SEARCH_TYPE_0 defaults to 0, giving search types 0 through 4.
	 */
	private static int SEARCH_TYPE_0;
	private static int SEARCH_TYPE_1 = 1;
	private static int SEARCH_TYPE_2 = 2;
	private static int SEARCH_TYPE_3 = 3;
	private static int SEARCH_TYPE_4 = 4;

	/**
	 * The positional slot %1$s fills in the Wikipedia language subdomain and %2$s the search term.
	 * The base template has only the subdomain slot.
	 */
	private static String WIKI_MOBILE_SEARCH_URL = "http://%1$s.m.wikipedia.org/wiki?search=%2$s";//mobile Version
	private static String WIKI_OPENSEARCH_URL = "http://%1$s.wikipedia.org/w/api.php?action=opensearch&search=%2$s&format=json";//OpenSearch Version
	private static String WIKI_MOBILE_BASE_URL = "http://%1$s.m.wikipedia.org";//mobile base Version
	/**
	 * %1$s takes an app key and %2$s a user id.
	 */
	private static String PAYMENT_URL = "http://www.payment-site.example/payment/mobile_dict?appkey=%1$s&userid=%2$s";//payment
	private static String DOWNLOAD_BASE_URL = "http://www.download-site.example/download/";
	
	/**
	 * These are public but not final, so any code can overwrite them. They are assigned in the
	 * static initializer, which completes before any outside access.
	 */
	public static String MENU_STATE_SEARCH_KEY;
	public static String MENU_STATE_CUSTOM_KEY;

	static {
		// input method download URLs are built here but not kept
		new StringBuilder().append(DOWNLOAD_BASE_URL).append("input_fr.apk");
		new StringBuilder().append(DOWNLOAD_BASE_URL).append("input_de.apk");
		new StringBuilder().append(DOWNLOAD_BASE_URL).append("input_es.apk");
		MENU_STATE_SEARCH_KEY = "dict_button_menu_state_search";
		MENU_STATE_CUSTOM_KEY = "dict_button_menu_state_cus";
	}
}
