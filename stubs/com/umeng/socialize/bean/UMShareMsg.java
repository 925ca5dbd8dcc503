package com.umeng.socialize.bean;

/** Stand-in for the Umeng social SDK's UMShareMsg; callers use the type only. */
public class UMShareMsg {
}
