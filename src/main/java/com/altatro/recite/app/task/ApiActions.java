/*
 * Holds action-name strings for the task classes. "feedback_recite", "cus_categories" and
 * "get_mobile_coin_list" match the literals that FeedbackTask and ServerQueryTask compare their
 * first parameter against.
 */
package com.altatro.recite.app.task;

public final class ApiActions {
    private static String actionGetBookWords = "get_book_words";
    private static String actionFeedbackRecite = "feedback_recite";
    private static String actionLogin = "login";
    private static String actionLoginThirdPart = "login_third_part";
    private static String actionRegister = "register";
    private static String actionGetUserProfile = "get_user_profile";
    private static String actionUpdateUserNickname = "update_user_nickname";
    private static String actionUpdateUserSignIn = "update_user_signIn";
    private static String actionFindPwd = "find_pwd";
    private static String actionCusCategories = "cus_categories";
    private static String actionGetMobileCoinList = "get_mobile_coin_list";
}
