package com.umeng.socialize.bean;

/** Stand-in for the Umeng social SDK's UserFetchParams; callers use the type only. */
public class UserFetchParams {
}
