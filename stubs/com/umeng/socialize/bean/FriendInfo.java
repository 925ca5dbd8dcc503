/* Stand-in for the Umeng social SDK's FriendInfo; callers use the type only. */
package com.umeng.socialize.bean;

public class FriendInfo {
}
