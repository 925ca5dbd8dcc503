/*
 * Flattens the callback's first three groups into one list, where each group gives a header row
 * followed by its children. resolvePosition maps a flat index back to a group and child, with
 * child -1 marking a header. Both getView and the click listener depend on it.
 */
package com.altatro.recite.activity.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * 分组显示单词的列表适配器
 * 
 *
 */
public final class GroupedCardAdapter extends BaseAdapter{

	public final class Position{
		public int group;
		public int child;
	}
	
	public interface CardAdapterCallback{
		/**
		 * 获得单词列表中某个单词View
		 */
		public View getChildView(Position p);
		/**
		 * 获得单词列表中分组标题View
		 */
		public View getGroupView(int group);

		public int getChildCount(int group);
		/**
		 * 当点击单词的时候处理
		 */
		void onChildClicked(Position pos);
		int getGroupCount();
	}
	
	public CardAdapterCallback callback;	
	
	
	
	@Override
	public int getCount() {
		int count = 0;
		for(int i=0;i<3;i++){
			count += callback.getChildCount(i);
		}
		// Adds one header row per group, so child counts of 2, 0 and 1 give 3 + 3 = 6 rows.
		count += 3;
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	// 解析出组位置和子位置
	// ret.child == -1 -> 头
	public Position resolvePosition(int index) {
		int id = index;
		Position ret = new Position();

		// Subtracts each group's header plus its children until the index falls inside one group.
		// With counts 2, 0 and 1, index 3 is the header of group 1 and index 5 is child 0 of group
		// 2. An index past the end keeps the default of group 0, child 0.
		for (int i = 0; i < 3; i++) {
			int childCount = callback.getChildCount(i);
			if ((id - childCount - 1) < 0) {
				ret.group = i;
				ret.child = id - 1;
				break;
			}

			id -= (childCount + 1);
		}

		return ret;
	}

	
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Position pos = resolvePosition(position);
		
		// convertView is not reused; the callback builds every row view.
		return (pos.child == -1)?callback.getGroupView(pos.group):callback.getChildView(pos);
	}

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Position pos = resolvePosition(position);
			// Header taps are ignored.
			if (pos.child >= 0) {
				callback.onChildClicked(pos);
			}
		}
	};




}
