/*
 * Exposes the current user's sign-in state and credentials to callers.
 */
package com.altatro.dict.account;

/**
 * 存放和当前用户有关的信息
 */
public interface AccountInfo {

    boolean isLoggedIn();

    String getUserId();

    String getAccessToken();

    int getLoginType();
}
