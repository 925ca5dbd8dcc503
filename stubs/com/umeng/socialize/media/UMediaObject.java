package com.umeng.socialize.media;

/** Stand-in for the Umeng social SDK's media marker. */
public interface UMediaObject {
}
