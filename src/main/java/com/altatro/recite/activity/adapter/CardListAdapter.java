/*
 * Feeds an expandable list of recite cards grouped under Integer keys, with each header showing
 * the key plus one. It also keeps a cursor made of groupIndex and childIndex. The cursor is set
 * when a row opens a card's detail screen. nextCard and previousCard move it across group
 * boundaries, so the caller can step through cards in list order. Recite info is attached lazily,
 * the first time a child without it is requested.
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
import android.widget.TextView;

import fluent.core.collect.Group;

import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.SpeechPlayer;
import com.altatro.recite.app.UiUtils;
import com.altatro.recite.support.ReciteManager;
import com.altatro.recite.support.entities.ReciteCardEntity;

import java.util.ArrayList;
import java.util.List;

public final class CardListAdapter extends BaseExpandableListAdapter {
	private Activity activity;
	private List<Group<Integer, ReciteCardEntity>> groups = new ArrayList<Group<Integer, ReciteCardEntity>>();
	/**
	 * Called after a row opens the detail screen, once the cursor already points at that card.
	 */
	private CardChangeListener cardChangeListener = null;
	/**
	 * Both start at 0 and change only through the detail click and through nextCard and
	 * previousCard.
	 */
	private int groupIndex;
	private int childIndex;
	public CardListAdapter(Activity activity, CardChangeListener listener) {
		super();
		this.activity = activity;
		this.cardChangeListener = listener;
	}
	public void setGroups(List<Group<Integer, ReciteCardEntity>> groups) {
		// Swaps the list reference only; this method does not call notifyDataSetChanged.
		this.groups = groups;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		try {
			List<ReciteCardEntity> l = groups.get(groupPosition).toList();
			// When the requested card has no reciteInfo, the whole group's list goes to
			// attachReciteInfo together with the group key. Any exception yields null.
			if (l.get(childPosition).reciteInfo == null) {
				ReciteManager.getInstance().attachReciteInfo(l, groups.get(groupPosition).getKey());
			}
			return l.get(childPosition);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		try {
			List<ReciteCardEntity> l = groups.get(groupPosition).toList();
			return l.get(childPosition).card_uuid.hashCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 0 comes back when the position or the card id cannot be read.
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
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
		try {
			((CheckedTextView) newV).setPadding(20, 20, 20, 20);
			// Keys are zero-based in display terms: key 0 is shown as 1 through card_unit_format.
			Group<Integer, ReciteCardEntity> it = (Group<Integer, ReciteCardEntity>) getGroup(groupPosition);
			((CheckedTextView) newV).setText(String.format(
					activity.getString(R.string.card_unit_format),
					it.getKey() + 1));
			((CheckedTextView) newV).setChecked(isExpanded);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newV;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.card_list_item, null);
		}
		final ReciteCardEntity item = (ReciteCardEntity) getChild(groupPosition,
				childPosition);
		final TextView tvCard = (TextView) convertView
                .findViewById(R.id.card_name);
		final TextView tv_state = (TextView) convertView
                .findViewById(R.id.card_state);
		final View stateLayout = convertView
                .findViewById(R.id.card_state_layout);
		tvCard.setText(item.word);
		final TextView tvExp = (TextView) convertView
                .findViewById(R.id.card_exp);
		tvExp.setText(item.tiny);
		// Reset to hidden first because a recycled row may still show it; the preference check
		// below can reopen it.
		tvExp.setVisibility(View.GONE);

		// set learn state
		if (!TextUtils.isEmpty(item.getCardStatusText())) {
			stateLayout.setVisibility(View.VISIBLE);
			tv_state.setText(item.getCardStatusText());
			Drawable background = item.getCardStatusBackground();
			if (null != background) {
				stateLayout.setBackgroundDrawable(background);
			}
		} else {
			stateLayout.setVisibility(View.GONE);
		}

		if (PreferenceStore.getInstance()
				.isReciteListShowExp()) {
			tvExp.setVisibility(View.VISIBLE);
		}

		// Tapping the row, the word or the explanation toggles this row's explanation and speaks
		// the word.
		final View.OnClickListener headerClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tvExp.getVisibility() == View.GONE) {
					tvExp.setVisibility(View.VISIBLE);
				} else {
					tvExp.setVisibility(View.GONE);
				}
				SpeechPlayer.getInstance(activity).speak(item.word,
						true);
			}
		};

		// The state badge and the card_ass view open the detail screen, then record this row as
		// the cursor and notify the listener. The card is fetched again by position at click time.
		final View.OnClickListener actionClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					ReciteCardEntity it = (ReciteCardEntity) getChild(
							groupPosition, childPosition);
					UiUtils.startCardExplain(activity, it, null, -1);
					CardListAdapter.this.groupIndex = groupPosition;
					CardListAdapter.this.childIndex = childPosition;
					if (CardListAdapter.this.cardChangeListener != null) {
						CardListAdapter.this.cardChangeListener.onCardChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		convertView.setOnClickListener(headerClick);

		tvExp.setOnClickListener(headerClick);
		tvCard.setOnClickListener(headerClick);

		stateLayout.setOnClickListener(actionClick);

		convertView.findViewById(R.id.card_ass).setOnClickListener(
				actionClick);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public interface CardChangeListener {
		public void onCardChanged();
	}

	public ReciteCardEntity nextCard() {
		try {
			boolean ifHasNext = false;
			// At a group's last child, scans forward for the next group with children and moves to
			// its first child; otherwise steps one child. With group sizes 3, 0 and 2 and the
			// cursor at (0, 2), the next card is (2, 0). At the last card of the last non-empty
			// group, the cursor stays put and null is returned.
			if (this.childIndex == this.getChildrenCount(this.groupIndex) - 1) {
				int tempGroupIndex = this.groupIndex;
				while (tempGroupIndex < this.getGroupCount() - 1) {
					tempGroupIndex++;
					if (this.getChildrenCount(tempGroupIndex) > 0) {
						this.groupIndex = tempGroupIndex;
						this.childIndex = 0;
						ifHasNext = true;
						break;
					}
				}
			} else {
				ifHasNext = true;
				childIndex = childIndex + 1;
			}
			if (ifHasNext) {
				ReciteCardEntity item = (ReciteCardEntity) this.getChild(
						groupIndex, childIndex);
				if (item != null) {
					return item;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null also comes back when getChild yields null or anything throws.
		return null;

	}

	public ReciteCardEntity previousCard() {
		try {
			boolean ifHasPrevious = false;
			// From the first child, skips back over empty groups to the last child of the
			// non-empty group before it. Returns null when no card comes before.
			if (this.childIndex == 0) {
				// With group sizes 2, 0 and 3 and the cursor at (2, 0), the loop passes the empty
				// group 1 and lands on (0, 1).
				int tempGroupIndex = this.groupIndex;
				while (tempGroupIndex > 0) {
					tempGroupIndex--;
					if (this.getChildrenCount(tempGroupIndex) > 0) {
						ifHasPrevious = true;
						this.groupIndex = tempGroupIndex;
						this.childIndex = this
								.getChildrenCount(this.groupIndex) - 1;
						break;
					}
				}
			} else {
				ifHasPrevious = true;
				childIndex = childIndex - 1;
			}
			if (ifHasPrevious) {
				ReciteCardEntity item = (ReciteCardEntity) this.getChild(
						groupIndex, childIndex);
				if (item != null) {
					return item;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
}
