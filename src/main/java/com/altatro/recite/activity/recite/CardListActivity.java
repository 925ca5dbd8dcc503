/*
 * Lists the grouped cards of the book currently loaded in ReciteManager, and serves as the
 * CardSource that CardExplainActivity pages through. Cards are shown only when the intent's book
 * id matches ReciteManager's current book; otherwise the list stays empty and an error toast
 * appears. When the adapter reports a card change, the activity registers itself on
 * ReciteApplication, so the explanation screen can ask it, and through it the adapter, for the
 * next and previous cards.
 */
package com.altatro.recite.activity.recite;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import fluent.core.collect.Group;

import com.altatro.recite.R;
import com.altatro.recite.ReciteApplication;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.activity.adapter.CardListAdapter;
import com.altatro.recite.app.CollectionUtils;
import com.altatro.recite.app.SpeechPlayer;
import com.altatro.recite.support.ReciteManager;
import com.altatro.recite.support.entities.ReciteCardEntity;
import com.altatro.recite.view.ProgressStateView;
import com.altatro.recite.view.ToastHelper;
import com.altatro.recite.view.cusExpandableListView.FloatingGroupAdapter;
import com.altatro.recite.view.cusExpandableListView.FloatingGroupExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class CardListActivity extends BaseFragmentActivity implements
		ExpandableListView.OnChildClickListener, CardExplainActivity.CardSource {
	private FloatingGroupExpandableListView cardListView;
	private CardListAdapter adapter;
	private ProgressStateView progressLayout;
	private String bookId;
	/**
	 * Starts as an empty list, so a non-matching book id still reaches the emptiness check and the
	 * toast.
	 */
	private List<Group<Integer, ReciteCardEntity>> cards = new ArrayList<Group<Integer, ReciteCardEntity>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_card_list);
		initViews();
	}

	@Override
	public final void initViews() {
		setTopBarColor(R.color.com_top_bg_color);
		bookId = getIntent().getStringExtra("show_book_id");
		// A "-" id closes the screen before any view is set up.
		if ("-".equals(bookId)) {
			finish();
			return;
		}
		setTitleText(getIntent().getStringExtra("show_book_name"));
		progressLayout = (ProgressStateView) findViewById(R.id.progress_layout);
		progressLayout.initViews();

		cardListView = (FloatingGroupExpandableListView) findViewById(R.id.card_list);
		adapter = new CardListAdapter(CardListActivity.this,
				new CardListAdapter.CardChangeListener() {

					@Override
					public void onCardChanged() {
						// Registration happens on each card change, so the explanation screen
						// pages through this list.
						ReciteApplication
								.setCardExplainListener(CardListActivity.this);
					}
				});
		FloatingGroupAdapter wrapperAdapter = new FloatingGroupAdapter(adapter);
		cardListView.setAdapter(wrapperAdapter);
		cardListView.setOnChildClickListener(this);
		cardListView.setOnCreateContextMenuListener(this);
		progressLayout.showContent(true);
		// Only the manager's current book has paged cards; any other id keeps the empty list.
		if (bookId.equals(ReciteManager.getInstance().getBookId())) {
			cards = ReciteManager.getInstance().getPagedCards();
		}
		if (CollectionUtils.isNotEmpty(cards)) {
			adapter.setGroups(cards);
		} else {
			//没有卡片数据时提示
			ToastHelper.showErrorToast(getApplicationContext(), getString(R.string.cardlist_data_empty));
		}

		progressLayout.showContent(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases all speech resources, whereas the explanation screen only stops playback.
		SpeechPlayer.getInstance(this).releaseAll();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		// Returning false leaves child taps to the list's default handling.
		return false;
	}

	@Override
	public ReciteCardEntity getNextCard() {
		// Both paging calls delegate to the adapter, which tracks the current card.
		return adapter.nextCard();
	}

	@Override
	public ReciteCardEntity getPreviousCard() {
		return adapter.previousCard();
	}
}
