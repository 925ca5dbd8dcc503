/* Stand-in for the Umeng social SDK's UMComment; callers use the type only. */
package com.umeng.socialize.bean;

public class UMComment {
}
