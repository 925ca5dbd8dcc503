/* Stand-in for SwipeMenuListView's menu creator (library not to be had): fills each row's menu. */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
