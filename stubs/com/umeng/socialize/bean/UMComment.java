package com.umeng.socialize.bean;

/** Stand-in for the Umeng social SDK's UMComment; callers use the type only. */
public class UMComment {
}
