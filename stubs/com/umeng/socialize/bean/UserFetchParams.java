/* Stand-in for the Umeng social SDK's UserFetchParams; callers use the type only. */
package com.umeng.socialize.bean;

public class UserFetchParams {
}
