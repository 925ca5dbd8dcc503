/*
 * Feeds an expandable list of books grouped into named sections. groupNames gives the section
 * order and also the keys into booksByGroup, whose lists become the children; setData supplies
 * both. Each child row shows the book's name, description, and unit and card counts. It also shows
 * an icon for whether its word database is downloaded, and a label marking the book being learned
 * or its purchase cost.
 */
package com.altatro.recite.activity.adapter;

import com.altatro.recite.R;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.support.entities.BookEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class BookListAdapter extends BaseExpandableListAdapter {
	
	private Activity activity;
	/**
	 * Looked up by the section names held in groupNames.
	 */
	private LinkedHashMap<String, ArrayList<BookEntity>> booksByGroup = new LinkedHashMap<String, ArrayList<BookEntity>>();
	private ArrayList<String> groupNames = new ArrayList<String>();

	public BookListAdapter(Activity ac) {
		activity = ac;
	}

	public void setData(ArrayList<String> sections,
			LinkedHashMap<String, ArrayList<BookEntity>> books) {
		// Keeps the caller's collections themselves, so later changes to them show on the next
		// redraw.
		this.booksByGroup = books;
		this.groupNames = sections;
		try {
			this.notifyDataSetChanged();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		try {
			String keyStr = groupNames.get(groupPosition);
			// Any failure, such as an out-of-range position or a section with no list, is printed
			// and answered with null.
			return booksByGroup.get(keyStr).get(childPosition);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		BookEntity row = (BookEntity) getChild(groupPosition, childPosition);
		// Built from the book id's hash, and two ids can share a hash; hasStableIds returns false.
		return row.id.hashCode();
	}

	@Override
	public View getChildView(final int groupPosition,
			final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View newV = convertView;
		if (newV == null) {
			LayoutInflater inflator = activity.getLayoutInflater();
			newV = inflator.inflate(R.layout.booklist_expand_book_item, null);
		}
		try {

			BookEntity row = (BookEntity) getChild(groupPosition, childPosition);
			TextView bookName = (TextView) newV
					.findViewById(R.id.book_name_text);
			bookName.setText(row.name);
			TextView setLearning = (TextView) newV
                    .findViewById(R.id.book_learn_text);
			boolean hasDownload = ReciteCache.hasWordsDb(row.id);
			// The label takes the first case that holds. The book last learned shows the learning
			// text on a round background. Otherwise, an undownloaded book that needs purchase
			// shows its gold when gold is above 0, or else its price plus the unit string, so gold
			// 0 and price 6 gives "6" followed by the unit. Otherwise the label is hidden but
			// keeps its space.
			if (PreferenceStore.getInstance()
					.getLastLearnBookId().equals(row.id)) {
				setLearning.setVisibility(View.VISIBLE);
				setLearning.setText(R.string.booklist_learning);
				setLearning.setBackgroundResource(R.drawable.round_shape);
			} else if (!hasDownload && row.needPurchase()) {
				setLearning.setVisibility(View.VISIBLE);
				// Clears the round background that a recycled row may still carry from a learning
				// label.
				setLearning.setBackground(null);
				if (row.gold > 0) {
					setLearning.setText(String.valueOf(row.gold));
				} else {
					setLearning.setText(String.valueOf(row.price) + activity.getString(R.string.price_unit));
				}
			} else {
				setLearning.setVisibility(View.INVISIBLE);
			}
			ImageView book_gold = (ImageView) newV.findViewById(R.id.book_gold_image);
			Drawable drawable;
			// Downloaded books get icon b and no gold image. Others get icon d, and the gold image
			// shows only when purchase is needed.
			if (hasDownload) {
				drawable = activity.getResources().getDrawable(R.drawable.book_list_icon_b);
				book_gold.setVisibility(View.INVISIBLE);
		
			} else {
				drawable = activity.getResources().getDrawable(R.drawable.book_list_icon_d);
				if (row.needPurchase()) {
					book_gold.setVisibility(View.VISIBLE);

				}
				else {
					book_gold.setVisibility(View.INVISIBLE);
				}	
			}
			bookName.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,
                    null);
			TextView bookDesc = (TextView) newV
					.findViewById(R.id.book_desc_text);
			// An empty or null description removes the view entirely, so no blank line is left.
			if (TextUtils.isEmpty(row.desc)) {
				bookDesc.setVisibility(View.GONE);
			} else {
				bookDesc.setVisibility(View.VISIBLE);
				bookDesc.setText(row.desc);
			}
			TextView tx_units_left = (TextView) newV
                    .findViewById(R.id.book_left_unit_tx);
			TextView tx_units_cards = (TextView) newV
                    .findViewById(R.id.book_right_cards_tx);
			tx_units_left.setText(row.getStringTotalUnits());
			tx_units_cards.setText(row.getStringTotalCards());
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newV;

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		String keyStr = groupNames.get(groupPosition);
		return booksByGroup.get(keyStr).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupNames.get(groupPosition);

	}

	@Override
	public int getGroupCount() {
		return groupNames.size();

	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View newV = convertView;
		if (newV == null) {
			LayoutInflater inflator = activity.getLayoutInflater();
			newV = inflator.inflate(
					R.layout.booklist_expandablelist_group_indicator_row, null);
		}
		((CheckedTextView) newV).setPadding(20, 20, 20, 20);
		((CheckedTextView) newV).setText(getGroup(groupPosition).toString());
		((CheckedTextView) newV).setChecked(isExpanded);
		return newV;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

}
