/* Stand-in for the Umeng social SDK's UMShareMsg; callers use the type only. */
package com.umeng.socialize.bean;

public class UMShareMsg {
}
