package com.altatro.recite.view.observablescrollview;

/** Direction of a finished drag: UP when the scroll position grew, DOWN when it shrank. */
public enum ScrollState {
	STOP, UP, DOWN
}
