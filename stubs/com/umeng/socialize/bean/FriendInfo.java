package com.umeng.socialize.bean;

/** Stand-in for the Umeng social SDK's FriendInfo; callers use the type only. */
public class FriendInfo {
}
