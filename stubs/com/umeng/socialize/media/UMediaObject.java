/* Stand-in for the Umeng social SDK's media marker. */
package com.umeng.socialize.media;

public interface UMediaObject {
}
