/* Stand-in for easyandroidanimations' (obfuscated) end listener: called once when an animation ends. */
package com.easyandroidanimations.library;

public interface b_2 {
	void a();
}
