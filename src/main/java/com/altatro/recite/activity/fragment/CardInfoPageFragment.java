/*
 * Shows one example sentence of a recite card as a page and keeps its text inside the page. bind
 * supplies the card, the sentence index and a tap callback, and has to come before onCreateView.
 * onCreateView takes the entry at that index from entity.liju, picks a layout with a source row
 * when the entry has a mediaid, fills in sentence and translation and reports taps with the index.
 * onViewCreated then waits for a layout pass with real height and shrinks the fonts until
 * everything fits. Exceptions in both steps are printed, not rethrown.
 */
package com.altatro.recite.activity.fragment;

import com.altatro.recite.R;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.altatro.dict.DictIntentHelper;
import com.altatro.recite.app.ApiClient;
import com.altatro.recite.app.CollectionUtils;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.SyncListener;
import com.altatro.recite.app.UiUtils;
import com.altatro.recite.support.entities.CardSentenceItem;
import com.altatro.recite.support.entities.ReciteCardEntity;

public class CardInfoPageFragment extends BaseFragment {

    /**
     * Receives the index given to bind when the page, sentence or translation is tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private ReciteCardEntity entity;
    private int position;
    private OnItemClickListener listener;
    private TextView contentText;
    private TextView transText;
    private TextView titleText;
    private View srcLayout;
    /**
     * Entry at position in entity.liju, set in onCreateView; stays null when CollectionUtils
     * reports the list empty, which leads to the empty message.
     */
    CardSentenceItem item;


