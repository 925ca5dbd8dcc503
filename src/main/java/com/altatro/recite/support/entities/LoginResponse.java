/*
 * Carries the sign-in reply's user id, token, user name, nickname, email and gender; only getters
 * exist, so nothing here sets the fields.
 */
package com.altatro.recite.support.entities;

/**
 * The sign-in reply in its flat form.
 */
public class LoginResponse {
    private String userid;
    private String token;
    private String username;
    private String nickname;
    private String email;
    private String gender;

    public String getUserid() {
        return userid;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }
}
