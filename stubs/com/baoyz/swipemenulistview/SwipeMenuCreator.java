package com.baoyz.swipemenulistview;

/** Stand-in for SwipeMenuListView's menu creator (library not to be had): fills each row's menu. */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