    /**
     * Only stores references; onCreateView and the tap handler read them, so this has to run
     * before the view is created.
     */
    public final void bind(int position, ReciteCardEntity entity,
            OnItemClickListener listener) {
        this.position = position;
        this.entity = entity;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = null;
        try {
            if (CollectionUtils.isNotEmpty(entity.liju)) {
                item = entity.liju.get(position);
            }

            // An entry with a mediaid gets the layout holding the thumbnail and title; every other
            // case, including no entry, uses the _c layout.
            if (item != null && !TextUtils.isEmpty(item.mediaid)) {
                view = inflater.inflate(R.layout.fragment_card_page_item, null);
            } else {
                view = inflater.inflate(R.layout.fragment_card_page_item_c, null);
            }

            contentText = (TextView) view.findViewById(R.id.content_text);
            transText = (TextView) view.findViewById(R.id.content_trans_text);
            srcLayout = view.findViewById(R.id.src_layout);

            if (item != null) {
                if (!TextUtils.isEmpty(item.mediaid)) {
                    ImageView thumbNail = (ImageView) view.findViewById(R.id.article_thumbnail);
                    // The thumbnail path is turned into a server URL, with the launcher icon shown
                    // while loading and on failure.
                    Picasso.with(getActivity())
                            .load(ApiClient.serverUrl(item.thumbnail))
                            .placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher)
                            .into(thumbNail);

                    titleText = (TextView) view.findViewById(R.id.article_title);
                    titleText.setText(item.channelname);
                    srcLayout.setVisibility(View.VISIBLE);
                    srcLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A tap on the source row first asks for confirmation; the article is
                            // opened from the listener's onStart with the entry's media id,
                            // timespan and channel id, and a failure there is only printed.
                            UiUtils.showConfirmDialog(getSherlockActivity(),
                                    getSherlockActivity().getString(R.string.dialog_ting_title),
                                    String.format(getSherlockActivity().getString(R.string.dialog_ting_msg),
                                            getSherlockActivity().getString(R.string.ting_appname)),
                                    new SyncListener() {

                                        @Override
                                        public void onStart() {
                                            try {
                                                DictIntentHelper.openTingArticle(item.mediaid, item.timespan,
                                                        item.channelid, R.string.LANGUAGE, getSherlockActivity());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFinish() {
                                        }
                                    });
                        }
                    });
                } else {
                    srcLayout.setVisibility(View.GONE);
                }

                // A long press reveals the translation; returning false leaves the press
                // unconsumed, so the tap handler set below can still fire.
                contentText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View arg0) {
                        transText.setVisibility(View.VISIBLE);
                        return false;
                    }
                });

                // The sentence is parsed as HTML so its tags are rendered; the translation is set
                // as plain text.
                contentText.setText(Html.fromHtml(item.sentence));
                transText.setText(item.trans);

                // The translation starts visible only for a new card when the preference check
                // returns false; every other case hides it until a long press.
                if (entity.isNew() && !PreferenceStore.getInstance().isReciteShowSentenceTranslate()) {
                    transText.setVisibility(View.VISIBLE);
                } else {
                    transText.setVisibility(View.GONE);
                }

                // One handler on the root and both texts, so a tap anywhere on the page reports
                // the same position.
                View.OnClickListener itemClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (listener != null) {
                            listener.onItemClick(position);
                        }
                    }
                };

                view.setOnClickListener(itemClickListener);
                contentText.setOnClickListener(itemClickListener);
                transText.setOnClickListener(itemClickListener);

            } else {
                // Without an entry only the empty message is shown and no tap handlers are set.
                contentText.setText(getActivity().getString(R.string.recite_liju_empty));
            }
        } catch (Exception e) {
            // Failures above, such as a null entity or a position past the end of liju, are
            // printed and the view built so far is returned, null if inflation had not happened.
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    try {
                        // 只有所占空间大于0才是真正生成了
                        int containerHeight = view.getMeasuredHeight();
                        if (containerHeight > 0) {
                            int transHeight = transText.getMeasuredHeight();
                            int contentHeight = contentText.getMeasuredHeight();
                            // Height of the source row plus a 10dp gap; it stays 0 when the layout
                            // has no src_layout.
                            int bottomHeight = 0;
                            if (srcLayout != null) {
                                bottomHeight = srcLayout.getMeasuredHeight() + UiUtils.dipToPx(getSherlockActivity(), 10.0);
                            }
                            // Shrink the texts by 1sp per step until they fit or reach 11sp
                            while (contentHeight + transHeight + bottomHeight + 5 >= containerHeight) {
                                // The fit test keeps 5px of slack: with container 400, content
                                // 300, trans 80 and bottom 0 the sum is 385 and nothing shrinks,
                                // while trans 100 gives 405 and starts a step.
                                float scaledDensity = getSherlockActivity().getResources().getDisplayMetrics().scaledDensity;

                                // getTextSize is in pixels, so dividing by scaledDensity gives sp:
                                // 48px at scaledDensity 3 is 16sp and becomes 15sp. The check
                                // comes before the decrement, so 11sp still drops to 10sp and the
                                // next pass stops there.
                                float transTextSize = transText.getTextSize() / scaledDensity;
                                if (transTextSize < 11) {
                                    break;
                                }
                                transText.setTextSize(TypedValue.COMPLEX_UNIT_SP, transTextSize - 1);
                                transHeight = transText.getMeasuredHeight();

                                float contentTextSize = contentText.getTextSize() / scaledDensity;
                                if (contentTextSize < 11) {
                                    break;
                                }
                                contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentTextSize - 1);
                                contentHeight = contentText.getMeasuredHeight();

                                // 只有当存在TingTing来源时候 才会执行
                                if (titleText != null) {
                                    // The title shrinks along with the texts, and the source row's
                                    // height is read again afterwards for the next fit test.
                                    float titleTextSize = titleText.getTextSize() / scaledDensity;
                                    if (titleTextSize < 11) {
                                        break;
                                    }
                                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize - 1);
                                    bottomHeight = srcLayout.getMeasuredHeight() + UiUtils.dipToPx(getSherlockActivity(), 10.0);
                                }
                            }

                            // Removing the listener after the first pass with height makes the
                            // fitting run once, even though the size changes cause new layout
                            // passes; below API 16 only the older removeGlobalOnLayoutListener
                            // exists.
                            if (Build.VERSION.SDK_INT < 16)
                                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            else
                                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    } catch (Exception e) {
                        // A failure skips the removal above, so the listener stays registered and
                        // tries again on the next layout pass.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
