/*
 * Wraps a BaseExpandableListAdapter and passes each ExpandableListAdapter call straight to it with
 * the same arguments, adding no state of its own. FloatingGroupExpandableListView takes this
 * wrapper in its setAdapter and also asks it for group views to draw its pinned header, so the
 * wrapped adapter serves both the list rows and that extra header view.
 */
package com.altatro.recite.view.cusExpandableListView;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;

/** Adapter of FloatingGroupExpandableListView: forwards every call to the wrapped adapter. */
public class FloatingGroupAdapter implements ExpandableListAdapter {

	/**
	 * Every method reads through this reference; a null adapter is stored as is and fails with a
	 * NullPointerException on the first forwarded call.
	 */
	private final BaseExpandableListAdapter adapter;

	public FloatingGroupAdapter(BaseExpandableListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers go onto the wrapped adapter, so its notifyDataSetChanged and
		// notifyDataSetInvalidated reach the list directly.
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public int getGroupCount() {
		return adapter.getGroupCount();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return adapter.getChildrenCount(groupPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return adapter.getGroup(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return adapter.getChild(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return adapter.getGroupId(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return adapter.getChildId(groupPosition, childPosition);
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// FloatingGroupExpandableListView also calls this for its pinned header, with isExpanded
		// true and the header view it drew last as convertView, so a header view from outside the
		// list's rows can come back here.
		return adapter.getGroupView(groupPosition, isExpanded, convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		return adapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return adapter.isChildSelectable(groupPosition, childPosition);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return adapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEmpty() {
		return adapter.isEmpty();
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		adapter.onGroupExpanded(groupPosition);
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		adapter.onGroupCollapsed(groupPosition);
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		// Combined IDs come from the wrapped adapter, so BaseExpandableListAdapter's packing of
		// group and child IDs is kept.
		return adapter.getCombinedChildId(groupId, childId);
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return adapter.getCombinedGroupId(groupId);
	}
}
