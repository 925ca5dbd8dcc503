package com.easyandroidanimations.library;

/** Stand-in for easyandroidanimations' (obfuscated) end listener: called once when an animation ends. */
public interface b_2 {
	void a();
}
