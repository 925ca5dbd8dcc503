/*
 * Runs a timed multiple-choice recitation session over the book last opened by the user. onCreate
 * loads that book on a background task and splits the screen height between the info area, the
 * answer area, the timer bar and a bottom toolbar placed below the first screen. It then calls
 * initViews and showNextCard. showNextCard fetches the next page on a worker thread and sends
 * MSG_RELOAD_CARD and MSG_UPDATE_CARD through MessageHandler; these fill the word, phonetic,
 * example pager and answer grid (text tiles, or two-column image tiles held back until
 * CardEventBus reports through engineObserver). A tap or a timer expiry reaches processAnswer,
 * which grades, marks tiles and either opens the explanation screen (answered in onActivityResult)
 * or loads the next card. finish releases players, receivers and observers and returns counts,
 * gold and elapsed time with result code 123.
 */
package com.altatro.recite.activity.recite;

import com.altatro.recite.R;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.altatro.dict.util.DeviceUtils;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.ReciteApplication;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.CollectionUtils;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.SpeechPlayer;
import com.altatro.recite.app.SyncListener;
import com.altatro.recite.app.UiUtils;
import com.altatro.recite.app.task.event.CardEventBus;
import com.altatro.recite.app.task.event.CardObserver;
import com.altatro.recite.app.task.FeedbackTask;
import com.altatro.recite.app.task.TaskListener;
import com.altatro.recite.app.async.task.BackgroundTask;
import com.altatro.recite.app.async.task.TaskCallback;
import com.altatro.recite.app.async.task.PreExecuteTaskCallback;
import com.altatro.recite.app.async.task.TaskRunner;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.activity.fragment.CardInfoPageFragment;
import com.altatro.recite.activity.fragment.ReciteFeedbackDialogFragment;
import com.altatro.recite.activity.fragment.ReciteFinishDialogFragment;
import com.altatro.recite.support.GoldManager;
import com.altatro.recite.support.ReciteManager;
import com.altatro.recite.support.ReciteCallback;
import com.altatro.recite.support.book.SyncManager;
import com.altatro.recite.support.entities.CardSentenceItem;
import com.altatro.recite.support.entities.RecitePageEntity;
import com.altatro.recite.view.CountIndicatorView;
import com.altatro.recite.view.ExpandableHeightGridView;
import com.altatro.recite.view.ToastHelper;
import com.altatro.recite.view.guide.GuideDialog;
import com.altatro.recite.view.observablescrollview.ObservableScrollView;
import com.altatro.recite.view.observablescrollview.OnScrollListener;
import com.altatro.recite.view.observablescrollview.ScrollState;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own click, grid item, example page item, engine callback and scroll
 * listener, so all of those callbacks share the fields below. Several fields (page, loading,
 * delayMillis, imageStartTime, the remaining counts) are written on worker threads and read on the
 * UI thread.
 */
@TargetApi(11)
public class ReciteActivity extends BaseFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CardInfoPageFragment.OnItemClickListener, ReciteCallback, OnScrollListener {

    /**
     * hintMode is set to 1 or 2 in dispatchMessage; resetAnswerState compares it with
     * HINT_ACTION_STARTED (1) to decide which "hint seen" preference to store.
     */
    private static int HINT_ACTION_STARTED = 1;
    private static int HINT_ACTION_DISMISSED = 2;
    private static int HINT_ACTION_COMPLETED = 3;
    public static final String TAG = ReciteActivity.class.getSimpleName();
    /**
     * Fixed to ANSWER_CURRENT_ONLY_SHOW_WRONG, so processAnswer marks only the tapped tile, and
     * after a wrong answer onActivityResult clears the marks and lets the same card be answered
     * again.
     */
    private final static AnswerMode answerMode = AnswerMode.ANSWER_CURRENT_ONLY_SHOW_WRONG;
    /**
     * Message codes handled by dispatchMessage: reload fills the question texts and example pager,
     * update rebuilds the answer grid, show-loading shows the loading layout only while an answer
     * is being processed.
     */
    private static final int MSG_RELOAD_CARD = 1;
    private static final int MSG_UPDATE_CARD = 2;
    private static final int MSG_SHOW_LOADING = 3;
    /**
     * Set after a wrong answer to a review card and cleared by showNextCard; a later right answer
     * to that same card then adds to wrongCount instead of rightCount and does not lower
     * reviewRemaining.
     */
    private boolean answered;
    /**
     * Last offset reported by onScrollChanged; onScrollStateChanged reads it to decide whether to
     * snap the bottom bar open or closed.
     */
    private int scrollY;
    private MediaPlayer mediaPlayer;
    /**
     * Created on the UI thread in onCreate, so messages sent from the worker thread in
     * showNextCard are handled on the main looper.
     */
    MessageHandler handler;
    /**
     * Countdown length handed to ReciteApplication.startCountdown and also the timer bar's max, so
     * a full bar means no time used.
     */
    private int timerDuration;
    /**
     * Answer tile size, derived in initViews from screen width and then shrunk if two rows would
     * not fit in gridHeight.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Height of the answer area, set by the layout pass in onCreate before initViews reads it.
     */
    int gridHeight;
    /**
     * Time of the last accepted grid tap; taps within 1000 ms of it are dropped.
     */
    private long lastClickTime;
    /**
     * Guide overlay shown on a card; hintShowing stays true while it is up, which keeps
     * engineObserver from enabling the grid and keeps dispatchMessage from starting the timer.
     */
    GuideDialog hintView;
    boolean hintShowing;
    /**
     * Time the current image page began loading, or -1 for a text page; engineObserver subtracts
     * it from now to work out how much of delayMillis is left.
     */
    long imageStartTime;
    boolean isNewCard;
    /**
     * Incremented on every showNextCard call, including the call for a card still on screen, which
     * finish accounts for by subtracting one.
     */
    int totalRecite;
    private int rightCount;
    private int wrongCount;
    /**
     * Session start from ReciteManager.now(), used by finish to compute elapsed time.
     */
    private long startTime;
    /**
     * Due reviews and queued new cards; refreshed by onQueueChanged and the book loader,
     * decremented by processAnswer and skipCard, and used in the window title.
     */
    int reviewRemaining;
    int newRemaining;
    View bottomLayout;
    ObservableScrollView scrollView;
    View loadingLayout;
    ExpandableHeightGridView answerGrid;
    TextView questionView;
    TextView statusView;
    TextView phoneticView;
    private ImageView speechButton;
    ViewPager pager;
    CardPagerAdapter pagerAdapter;
    CountIndicatorView indicatorView;
    ProgressBar timerBar;
    /**
     * True from the start of showNextCard until the worker has a page; the 800 ms check in
     * showNextCard shows the loading layout only if it is still true.
     */
    boolean loading;
    /**
     * Guards processAnswer and onItemClick against a second answer while one is being handled;
     * processAnswer clears it only when the activity is not finishing.
     */
    private boolean answering;
    RelativeLayout gridProgressLayout;
    RecitePageEntity page;
    /**
     * Result of the last graded answer; onActivityResult reads it to go to the next card instead
     * of letting the card be retried.
     */
    private boolean answeredRight;
    /**
     * Keeps the finish dialog from being shown twice at once; the dialog's next and exit actions
     * clear it.
     */
    boolean finishShown;
    /**
     * Example sentence indexes already spoken automatically for the current card, so paging back
     * and forth does not repeat them; showNextCard clears it.
     */
    private HashMap<Integer, Boolean> playedSentences;
    /**
     * 1 for the swipe guide, 2 for the bottom-settings guide, -1 for no guide on this card.
     */
    int hintMode;
    /**
     * Minimum time image tiles stay disabled after they start loading: 1500 ms for a new card, 0
     * otherwise, set per card in showNextCard.
     */
    int delayMillis;
    /**
     * While true, the next isReady call returns true and clears it; processAnswer clears it and
     * the finish dialog's next action sets it again.
     */
    boolean firstCard;

    /**
     * Decides how processAnswer marks tiles and what onActivityResult does when the explanation
     * screen returns without a right answer.
     */
    public static enum AnswerMode {

        /**
         * Marks the tapped tile and, after a wrong answer, the right one too; after the
         * explanation the session moves to the next card.
         */
        ANSWER_NEXT_BOTH_SHOW_RIGHT_AND_WRONG,

        /**
         * Marks like the first mode, but after the explanation the marks are cleared and the same
         * card is answered again.
         */
        ANSWER_CURRENT_BOTH_SHOW_RIGHT_AND_WRONG,

        /**
         * Marks only the tapped tile; after the explanation the same card is answered again.
         */
        ANSWER_CURRENT_ONLY_SHOW_WRONG,
    }

    /**
     * Sets per-session defaults and builds engineObserver; the instance initializer block that
     * creates the two receivers runs before this body.
     */
    public ReciteActivity() {
        this.timerDuration = 600;
        this.finishShown = false;
        this.playedSentences = new HashMap<>();
        this.hintMode = -1;
        this.delayMillis = 2000;
        this.firstCard = true;
        // Receives CardEventBus events for image pages: reset turns the page into a text page,
        // showNext enables the grid once images are in and the delay has passed.
        this.engineObserver = new CardObserver() {
            @Override
            public final void onCardEvent(final boolean showNext, final boolean reset) {
                try {
                    // Either event removes every observer from the bus, so no further events
                    // arrive until dispatchMessage adds engineObserver again for the next image
                    // page.
                    if (reset || showNext) {
                        CardEventBus.getInstance().deleteObservers();
                    }
                    if (reset) {
                        // The reset path drops the image grid, clears hasImage, and sends
                        // MSG_UPDATE_CARD so the grid is rebuilt as one-column text tiles before
                        // the timer starts.
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    answerGrid.setAdapter(null);
                                    page.hasImage = false;
                                    Message msg = handler.obtainMessage();
                                    msg.what = MSG_UPDATE_CARD;
                                    handler.sendMessage(msg);
                                    updateTimer();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (showNext) {
                        // The showNext path stops the countdown and removes the tap listener
                        // first, so the user cannot answer while the delay runs.
                        if (!isFinishing()) {
                            ReciteApplication.resetCountdown(false);
                            answerGrid.setOnItemClickListener(null);
                            // Delay is what remains of delayMillis since imageStartTime, clamped
                            // at 0; e.g. new card (1500) whose images began 400 ms ago waits 1100
                            // ms, a review card (0) or a text page (imageStartTime -1) waits 0.
                            new Handler().postDelayed(new Runnable() {
                                @TargetApi(11)
                                public final void run() {
                                    // If a guide is showing, nothing is enabled here;
                                    // resetAnswerState does the same enabling when the guide is
                                    // dismissed.
                                    if (!isFinishing() && !hintShowing) {
                                        updateTimer();
                                        answerGrid.setOnItemClickListener(ReciteActivity.this);
                                        if (UiUtils.isHoneycombOrLater()) {
                                            answerGrid.setAlpha(1.0f);
                                        }
                                        gridProgressLayout.setVisibility(View.GONE);
                                        scrollView.invalidate();
                                        scrollView.requestLayout();
                                        answerGrid.invalidate();
                                        answerGrid.requestLayout();
                                    }
                                }
                            }, Math.max(
                                    0,
                                    imageStartTime != -1 && delayMillis != 0 ? Math.max(0,
                                            delayMillis
                                            - (System.currentTimeMillis() - imageStartTime))
                                            : 0));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Engine callback: returns true on the first call after firstCard is set, and false on every
     * other call, showing the finish dialog once per finishShown cycle. Choosing next sets
     * firstCard again so the following isReady call lets showNextCard proceed; exit and cancel
     * both finish the activity.
     */
    @Override
    public final boolean isReady() {
        if (firstCard) {
            firstCard = false;
            return true;
        }
        try {
            if (!this.finishShown) {
                this.finishShown = true;

                ReciteFinishDialogFragment fragment = ReciteFinishDialogFragment.newInstance();
                fragment.setListener(new ReciteFinishDialogFragment.OnFinishActionListener() {
                    public final void onNextClicked() {
                        finishShown = false;
                        firstCard = true;
                        showNextCard();
                    }

                    public final void onExit() {
                        finishShown = false;
                        finish();
                    }

                    public final void onCancelClicked() {
                        finish();
                    }
                });
                fragment.show(this.getSupportFragmentManager(), "dialog");

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The dialog's button reaches SyncListener.onStart, which closes the activity; the dialog is
     * built on the UI thread because the callback's thread is not fixed here.
     */
    @Override
    public final void onBookComplete() {
        runOnUiThread(new Runnable() {
            public final void run() {
                UiUtils.showOneButtonDialog(ReciteActivity.this,
                        getString(R.string.app_name),
                        getString(R.string.f_recite_bookcomplete),
                        new SyncListener() {
                            @Override
                            public final void onStart() {
                                ReciteActivity.this.finish();
                            }

                            @Override
                            public final void onFinish() {
                            }
                        });
            }
        });
    }

    /**
     * Copies the engine's due and queue counts into the fields that showNextCard uses to build the
     * title.
     */
    @Override
    public final void onQueueChanged() {
        reviewRemaining = ReciteManager.getInstance().getDueCount();
        newRemaining = ReciteManager.getInstance().getQueueSize();
    }

    /**
     * Both receivers are registered with LocalBroadcastManager in onCreate and unregistered in
     * finish.
     */
    private BroadcastReceiver goldReceiver;
    private BroadcastReceiver nextUnitReceiver;
    /**
     * Added to CardEventBus in onCreate and again for each image page; removed along with all
     * observers after each event and in finish.
     */
    CardObserver engineObserver;

    {
        // Shows the gold toast only for a positive amount; a missing extra reads as 0 and shows
        // nothing.
        goldReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                try {
                    int num = intent.getIntExtra("com.altatro.user_gold", 0);
                    if (num > 0) {
                        ToastHelper.showInfoToast(context,
                                String.format(
                                getString(R.string.usergold_toast_format),
                                num));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Handles the next-unit broadcast in two parts: a background thread calls
        // GoldManager.addGold(20, 4) and, when it returns true, toasts the intent's gold extra (20
        // when absent); separately an OK toast appears 1.5 s later.
        nextUnitReceiver = new BroadcastReceiver() {
            public final void onReceive(Context ctx, final Intent intent) {
                try {
                    final Context context = ctx;
                    new Thread(new Runnable() {
                        public final void run() {
                            try {
                                final int gold = intent.getIntExtra("com.altatro.user_gold", 20);
                                if (GoldManager.addGold(20, 4)) {
                                    runOnUiThread(new Runnable() {
                                        public final void run() {
                                            ToastHelper.showInfoToast(context, String.format(getString(R.string.usergold_toast_format), gold));
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            // The Handler is created inside runOnUiThread so it binds to the main
                            // looper and the delayed toast runs there.
                            new Handler().postDelayed(new Runnable() {
                                public final void run() {
                                    try {
                                        ToastHelper.showOkToast(
                                                JniApi.appcontext,
                                                JniApi.appcontext.getString(R.string.recite_next_unit_toast));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 1500L);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Order matters here: the handler must exist before any message is sent, and the receivers,
     * bus observer and manager listener are attached before the book loads so no early event is
     * missed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recite);
        // The right-hand title layout uses this activity as its click listener; onClick handles it
        // as the feedback button.
        setRightLayout(R.layout.recite_dict_right_layout, this);
        ((TextView) findViewById(R.id.bt)).setText(R.string.recite_feedback_title);
        this.handler = new MessageHandler(this);

        // Registered here and unregistered in finish, which also runs when the load fails and the
        // dialog closes the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(goldReceiver, new IntentFilter("com.altatro.user_gold"));
        LocalBroadcastManager.getInstance(this).registerReceiver(nextUnitReceiver,
                new IntentFilter("com.altatro.recite_next_unit"));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(-10000);
        CardEventBus.getInstance().addObserver(this.engineObserver);
        ReciteManager.getInstance().listener = this;

        // Loads the book off the UI thread: the progress dialog shows first, doInBackground
        // switches books, and onResult either shows an error dialog or sizes the layout and calls
        // initViews.
        TaskRunner.getInstance().execute(new BackgroundTask(new PreExecuteTaskCallback() {
            @Override
            public final void onPreExecute() {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ReciteActivity.this.showProgressDialog(ReciteActivity.this, ReciteActivity.this
                                .getString(R.string.dialog_loading), null);
                    }
                });
            }

            @Override
            public final Object doInBackground() {
                Boolean loaded;

                // switchBook takes the last learned book id from preferences; a false return
                // leaves loaded false and leads to the error dialog.
                if (!ReciteManager
                        .getInstance()
                        .switchBook(
                        PreferenceStore
                                .getInstance()
                                .getLastLearnBookId())) {
                    loaded = Boolean.valueOf(false);

                } else {

                    ReciteActivity.this.reviewRemaining = ReciteManager
                            .getInstance().getDueCount();
                    ReciteActivity.this.newRemaining = ReciteManager
                            .getInstance().getQueueSize();

                    loaded = Boolean.valueOf(false);
                    // The book needs at least 4 cards before a session starts; fewer also counts
                    // as a failed load.
                    if (ReciteManager.getInstance().getBookTotalCards() >= 4) {

                        loaded = Boolean.valueOf(true);
                    }
                }

                return loaded;
            }

            @Override
            public final void onResult(final Object result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Boolean loaded = (Boolean) result;
                        // On failure the message depends on the book id: an id containing "|" gets
                        // the not-enough-words text, any other gets the general error; pressing
                        // the button finishes the activity.
                        if (!loaded.booleanValue()) {
                            String msg = ReciteActivity.this
                                    .getString(R.string.f_recite_study_book_error);
                            String lastBookid = PreferenceStore
                                    .getInstance()
                                    .getLastLearnBookId();
                            if (lastBookid.contains("|")) {
                                msg = ReciteActivity.this
                                        .getString(R.string.f_recite_study_no_enough_words);
                            }

                            UiUtils.showOneButtonDialog(ReciteActivity.this,
                                    getString(R.string.app_name), msg,
                                    new SyncListener() {
                                        @Override
                                        public final void onStart() {
                                            ReciteActivity.this.finish();
                                        }

                                        @Override
                                        public final void onFinish() {
                                        }
                                    });
                            dismissProgressDialog();
                        } else {
                            // The visible frame is read now, but the sizes are computed in a
                            // posted runnable, since getHeight returns 0 for views not yet laid
                            // out.
                            final Rect frameRect = new Rect();
                            final Window window = getWindow();
                            window
                                    .getDecorView()
                                    .getWindowVisibleDisplayFrame(
                                    frameRect);
                            window.getDecorView().post(new Runnable() {
                                @Override
                                public final void run() {
                                    // frameTop is the top of the visible frame, contentGap the gap from
                                    // there to the content view, and availableHeight the height left
                                    // below the top bar. Example: screen 1920, frameTop 75, content top
                                    // 75 so contentGap is 0, top bar 150: availableHeight is 1695.
                                    int frameTop = frameRect.top;
                                    int contentGap = window
                                            .findViewById(android.R.id.content)
                                            .getTop() - frameTop;
                                    int availableHeight = UiUtils
                                            .getScreenHeight(ReciteActivity.this)
                                            - contentGap
                                            - frameTop
                                            - findViewById(
                                            R.id.review_top_layout)
                                            .getHeight();
                                    // When availableHeight is not positive, the sizes and gridHeight are left
                                    // unchanged, but initViews still runs.
                                    if (availableHeight > 0) {
                                        View view = findViewById(R.id.recite_layout_info);
                                        RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) view.getLayoutParams();
                                        // The info area takes two fifths of availableHeight plus 25dp, and the
                                        // answer area gets the rest. With availableHeight at 1695 and 25dp at 75
                                        // px, info is 678 + 75 = 753 and gridHeight is 942.
                                        // initViews reads gridHeight to size the option tiles, so
                                        // this must run before it.
                                        int grid_ratio_info = Double.valueOf(availableHeight * 2.0 / 5.0).intValue()
                                                + UiUtils.dipToPx(getApplicationContext(), 25);
                                        lp.height = grid_ratio_info;
                                        view.setLayoutParams(lp);
                                        view.requestLayout();
                                        view.invalidate();

                                        View topicsView = findViewById(R.id.recite_layout_topics);
                                        RelativeLayout.LayoutParams topicsParams = (android.widget.RelativeLayout.LayoutParams) topicsView.getLayoutParams();
                                        gridHeight = availableHeight - grid_ratio_info;
                                        topicsParams.height = gridHeight;
                                        topicsView.setLayoutParams(topicsParams);
                                        topicsView.requestLayout();
                                        topicsView.invalidate();

                                        View timer_progress = findViewById(R.id.timer_progress);
                                        ViewGroup.MarginLayoutParams timerParams = (ViewGroup.MarginLayoutParams) timer_progress
                                                .getLayoutParams();
                                        // The timer bar ends exactly at availableHeight, and the bottom bar
                                        // starts 5 px below that, outside the first screen, so
                                        // only scrolling reveals it.
                                        int timer_progressMarginTop = availableHeight
                                                - timer_progress.getHeight();
                                        timerParams.topMargin = timer_progressMarginTop;
                                        timer_progress.setLayoutParams(timerParams);
                                        timer_progress.requestLayout();
                                        timer_progress.invalidate();

                                        bottomLayout = findViewById(R.id.recite_layout_bottom);
                                        ViewGroup.MarginLayoutParams bottomParams = (ViewGroup.MarginLayoutParams) bottomLayout
                                                .getLayoutParams();
                                        bottomParams.topMargin = (timer_progressMarginTop
                                                + timer_progress.getHeight() + 5);
                                        bottomLayout.setLayoutParams(bottomParams);
                                        bottomLayout.requestLayout();
                                        bottomLayout.invalidate();
                                        // The bottom bar starts hidden; onScrollChanged shows it
                                        // once the user scrolls far enough.
                                        bottomLayout.setVisibility(View.INVISIBLE);
                                    }
                                    ReciteActivity.this.initViews();
                                }
                            });
                            // Runs before the posted runnable, so the progress dialog is gone by
                            // the time initViews builds the first card.
                            ReciteActivity.this.dismissProgressDialog();

                        }
                    }
                });
            }
        }));

        // startTime is taken here and read in finish; GoldManager is reset so the total finish
        // reads starts from this point.
        ReciteManager.getInstance();
        this.startTime = ReciteManager.now();
        GoldManager.resetGold();

    }

    /**
     * The countdown only runs while the activity is in the foreground; onPause pauses it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ReciteApplication.setCountdownPaused(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ReciteApplication.setCountdownPaused(true);
    }

    /**
     * Binds views, sets up the timer bar, speech button, scroll listener, tool buttons, example
     * pager and answer grid, sizes the tiles from gridHeight, then loads the first card. Called
     * only after the layout pass has set gridHeight.
     */
    @Override
    public final void initViews() {
        TextView textView = (TextView) this.findViewById(R.id.top_center_view);
        textView.setTextSize(16f);

        gridProgressLayout = (RelativeLayout) findViewById(R.id.grid_progress_layout);
        timerBar = (ProgressBar) findViewById(R.id.timer_progress);
        // The bar starts full and hidden; updateTimer shows it and ticks lower it.
        timerBar.setProgress(timerDuration);
        timerBar.setMax(timerDuration);
        timerBar.setVisibility(View.INVISIBLE);

        // Init Words View
        questionView = (TextView) findViewById(R.id.question_textView);
        speechButton = (ImageView) findViewById(R.id.recite_speech_eng);
        // The accent button appears only for English; its icon follows the stored engine value,
        // with "_us_" as the default.
        if (UiUtils.isEnglishLanguage()) {
            if ("_us_".equals(PreferenceStore.getInstance().getString(
                    "key_recite_speech_engine", "_us_"))) {
                speechButton.setImageResource(R.drawable.sp_us);
            } else {
                speechButton.setImageResource(R.drawable.sp_uk);
            }
            speechButton.setVisibility(View.VISIBLE);
            speechButton.setOnClickListener(ReciteActivity.this);
        }
        statusView = (TextView) findViewById(R.id.question_status_textView);
        phoneticView = (TextView) findViewById(R.id.ph_textView);
        // Init Loading Layout
        loadingLayout = findViewById(R.id.review_loading_layout);
        loadingLayout.setVisibility(View.GONE);

        scrollView = (ObservableScrollView) findViewById(R.id.review_scrollView);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);

        // 滚动的监听  
        scrollView.setScrollListener(this);

        // Tools button
        findViewById(R.id.recite_bottom_left_bt).setOnClickListener(this);
        findViewById(R.id.recite_bottom_right_bt).setOnClickListener(this);
        findViewById(R.id.recite_bottom_center_bt).setOnClickListener(this);

        findViewById(R.id.card_top_layout).setOnClickListener(this);
        indicatorView = (CountIndicatorView) findViewById(R.id.indicator);
        pager = (ViewPager) findViewById(R.id.review_pager);
        // Changing example page dismisses any guide and speaks the new example once, if automatic
        // sentence speech is on.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public final void onPageSelected(int index) {
                resetAnswerState(ReciteActivity.this.hintMode);
                ReciteActivity.this.indicatorView.setSelectedIndex(index);
                ReciteActivity.this.speakSentence(false, index);
            }
        });
        this.indicatorView.setOnClickListener(this);
        // Starts with one dot; MSG_UPDATE_CARD sets the real count from the card's example list.
        this.indicatorView.setItemCount(1);
        this.indicatorView.setSelectedIndex(0);

        this.answerGrid = (ExpandableHeightGridView) this.findViewById(R.id.review_answer_grid);
        this.answerGrid.setExpanded(true);
        this.answerGrid.setOnItemClickListener(this);

        // Created with the right-answer sound; playResultSound releases and recreates it for each
        // answer.
        this.mediaPlayer = MediaPlayer.create(this, R.raw.answer_right);
        // Tile sizing: e.g. width 1080 px with 28 dp = 84 px gives 996; itemWidth = (996 - 1) / 2
        // = 497 and itemHeight = 497.5 / 1.27 = 391. Two rows need 2 * 391 + 8 dp (24 px) = 806,
        // which fits a gridHeight of 942.
        int screenWidth = UiUtils.getScreenWidth(this)
                - UiUtils.dipToPx(this, 28.0D);
        this.itemWidth = Double.valueOf((screenWidth - 1) / 2.0D).intValue();
        this.itemHeight = Double.valueOf((screenWidth - 1) / 2.0D / 1.27D)
                .intValue();

        // If two rows do not fit, the height is taken from the grid and the width follows the same
        // 1.27 ratio; e.g. gridHeight 700 gives itemHeight (700 - 24) / 2 = 338 and itemWidth 429.
        if ((this.itemHeight << 1) + UiUtils.dipToPx(this, 8.0D) > this.gridHeight) {
            this.itemHeight = (this.gridHeight
                    - UiUtils.dipToPx(this, 8.0D)) / 2;
            this.itemWidth = Double.valueOf(this.itemHeight * 1.27D).intValue();
        }

        FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) this.gridProgressLayout
                .getLayoutParams();
        if (lp != null) {
            // The progress overlay covers a 2 x 2 block of tiles plus spacing: with 497 x 391
            // tiles that is (392 * 2) + 24 + 4 = 812 high and (498 * 2) + 24 + 4 = 1024 wide.
            lp.height = (((this.itemHeight + 1) << 1) + UiUtils.dipToPx(this, 8D)) + 4;
            lp.width = (((this.itemWidth + 1) << 1) + UiUtils.dipToPx(this, 8D)) + 4;
            this.gridProgressLayout.setLayoutParams(lp);
        }

        // Needs scrollView, pager, answerGrid and the tile sizes above, so it must stay last.
        this.showNextCard();
    }

    /**
     * Dispatches by view id: example indicator, accent switch, settings, explanation, mark
     * mastered, feedback, and the word area, which replays the word.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // Tapping the indicator steps to the next example page with the count fixed at 2: index 0
        // goes to 1, index 1 or higher goes back to 0.
        if (viewId == R.id.indicator) {
            int selectedIndex = indicatorView.getSelectedIndex();
            int nextIndex = selectedIndex + 1;
            int itemCount = 2;
            if (nextIndex < itemCount) {
                pager.setCurrentItem(selectedIndex + 1);
            } else {
                pager.setCurrentItem(0);
            }
        } else if (viewId == R.id.recite_speech_eng) {
            // Toggles the accent: a stored "_uk_" becomes "_us_", any other value becomes "_uk_";
            // the word is then spoken at once in the new accent.
            if ("_uk_".equals(PreferenceStore.getInstance().getString("key_recite_speech_engine", "_us_"))) {
                PreferenceStore.getInstance().setString("key_recite_speech_engine", "_us_");
                this.speechButton.setImageResource(R.drawable.sp_us);
            } else {
                PreferenceStore.getInstance().setString("key_recite_speech_engine", "_uk_");
                this.speechButton.setImageResource(R.drawable.sp_uk);
            }
            speakWord(true);
        } else if (viewId == R.id.recite_bottom_right_bt) {
            // Pauses the countdown and opens settings with request code 3; on return
            // onActivityResult restarts the timer unless a right answer is pending.
            ReciteApplication.setCountdownPaused(true);
            UiUtils.startReciteSetting(this, 3);
        } else if (viewId == R.id.recite_bottom_center_bt) {
            // Pauses the countdown, takes 2 from the stored gold count, and opens the explanation
            // for the current card with the same last argument, 1, that processAnswer uses after a
            // wrong answer.
            ReciteApplication.setCountdownPaused(true);

            PreferenceStore.getInstance().setInt(
                    "key_recite_gold_count",
                    PreferenceStore.getInstance().getInt(
                    "key_recite_gold_count") - 2);
            UiUtils.startCardExplain(this, this.page.questionCard, null, 1);
        } else if (viewId == R.id.recite_bottom_left_bt) {
            // The flag is stored before the user answers, so the mastered dialog appears at most
            // once even if it is dismissed; later taps call skipCard directly.
            if (!PreferenceStore.getInstance().getBoolean("key_recite_show_mature_alter")) {
                PreferenceStore.getInstance().setBoolean("key_recite_show_mature_alter", true);
                UiUtils.showConfirmDialog(this, getString(R.string.recite_mature_title),
                        getString(R.string.recite_mature_msg), new SyncListener() {
                    public final void onStart() {
                        skipCard();
                    }

                    public final void onFinish() {
                    }
                });
            } else {
                skipCard();
            }
        } else if (viewId == R.id.recite_right_rootview) {
            // Feedback is ignored while there is no page or a card is still loading; the countdown
            // stops before the dialog opens.
            if ((this.page == null) || (this.loading)) {
                return;
            }
            ReciteApplication.resetCountdown(false);

            final ReciteFeedbackDialogFragment fragment = ReciteFeedbackDialogFragment.newInstance();
            fragment.setListener(new ReciteFeedbackDialogFragment.OnFeedbackSubmitListener() {
                @Override
                public final void onFeedbackSubmit(final String title, String content) {
                    try {
                        if (TextUtils.isEmpty(content)) {
                            content = "";
                        }
                        // Gathers the candidate ids; for image pages the question card's own uuid
                        // is dropped from the list.
                        ArrayList imageIds = new ArrayList();
                        imageIds.addAll(Arrays.asList(ReciteActivity.this.page.candidateIds()));
                        if (ReciteActivity.this.page.hasImage) {
                            ArrayList keptIds = new ArrayList();
                            Iterator idIterator = imageIds.iterator();
                            for (; ; ) {
                                if (!idIterator.hasNext()) {
                                    imageIds.clear();
                                    imageIds.addAll(keptIds);
                                    break;
                                }
                                String imageId = (String) idIterator.next();
                                if (!imageId.equals(ReciteActivity.this.page.questionCard.card_uuid)) {
                                    keptIds.add(imageId);
                                }
                            }
                        }


                        String imageIdsStr = null;
                        // Formats the ids as a quoted list: [a, b, c] becomes "a, b, c", then
                        // "a',' b',' c", then "'a',' b',' c'", and with spaces removed
                        // "'a','b','c'"; an empty list sends null.
                        if (CollectionUtils.isNotEmpty(imageIds)) {
                            imageIdsStr = "'"
                                    + imageIds.toString().replaceAll("^\\[|\\]$", "").replaceAll(",", "','")
                                    + "'";
                            imageIdsStr = imageIdsStr.replaceAll(" ", "");
                        }

                        final String reason = content;
                        // The dialog stays open on failure so the user can resend; it is dismissed
                        // only after a successful send.
                        new FeedbackTask().executeWithListener(new TaskListener<Boolean>() {
                            @Override
                            public final void onStart() {
                                showProgressDialog(ReciteActivity.this, getString(R.string.dialog_feedback_sending), null);
                            }

                            @Override
                            public final void onResult(Boolean result) {
                                dismissProgressDialog();
                                if (result.booleanValue()) {
                                    fragment.dismiss();
                                    ToastHelper.showOkToast(getApplicationContext(), getString(R.string.dialog_feedback_success));
                                } else {
                                    ToastHelper.showErrorToast(getApplicationContext(), getString(R.string.dialog_feedback_fail));
                                }
                            }
                        },
                                new String[]{
                                    "feedback_recite",
                                    String.valueOf(page.questionCard.card_uuid),
                                    String.valueOf(page.questionCard.book_id),
                                    page.questionCard.word,
                                    imageIdsStr,
                                    title,
                                    reason + "(" + page.questionCard.card_uuid + ")"});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            fragment.show(this.getSupportFragmentManager(), "dialog");
        } else if (viewId == R.id.card_top_layout) {
            speakWord(true);
        }
    }

    /**
     * Grid taps are dropped within 1000 ms of the last accepted tap or while an answer is being
     * processed; lastClickTime moves only for accepted taps.
     */
    @Override
    public void onItemClick(AdapterView<?> parent,
            View view, int position, long id) {
        if (System.currentTimeMillis() - this.lastClickTime < 1000L) {
            return;
        }
        if (this.answering) {
            return;
        }
        this.lastClickTime = System.currentTimeMillis();
        processAnswer(view, position, false);
    }

    /**
     * Called by an example page fragment: dismisses any guide and always speaks that example,
     * bypassing the once-per-card rule.
     */
    @Override
    public final void onItemClick(int index) {
        resetAnswerState(this.hintMode);
        speakSentence(true, index);
    }

    /**
     * Shows the bottom bar once the scroll passes 30% of its layout height; e.g. a 300 px bar
     * appears from 90 px.
     */
    @Override
    public final void onScrollChanged(int scrollY) {
        int bottomHeight = this.bottomLayout.getLayoutParams().height;
        this.scrollY = scrollY;
        if (scrollY >= bottomHeight * 0.3D) {
            this.bottomLayout.setVisibility(View.VISIBLE);
            return;
        }
        this.bottomLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * When scrolling stops or goes up past the threshold, snaps to the bar's height plus 30 (plus
     * 96 on devices with a smart bar); otherwise snaps back to the top. Nothing happens when the
     * layout height is not positive.
     */
    @Override
    public final void onScrollStateChanged(ScrollState state) {
        int bottomHeight = this.bottomLayout.getLayoutParams().height;
        if (bottomHeight > 0) {
            if (((state == ScrollState.UP) || (state == ScrollState.STOP))
                    && (this.scrollY >= bottomHeight * 0.3D)) {
                int finalDy = bottomHeight + 30;

                if (DeviceUtils.hasSmartBar()) {
                    finalDy += 96;
                }
                this.scrollView.scrollTo(0, finalDy);
                this.bottomLayout.setVisibility(View.VISIBLE);
            } else {
                this.scrollView.scrollTo(0, 0);
                this.bottomLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public final void onScrollIdle() {
    }

    /**
     * Repeats the onCreate load: switch to the stored book, require at least 4 cards, then size
     * the layout and call initViews, or show the error dialog.
     */
    private void reloadBook() {
        TaskRunner.getInstance().execute(new BackgroundTask(new PreExecuteTaskCallback() {
            @Override
            public final void onPreExecute() {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ReciteActivity.this.showProgressDialog(ReciteActivity.this, ReciteActivity.this
                                .getString(R.string.dialog_loading), null);
                    }
                });
            }

            @Override
            public final Object doInBackground() {
                Boolean loaded;

                if (!ReciteManager
                        .getInstance()
                        .switchBook(
                        PreferenceStore
                                .getInstance()
                                .getLastLearnBookId())) {
                    loaded = Boolean.valueOf(false);

                } else {

                    ReciteActivity.this.reviewRemaining = ReciteManager
                            .getInstance().getDueCount();
                    ReciteActivity.this.newRemaining = ReciteManager
                            .getInstance().getQueueSize();

                    loaded = Boolean.valueOf(false);
                    // Same four-card minimum as the first load.
                    if (ReciteManager.getInstance().getBookTotalCards() >= 4) {

                        loaded = Boolean.valueOf(true);
                    }
                }

                return loaded;
            }

            @Override
            public final void onResult(final Object result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Boolean loaded = (Boolean) result;
                        if (!loaded.booleanValue()) {
                            String msg = ReciteActivity.this
                                    .getString(R.string.f_recite_study_book_error);
                            String lastBookid = PreferenceStore
                                    .getInstance()
                                    .getLastLearnBookId();
                            // An id containing "|" gets the not-enough-words text, as in onCreate.
                            if (lastBookid.contains("|")) {
                                msg = ReciteActivity.this
                                        .getString(R.string.f_recite_study_no_enough_words);
                            }

                            UiUtils.showOneButtonDialog(ReciteActivity.this,
                                    getString(R.string.app_name), msg,
                                    new SyncListener() {
                                        @Override
                                        public final void onStart() {
                                            ReciteActivity.this.finish();
                                        }

                                        @Override
                                        public final void onFinish() {
                                        }
                                    });
                            dismissProgressDialog();
                        } else {
                            final Rect frameRect = new Rect();
                            final Window window = getWindow();
                            window
                                    .getDecorView()
                                    .getWindowVisibleDisplayFrame(
                                            frameRect);
                            // Sized after layout for the same reason as in onCreate, and initViews
                            // runs even when availableHeight is not positive.
                            window.getDecorView().post(new Runnable() {
                                @Override
                                public final void run() {
                                    int frameTop = frameRect.top;
                                    int contentGap = window
                                            .findViewById(android.R.id.content)
                                            .getTop() - frameTop;
                                    int availableHeight = UiUtils
                                            .getScreenHeight(ReciteActivity.this)
                                            - contentGap
                                            - frameTop
                                            - findViewById(
                                                    R.id.review_top_layout)
                                                    .getHeight();
                                    if (availableHeight > 0) {
                                        View view = findViewById(R.id.recite_layout_info);
                                        RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) view.getLayoutParams();
                                        int grid_ratio_info = Double.valueOf(availableHeight * 2.0 / 5.0).intValue()
                                                + UiUtils.dipToPx(getApplicationContext(), 25);
                                        lp.height = grid_ratio_info;
                                        view.setLayoutParams(lp);
                                        view.requestLayout();
                                        view.invalidate();

                                        View topicsView = findViewById(R.id.recite_layout_topics);
                                        RelativeLayout.LayoutParams topicsParams = (android.widget.RelativeLayout.LayoutParams) topicsView.getLayoutParams();
                                        gridHeight = availableHeight - grid_ratio_info;
                                        topicsParams.height = gridHeight;
                                        topicsView.setLayoutParams(topicsParams);
                                        topicsView.requestLayout();
                                        topicsView.invalidate();

                                        View timer_progress = findViewById(R.id.timer_progress);
                                        ViewGroup.MarginLayoutParams timerParams = (ViewGroup.MarginLayoutParams) timer_progress
                                                .getLayoutParams();
                                        int timer_progressMarginTop = availableHeight
                                                - timer_progress.getHeight();
                                        timerParams.topMargin = timer_progressMarginTop;
                                        timer_progress.setLayoutParams(timerParams);
                                        timer_progress.requestLayout();
                                        timer_progress.invalidate();

                                        bottomLayout = findViewById(R.id.recite_layout_bottom);
                                        ViewGroup.MarginLayoutParams bottomParams = (ViewGroup.MarginLayoutParams) bottomLayout
                                                .getLayoutParams();
                                        bottomParams.topMargin = (timer_progressMarginTop
                                                + timer_progress.getHeight() + 5);
                                        bottomLayout.setLayoutParams(bottomParams);
                                        bottomLayout.requestLayout();
                                        bottomLayout.invalidate();
                                        bottomLayout.setVisibility(View.INVISIBLE);
                                    }
                                    ReciteActivity.this.initViews();
                                }
                            });
                            ReciteActivity.this.dismissProgressDialog();


                        }
                    }
                });
            }
        }));

    }

    /**
     * Resets per-card state on the UI thread, then fetches the next page on a worker thread, which
     * posts MSG_RELOAD_CARD and MSG_UPDATE_CARD. Must be called on the UI thread, since it touches
     * views before starting the worker.
     */
    final void showNextCard() {
        answeredRight = false;

        this.loading = true;
        this.answered = false;
        this.scrollView.invalidate();
        // Clearing both adapters blanks the old card at once, so stale options cannot be tapped
        // while the next page loads.
        this.pager.setAdapter(null);
        this.pager.invalidate();
        this.answerGrid.setAdapter(null);
        this.answerGrid.invalidate();
        // The loading layout appears only if the fetch takes longer than 800 ms, which avoids a
        // flash for quick loads.
        new Handler().postDelayed(new Runnable() {
            public final void run() {
                if ((ReciteActivity.this.loading)
                        && (!ReciteActivity.this.isFinishing())) {
                    ReciteActivity.this.loadingLayout.setVisibility(View.VISIBLE);
                }
            }
        }, 800L);
        this.playedSentences.clear();
        TaskRunner.getInstance().execute(new Runnable() {
            public final void run() {
                // Counts every request, even one that returns no page; finish reports this count
                // minus one.
                ReciteActivity.this.totalRecite = (1 + ReciteActivity.this.totalRecite);
                ReciteActivity.this.page = ReciteManager.getInstance().nextRecitePage();
                // With no page, loading stays true and no message is sent, so the loading layout
                // from the 800 ms check remains.
                if ((ReciteActivity.this.isFinishing()) || (ReciteActivity.this.page == null)) {
                    return;
                }

                // With the image preference off, every page is shown as text tiles.
                if (!PreferenceStore.getInstance().isReciteShowImage()) {
                    page.hasImage = false;
                }

                ReciteActivity.this.loading = false;
                ReciteActivity.this.delayMillis = 0;
                ReciteActivity.this.imageStartTime = 0L;
                if (ReciteActivity.this.page != null) {
                    ReciteActivity.this.isNewCard = ReciteActivity.this.page.questionCard.isNew();

                    // New cards keep image tiles disabled for at least 1500 ms; review cards have
                    // no minimum. imageStartTime is -1 for text pages so engineObserver skips the
                    // delay.
                    int delay = 0;
                    if (ReciteActivity.this.isNewCard) {
                        delay = 1500;
                    }
                    ReciteActivity.this.delayMillis = delay;

                    long imageStart = -1L;
                    if (ReciteActivity.this.page.hasImage) {
                        imageStart = System.currentTimeMillis();
                    }
                    ReciteActivity.this.imageStartTime = imageStart;
                }

                // handler runs on the main thread, where runOnUiThread runs at once, so the reload
                // work (texts, pager) finishes before the update message rebuilds the grid.
                Message msg = ReciteActivity.this.handler.obtainMessage();
                msg.what = MSG_RELOAD_CARD;
                ReciteActivity.this.handler.sendMessage(msg);
                if (page != null) {
                    msg = ReciteActivity.this.handler.obtainMessage();
                    msg.what = MSG_UPDATE_CARD;
                    ReciteActivity.this.handler.sendMessage(msg);

                    if (isFinishing()) {
                        return;
                    }
                    // Unit number shown is one more than the number after the first "_", e.g. a
                    // unit name ending in "_4" shows 5; an empty name shows 1.
                    String unitName = ReciteManager.getInstance().getUnitName();
                    String unitTitleFormat;
                    if (TextUtils.isEmpty(unitName)) {
                        unitTitleFormat = "1";
                    } else {
                        unitTitleFormat = "" + (1 + Integer.parseInt(unitName.split("_")[1]));
                    }

                    String unitTitle = String.format(getString(R.string.recite_title_unit_format), unitTitleFormat);
                    String modeTitle;
                    int newCount = ReciteManager.getInstance().getNewCardCount();
                    // Pages with new cards left show the unit and the new count; otherwise the
                    // title shows reviewRemaining.
                    if (newCount > 0) {
                        modeTitle = unitTitle + ' ' + String.format(getString(R.string.recite_title_new_format), newCount);
                    } else {
                        modeTitle = String.format(getString(R.string.recite_title_review_format), ReciteActivity.this.reviewRemaining);
                    }

                    final String titleText = modeTitle;
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                if (!isFinishing()) {
                                    setTitleText(titleText);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    });
                }
            }
        });
    }

    /**
     * Grades one answer. A timeout (timeout true) records nothing, leaves the counters alone,
     * marks no tile, and may pass a null answerView. Afterwards answeredRight holds whether the
     * answer was right, and onActivityResult reads it.
     */
    private void processAnswer(View answerView, final int answerIndex, boolean timeout) {
        // Stops the countdown first so a timeout cannot fire while this answer is graded.
        ReciteApplication.resetCountdown(false);

        if (!this.answering) {
            this.answering = true;
            if (timeout) {
                answeredRight = false;
                playResultSound(answeredRight);
            } else {
                // Only a tap on rightAnswerIndex counts as right; the engine records every tapped
                // answer, right or wrong.
                answeredRight = (answerIndex == this.page.rightAnswerIndex);
                ReciteManager.getInstance().recordAnswer(page.questionCard,
                        answeredRight);
                firstCard = false;
                // Review cards: a first right answer lowers reviewRemaining and adds to
                // rightCount; a right answer after a wrong one adds to wrongCount. E.g. wrong then
                // right gives wrongCount 1, rightCount 0. Every answer to a new card lowers
                // newRemaining.
                if (this.page.questionCard.isReview) {
                    if (this.answeredRight) {

                        if (!this.answered) {
                            reviewRemaining--;
                            rightCount++;
                        } else {
                            wrongCount++;
                        }
                    } else {
                        this.answered = true;
                    }
                } else {
                    newRemaining--;
                }
                playResultSound(this.answeredRight);
                // Both-marking modes: image tiles get a right or wrong overlay; after a wrong
                // answer the right tile also gets the ok overlay, or for text tiles the right
                // background colour.
                if ((this.answerMode == AnswerMode.ANSWER_NEXT_BOTH_SHOW_RIGHT_AND_WRONG)
                        || (this.answerMode == AnswerMode.ANSWER_CURRENT_BOTH_SHOW_RIGHT_AND_WRONG)) {
                    if (this.page.hasImage) {
                        ImageView popImage = (ImageView) answerView
                                .findViewById(R.id.pop_image);
                        if (popImage != null) {
                            if (this.answeredRight) {
                                popImage.setBackgroundResource(R.drawable.example_mini_image_background_right);
                            } else {
                                popImage.setBackgroundResource(R.drawable.example_mini_image_background_error);

                                View okView = this.answerGrid
                                        .getChildAt(this.page.rightAnswerIndex);
                                // getChildAt can return null, so the right tile is marked only
                                // when its view exists.
                                if (okView != null) {
                                    ImageView rightImage = (ImageView) okView
                                            .findViewById(R.id.pop_image);
                                    if (rightImage != null) {
                                        rightImage.setBackgroundResource(R.drawable.example_mini_image_background_ok);
                                        rightImage.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            popImage.setVisibility(View.VISIBLE);
                        }
                    } else if (this.answeredRight) {
                        answerView
                                .setBackgroundColor(getResources().getColor(R.color.recite_answer_right));
                    } else {
                        answerView
                                .setBackgroundColor(getResources().getColor(R.color.recite_answer_wrong));

                        View okView = this.answerGrid
                                .getChildAt(this.page.rightAnswerIndex);
                        if (okView != null) {
                            okView.setBackgroundColor(getResources().getColor(
                                    R.color.recite_answer_right));
                        }
                    }

                } else if (this.answerMode == AnswerMode.ANSWER_CURRENT_ONLY_SHOW_WRONG) {
                    if (this.page.hasImage) {
                        ImageView popImage = (ImageView) answerView
                                .findViewById(R.id.pop_image);
                        if (popImage != null) {
                            if (this.answeredRight) {
                                popImage.setBackgroundResource(R.drawable.example_mini_image_background_right);
                            } else {
                                popImage.setBackgroundResource(R.drawable.example_mini_image_background_error);
                            }
                            popImage.setVisibility(View.VISIBLE);
                        }
                    } else if (this.answeredRight) {
                        answerView
                                .setBackgroundColor(getResources().getColor(R.color.recite_answer_right));
                    } else {
                        answerView
                                .setBackgroundColor(getResources().getColor(R.color.recite_answer_wrong));
                    }
                }
            }
            // A right answer skips the explanation page unless the card is new and the preference asks for it
            boolean showExplanation = true;
            if ((this.answeredRight)
                    && (!this.page.questionCard.isNew() || !PreferenceStore.getInstance().isReciteShowExpAnswerRight())) {
                showExplanation = false;
            }

            if (!isFinishing()) {
                // Any word or sentence still playing stops before leaving the card.
                SpeechPlayer.getInstance(this).stop();
                if (showExplanation) {
                    this.loadingLayout.setVisibility(View.GONE);
                    // Explanation type: 1 after a wrong answer or timeout, 2 after a right answer
                    // on a new card.
                    int type = 1;
                    if (this.answeredRight) {
                        type = 2;
                    }

                    UiUtils.startCardExplain(this, this.page.questionCard, null, type);
                } else {
                    showNextCard();
                }
                // When the activity is finishing, answering stays true, so no further answer is
                // taken.
                this.answering = false;
            }
        }
    }

    /**
     * Marks the current card mastered without grading it: lowers the matching remaining count,
     * shows the loading layout, scrolls up and hides the bar, stops the countdown, then updates
     * the engine in the background and loads the next card on the UI thread.
     */
    private void skipCard() {
        if (this.page.questionCard.isReview) {
            this.reviewRemaining -= 1;
        } else {
            this.newRemaining -= 1;
        }
        this.loadingLayout.setVisibility(View.VISIBLE);
        this.scrollView.scrollTo(0, 0);
        this.bottomLayout.setVisibility(View.INVISIBLE);
        ReciteApplication.resetCountdown(false);

        TaskRunner.getInstance().execute(new BackgroundTask(new TaskCallback() {
            @Override
            public final Object doInBackground() {
                if (ReciteActivity.this.page != null) {
                    ReciteManager.getInstance().markMastered(page.questionCard);
                }
                return null;
            }

            @Override
            public final void onResult(Object result) {
                ReciteActivity.this.runOnUiThread(new Runnable() {
                    public final void run() {
                        showNextCard();
                    }
                });
            }
        }));
    }

    /**
     * Speaks the word and its first example together when both automatic speech options are on,
     * marking example 0 as spoken; otherwise speakWord and speakSentence each apply their own
     * option.
     */
    final void speakQuestion() {
        SpeechPlayer.getInstance(this).stop();
        String word = "";
        CardSentenceItem sentence = null;
        try {
            word = this.page.questionCard.word;
            // A card without examples speaks only the word; a failure reading the card leaves the
            // word empty.
            if (CollectionUtils.isNotEmpty(this.page.questionCard.liju)) {
                sentence = this.page.questionCard.liju.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ((PreferenceStore.getInstance().isReciteWordAutoSpeech())
                && (PreferenceStore.getInstance().isReciteSentenceAutoSpeech())) {
            this.playedSentences.put(Integer.valueOf(0), Boolean.valueOf(true));
            // The immediate flag is off while the word and sentence are queued and is turned back
            // on afterwards.
            SpeechPlayer.getInstance(this).setImmediate(false);
            SpeechPlayer.getInstance(this).speak(buildSpeechPath(word), false);
            if (sentence != null) {
                String speechWords = sentence.sentence;
                // Removes the highlight font tags so the sentence is passed as plain text.
                speechWords = speechWords.replaceAll(
                        "<font color=\"#77f6f8\">", "");
                speechWords = speechWords.replaceAll("</font>", "");
                // Sentences with a media id go to enqueueSpeech with their hash; others are spoken
                // from text through buildSpeechPath.
                if (!TextUtils.isEmpty(sentence.mediaid)) {
                    SpeechPlayer.getInstance(this).enqueueSpeech(speechWords,
                            sentence.hash, "0", "ting", false);
                } else {
                    SpeechPlayer.getInstance(this).speak(buildSpeechPath(speechWords),
                            false);
                }
            }
            SpeechPlayer.getInstance(this).setImmediate(true);
        } else {
            speakWord(false);
            speakSentence(false, 0);
        }
    }

    /**
     * Speaks the word when automatic word speech is on or when forced by a tap; does nothing
     * without a page.
     */
    private void speakWord(boolean forceSpeak) {
        try {
            if ((PreferenceStore.getInstance().isReciteWordAutoSpeech()) || (forceSpeak)) {
                if (this.page != null) {
                    SpeechPlayer.getInstance(this).speak(
                            buildSpeechPath(this.page.questionCard.word),
                            forceSpeak);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For English, prefixes the text with the stored accent, e.g. "_us_/apple"; other languages
     * get the text unchanged.
     */
    private static String buildSpeechPath(String text) {
        if (UiUtils.isEnglishLanguage()) {
            return PreferenceStore.getInstance().getString("key_recite_speech_engine", "_us_") + "/" + text;
        }
        return text;
    }

    /**
     * Auto-speech speaks each example index at most once per card; a forced call always speaks and
     * does not mark the index. An index past the end of the examples throws and is caught below.
     */
    private void speakSentence(boolean forceSpeak, int idx) {

        try {
            boolean speakFlag = PreferenceStore.getInstance()
                    .isReciteSentenceAutoSpeech();
            if ((speakFlag) || (forceSpeak)) {
                if (this.page != null) {
                    if ((speakFlag) && (!forceSpeak)) {
                        Boolean playState = this.playedSentences.get(idx);
                        if (playState != null && playState.booleanValue()) {
                            return;
                        }
                        this.playedSentences.put(idx, true);
                    }
                    CardSentenceItem sentence = this.page.questionCard.liju.get(idx);
                    if (sentence != null) {
                        String speechWords = sentence.sentence;
                        speechWords = speechWords.replaceAll(
                                "<font color=\"#77f6f8\">", "");
                        speechWords = speechWords.replaceAll("</font>", "");
                        if (!TextUtils.isEmpty(sentence.mediaid)) {
                            SpeechPlayer.getInstance(this).enqueueSpeech(
                                    speechWords, sentence.hash, "0", "ting", true);
                        } else {
                            SpeechPlayer.getInstance(this).speak(
                                    buildSpeechPath(speechWords), forceSpeak);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the right or wrong sound only when answer audio is enabled; the previous player is
     * stopped and released, and a new one is created for each answer with different left and right
     * volumes.
     */
    private void playResultSound(boolean playResult) {

        try {
            boolean playSound = PreferenceStore.getInstance().isReciteAnswerClickAudio();
            if (playSound) {
                if (this.mediaPlayer != null) {
                    this.mediaPlayer.stop();
                    this.mediaPlayer.release();
                    this.mediaPlayer = null;
                }
                
                if (playResult) {
                    this.mediaPlayer = MediaPlayer.create(this, R.raw.answer_right);
                    this.mediaPlayer.setVolume(4f, 0.20f);
                } else {
                    this.mediaPlayer = MediaPlayer.create(this, R.raw.answer_wrong);
                    this.mediaPlayer.setVolume(4f, 1f);
                }
                this.mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            
        }
    }

    /**
     * With the countdown option off, hides the bar and stops the countdown; with it on, restarts a
     * timerDuration countdown whose ticks set the bar on the UI thread.
     */
    final void updateTimer() {
        boolean showCountdownFlag = PreferenceStore.getInstance().isReciteDownTimer();
        if (!showCountdownFlag) {
            this.timerBar.setVisibility(View.GONE);
            ReciteApplication.resetCountdown(false);
        } else {
            this.timerBar.setVisibility(View.VISIBLE);
            ReciteApplication.startCountdown(this.timerDuration,
                    new ReciteApplication.CountdownListener() {
                        @Override
                        public final void onCountdownTick(final int timeRemaining) {
                            ReciteActivity.this.runOnUiThread(new Runnable() {
                                public final void run() {
                                    ReciteActivity.this.timerBar.setVisibility(View.VISIBLE);
                                    ReciteActivity.this.timerBar.setProgress(timeRemaining);
                                }
                            });
                        }

                        @Override
                        public final void onCountdownFinished() {
                            try {
                                ReciteActivity.this.runOnUiThread(new Runnable() {
                                    public final void run() {
                                        if ((ReciteActivity.this.page == null)
                                                || (ReciteActivity.this.isFinishing())) {
                                            return;
                                        }
                                        ReciteActivity.this.timerBar
                                                .setVisibility(View.GONE);
                                        ReciteActivity.this.processAnswer(null, 0,
                                                true);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Shows the same finish dialog as isReady, guarded by finishShown; next re-arms firstCard and
     * loads another card.
     */
    private void showFinishDialog() {
        try {
            if (!this.finishShown) {
                this.finishShown = true;
                ReciteFinishDialogFragment fragment = ReciteFinishDialogFragment
                        .newInstance();
                fragment.setListener(new ReciteFinishDialogFragment.OnFinishActionListener() {
                    public final void onNextClicked() {
                        finishShown = false;
                        ReciteActivity.this.firstCard = true;
                        showNextCard();
                    }

                    public final void onExit() {
                        finishShown = false;
                        ReciteActivity.this.finish();
                    }

                    public final void onCancelClicked() {
                        finish();
                    }
                });
                fragment.show(this.getSupportFragmentManager(), "dialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing but clear hintShowing when no guide is up. With a guide up it hides it and does
     * the work skipped while it showed: timer, grid taps and alpha, overlay, speech. It then
     * stores which guide was seen.
     */
    final void resetAnswerState(int hintMode) {
        hintShowing = false;
        if (hintView != null) {
            hintView.hide();
            updateTimer();
            answerGrid.setOnItemClickListener(ReciteActivity.this);
            if (UiUtils.isHoneycombOrLater()) {
                answerGrid.setAlpha(1); // since 3.0 honeycomb
            }
            gridProgressLayout.setVisibility(View.GONE);
            answerGrid.invalidate();
            answerGrid.requestLayout();
            scrollView.invalidate();
            scrollView.requestLayout();
            speakQuestion();
            hintView = null;

            // Mode 1 records the swipe guide as seen; any other mode records the bottom-settings
            // guide as seen and scrolls down by 30.
            if (hintMode == HINT_ACTION_STARTED) {
                PreferenceStore.getInstance().setBoolean("key_recite_show_card_swp_case", true);
            } else {
                PreferenceStore.getInstance().setBoolean("key_recite_show_bottom_setting_case_none", true);

                scrollView.scrollTo(0, 30);
            }
        }
    }

    /**
     * Runs on the main looper through MessageHandler; see the message codes for what each case
     * does.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {

            case MSG_RELOAD_CARD:
                if ((this != null) && (!isFinishing())) {
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            // Each reload hides the loading layout, scrolls to the top and hides
                            // the bottom bar before the new card's texts are set.
                            loadingLayout.setVisibility(View.GONE);
                            scrollView.scrollTo(0, 0);
                            bottomLayout.setVisibility(View.INVISIBLE);
                            if (page != null) {
                                ((TextView) findViewById(R.id.pos_textView)).setText(page.questionCard.pos);
                                questionView.setText(page.questionCard.word);
                                String phon = page.questionCard.phon;
                                if (!TextUtils.isEmpty(phon)) {
                                    try {
                                        String phonetic = "";
                                        if (UiUtils.isEnglishLanguage()) {
                                            // keep only the phonetic of the selected accent
                                            Matcher matcher = ("_us_".equals(PreferenceStore.getInstance().getString("key_recite_speech_engine", "_us_"))
                                                    ? Pattern.compile("<us>(.*?)</us>") : Pattern.compile("<uk>(.*?)</uk>")).matcher(phon);
                                            // Outer matches pick the chosen accent's tag; the
                                            // inner pattern takes the text between the first ">"
                                            // and the next "<". E.g. "<us>[a]</us><uk>[b]</uk>"
                                            // with "_us_" yields "[a]"; with several outer matches
                                            // the last wins, and no match shows the raw field.
                                            while (matcher.find()) {
                                                Matcher innerMatcher = Pattern.compile(">.*?<").matcher(matcher.group());
                                                while (innerMatcher.find()) {
                                                    phonetic = innerMatcher.group(0);
                                                    if (!TextUtils.isEmpty(phonetic)) {
                                                        phonetic = phonetic.substring(1, phonetic.length() - 1);
                                                    }
                                                }
                                            }
                                            if (!TextUtils.isEmpty(phonetic)) {
                                                phoneticView.setText(Html.fromHtml(phonetic));
                                            } else {
                                                phoneticView.setText(Html.fromHtml(phon));
                                            }
                                        } else {
                                            phoneticView.setText(Html.fromHtml(phon));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    phoneticView.setText("");
                                }
                                // The status badge shows only when the card has status text, using
                                // the card's own background when one is given.
                                if (!TextUtils.isEmpty(page.questionCard.getCardStatusText())) {
                                    findViewById(R.id.question_status_layout).setVisibility(View.VISIBLE);
                                    Drawable cardStatusBackground = page.questionCard.getCardStatusBackground();
                                    if (cardStatusBackground != null) {
                                        findViewById(R.id.question_status_layout).setBackgroundDrawable(cardStatusBackground);
                                    }
                                    statusView.setText(page.questionCard.getCardStatusText());
                                } else {
                                    findViewById(R.id.question_status_layout).setVisibility(View.GONE);
                                }
                                // A new adapter each card; its getItemPosition returns
                                // POSITION_NONE, so old example pages are not reused.
                                pagerAdapter = new CardPagerAdapter(getSupportFragmentManager());
                                pager.setAdapter(pagerAdapter);
                                pagerAdapter.notifyDataSetChanged();
                                // Guide choice: swipe guide not seen gives 1; otherwise
                                // bottom-settings flag set and its "none" flag unset gives 2; else
                                // -1. E.g. both flags unset gives 1.
                                hintMode = !PreferenceStore.getInstance().getBoolean("key_recite_show_card_swp_case") ? 1
                                        : PreferenceStore.getInstance().getBoolean("key_recite_show_bottom_setting_case")
                                        && !PreferenceStore.getInstance().getBoolean("key_recite_show_bottom_setting_case_none") ? 2 : -1;
                                hintShowing = hintMode != -1;
                                if (hintShowing) {
                                    hintView = new GuideDialog(ReciteActivity.this);
                                    hintView.show(hintMode, new com.espian.showcaseview.ShowcaseViews.OnShowcaseAcknowledged() {
                                        @Override
                                        public final void onShowCaseAcknowledged() {
                                            resetAnswerState(hintMode);
                                        }
                                    });
                                } else {
                                    // With no guide, text pages start the timer now; image pages
                                    // wait for engineObserver. The question is spoken either way.
                                    if (!page.hasImage) {
                                        updateTimer();
                                    }
                                    speakQuestion();
                                    // The offline tip shows once, when images are off and the
                                    // book's word database is cached locally.
                                    if (!PreferenceStore.getInstance().getBoolean("offlineTips")
                                            && !PreferenceStore.getInstance().isReciteShowImage()
                                            && ReciteCache.hasWordsDb(PreferenceStore.getInstance().getLastLearnBookId())) {
                                        ToastHelper.showInfoToast(getApplicationContext(), getString(R.string.recite_offline_tips));
                                        PreferenceStore.getInstance().setBoolean("offlineTips", true);
                                    }
                                }
                                PreferenceStore.getInstance().setBoolean(ReciteActivity.TAG, true);
                            }
                        }
                    });
                }
                break;

            // Rebuilds the answer grid: one column for text tiles, two for image tiles, with the
            // indicator set to the example count.
            case MSG_UPDATE_CARD:
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @TargetApi(11)
                        public final void run() {
                            try {
                                int numColumns = 1;
                                if (!ReciteActivity.this.page.hasImage) {
                                    answerGrid.setVerticalSpacing(0);
                                    findViewById(R.id.grid_top_line)
                                            .setVisibility(View.VISIBLE);
                                } else {
                                    numColumns = 2;
                                    findViewById(R.id.grid_top_line).setVisibility(View.GONE);

                                    answerGrid.setVerticalSpacing(UiUtils.dipToPx(ReciteActivity.this, 8.0D));
                                }
                                if (CollectionUtils.isNotEmpty(page.questionCard.liju)) {
                                    indicatorView.setItemCount(page.questionCard.liju.size());
                                } else {
                                    indicatorView.setItemCount(0);
                                }

                                // Image pages start dimmed to 0.05 alpha, untappable and under the
                                // progress overlay; the bus is told the candidate count and
                                // engineObserver is the only observer, so its showNext event
                                // enables the grid.
                                if (page.hasImage) {
                                    answerGrid.setOnItemClickListener(null);
                                    if (UiUtils.isHoneycombOrLater()) {
                                        answerGrid.setAlpha(0.05f);
                                    }
                                    gridProgressLayout.setVisibility(View.VISIBLE);
                                    CardEventBus.getInstance().setCandidateCount(page.candidates.size());

                                    CardEventBus.getInstance().deleteObservers();
                                    CardEventBus.getInstance().addObserver(engineObserver);
                                } else {
                                    answerGrid.setOnItemClickListener(ReciteActivity.this);
                                    if (UiUtils.isHoneycombOrLater()) {
                                        answerGrid.setAlpha(1); // since 3.0 honeycomb
                                    }
                                    gridProgressLayout.setVisibility(View.GONE);
                                }

                                scrollView.invalidate();
                                scrollView.requestLayout();
                                answerGrid.invalidate();
                                answerGrid.requestLayout();
                                indicatorView.setSelectedIndex(0);
                                answerGrid.setNumColumns(numColumns);
                                // A fresh adapter per card, so tiles built for the previous card
                                // are never reused.
                                answerGrid.setAdapter(null);
                                OptionGridAdapter adapter = new ReciteActivity.OptionGridAdapter(ReciteActivity.this);
                                answerGrid.setAdapter(adapter);
                                answerGrid.setExpanded(true);
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;

            // Sent by no code in this activity; when received it shows the loading layout only
            // while an answer is being processed.
            case MSG_SHOW_LOADING:
                if (this.answering && !isFinishing()) {
                    this.loadingLayout.setVisibility(View.VISIBLE);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Order of checks: request 2 with data marks the card mastered; a right answer goes to the
     * next card; codes other than 1 and 2 only restart the timer for 3. Requests 1 or 2 without
     * data then follow answerMode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 2 && data != null) {
                skipCard();
            } else if (answeredRight) {
                showNextCard();
            } else if (requestCode != 1 && requestCode != 2) {
                if (requestCode == 3) {
                    updateTimer();
                }
            } else if (answerMode == AnswerMode.ANSWER_NEXT_BOTH_SHOW_RIGHT_AND_WRONG) {
                showNextCard();
            } else if (answerMode == AnswerMode.ANSWER_CURRENT_ONLY_SHOW_WRONG
                    || answerMode == AnswerMode.ANSWER_CURRENT_BOTH_SHOW_RIGHT_AND_WRONG) {
                // clear the answer highlighting so the card can be answered again
                int childCount = answerGrid.getChildCount();
                for (int index = 0; index < childCount; index++) {
                    View child = answerGrid.getChildAt(index);
                    if (!page.hasImage) {
                        child.setBackgroundColor(getResources().getColor(R.color.transparent));
                    } else {
                        ImageView popImage = (ImageView) child.findViewById(R.id.pop_image);
                        if (popImage != null) {
                            popImage.setVisibility(View.GONE);
                        }
                    }
                }
                answerGrid.setOnItemClickListener(this);
                updateTimer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases sound, listener, bus observers, countdown, queued tasks, speech and receivers,
     * tells the app progress changed, flushes engine counters, then returns the session result
     * with code 123.
     */
    @Override
    public void finish() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        ReciteManager.getInstance().listener = null;
        CardEventBus.getInstance().deleteObservers();
        ReciteApplication.resetCountdown(false);
        TaskRunner.getInstance().cancelAll();
        SpeechPlayer.getInstance(this).releaseAll();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(goldReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nextUnitReceiver);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.altatro.recite_progress_change"));
        ReciteManager.getInstance().addSyncObserver(SyncManager.SyncMode.SYNC_AUTO, null);
        ReciteManager.getInstance().flushCounters();
        Intent intent = new Intent();
        // showNextCard has already counted the card on screen or pending, so one is subtracted;
        // e.g. three calls report 2.
        totalRecite--;
        intent.putExtra("total_recite", totalRecite);
        intent.putExtra("answer_right", rightCount);
        intent.putExtra("answer_wrong", wrongCount);
        // A non-negative gold total picks the first message, a negative one the second; the count
        // is always sent as a positive number.
        int goldChange = GoldManager.getTotalGold();
        if (goldChange >= 0) {
            intent.putExtra("gold_info", getString(R.string.f_recite_gold_give_method1));
        } else {
            intent.putExtra("gold_info", getString(R.string.f_recite_gold_give_method2));
        }
        intent.putExtra("gold_count", Math.abs(goldChange));
        ReciteManager.getInstance();
        // Elapsed seconds split into minutes and seconds for the format; e.g. 125 seconds gives 2
        // and 5.
        long seconds = (ReciteManager.now() - startTime) / 1000L;
        intent.putExtra("total_time",
                String.format("%1$d\u5206%2$d\u79d2", Long.valueOf(seconds / 60L), Long.valueOf(seconds % 60L)));
        setResult(123, intent);
        super.finish();
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive; messages arriving after
     * it is collected are dropped.
     */
    private static final class MessageHandler extends Handler {

        private final WeakReference<ReciteActivity> ref;

        public MessageHandler(ReciteActivity act) {
            ref = new WeakReference<>(act);
        }

        @Override
        public final void handleMessage(Message message) {
            ReciteActivity activity = ref.get();
            if ((activity != null) && (message != null)) {
                activity.dispatchMessage(message);
            }
        }
    }

    /**
     * One page per example sentence of the question card, or one page when it has none; any error
     * reading the card gives no pages. Each page fragment is bound to this activity so its taps
     * reach onItemClick(int).
     */
    final class CardPagerAdapter extends FragmentStatePagerAdapter {

        public CardPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public final Fragment getItem(int position) {
            CardInfoPageFragment fragment = new CardInfoPageFragment();
            fragment.bind(position, page.questionCard, ReciteActivity.this);
            return fragment;
        }

        @Override
        public final int getCount() {
            int count;
            try {
                count = CollectionUtils.isNotEmpty(page.questionCard.liju) ? page.questionCard.liju.size() : 1;
            } catch (Exception e) {
                e.printStackTrace();
                count = 0;
            }
            return count;
        }

        // POSITION_NONE, so every page is rebuilt on notifyDataSetChanged
        @Override
        public final int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Views of a text tile: the option letter and the option text.
     */
    private class TextOptionHolder {

        TextView itemText;
        TextView tagText;

        private TextOptionHolder() {
        }
    }

    /**
     * Views of an image tile: the tile frame, the image, the right/wrong overlay and the loading
     * views.
     */
    private class ImageOptionHolder {

        View picLoadingLayout;
        View loadingLayout;
        FrameLayout contentView;
        ImageView itemImage;
        ImageView popImage;

        private ImageOptionHolder() {
        }
    }

    /**
     * One tile per candidate of the current page, built from the text or image layout according to
     * page.hasImage.
     */
    public final class OptionGridAdapter extends BaseAdapter {

        private DisplayImageOptions displayOptions;
        private Context context;
        private LayoutInflater inflater;

        public OptionGridAdapter(Context context) {
            this.context = context;
            this.inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // Images loaded by URL are kept in memory and on disk.
            this.displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        }

        @Override
        public final int getCount() {
            if (page == null) {
                return 0;
            }
            return page.candidates.size();
        }

        @Override
        public final Object getItem(int position) {
            return Integer.valueOf(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Each position is its own view type, so the grid only hands a position back its own old
         * view, which getView returns unchanged.
         */
        @Override
        public final int getItemViewType(int position) {
            return position;
        }

        @Override
        public final int getViewTypeCount() {
            return getCount();
        }

        /**
         * Maps positions 0 to 3 to A to D; any other position gets an empty letter.
         */
        private String letterFor(int idx) {
            String letter = "";
            switch (idx) {
                case 0:
                    letter = "A";
                    break;
                case 1:
                    letter = "B";
                    break;
                case 2:
                    letter = "C";
                    break;
                case 3:
                    letter = "D";
                    break;
            }
            return letter;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                if (page.hasImage) {
                    ImageOptionHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.recite_grid_item_image, null);
                        holder = new ReciteActivity.ImageOptionHolder();
                        holder.contentView = ((FrameLayout) convertView
                                .findViewById(R.id.grid_content_view));

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.contentView.getLayoutParams();
                        lp.height = (1 + itemHeight);
                        lp.width = (1 + itemWidth);

                        holder.contentView.setLayoutParams(lp);
                        holder.contentView.invalidate();
                        holder.contentView.requestLayout();

                        holder.loadingLayout = convertView.findViewById(R.id.loading_layout);
                        holder.picLoadingLayout = convertView.findViewById(R.id.pic_loading_layout);
                        holder.itemImage = ((ImageView) convertView.findViewById(R.id.item_image));
                        holder.popImage = ((ImageView) convertView.findViewById(R.id.pop_image));
                        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) holder.itemImage.getLayoutParams();
                        lp2.width = itemWidth;
                        lp2.height = itemHeight;
                        holder.itemImage.setLayoutParams(lp2);
                        holder.itemImage.invalidate();
                        FrameLayout.LayoutParams lp3 = (FrameLayout.LayoutParams) holder.popImage.getLayoutParams();
                        lp3.width = itemWidth;
                        lp3.height = itemHeight;
                        holder.popImage.setLayoutParams(lp3);
                        holder.popImage.invalidate();
                        holder.loadingLayout.setVisibility(View.GONE);
                        if (page.hasImage) {
                            holder.contentView.setBackgroundResource(R.drawable.recite_item_bg);
                            holder.picLoadingLayout.setVisibility(View.VISIBLE);
                        }

                        convertView.setTag(holder);
                    } else {
                        holder = (ImageOptionHolder) convertView.getTag();
                    }

                    holder.popImage.setVisibility(View.GONE);

                    // When the page carries exactly 4 image byte arrays, the tile is decoded from
                    // the one at its position and the bus is told it succeeded, keyed by the
                    // position, even if decoding failed.
                    if ((page.images != null) && (page.images.size() == 4)) {
                        try {

                            ByteArrayInputStream image = new ByteArrayInputStream(page.images.get(position));

                            Bitmap bitmap = BitmapFactory.decodeStream(image);
                            if (bitmap != null) {
                                holder.itemImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, itemWidth, itemHeight, true));
                                bitmap.recycle();
                                loadingLayout.setVisibility(View.GONE);
                            }


                        } catch (Exception e) {
                            e.toString();
                        }
                        CardEventBus.getInstance().notifyImageResult(String.valueOf(position), true);
                    } else {
                        final ImageOptionHolder imageHolder = holder;

                        // Otherwise the image is loaded by URL; the bus is told success or failure
                        // keyed by the URL, and on success the bitmap is scaled to the tile size.
                        ImageLoader.getInstance().loadImage(page.candidates.get(position).imageURL(), displayOptions,
                                new SimpleImageLoadingListener() {
                                    public final void onLoadingFailed(String imageUrl,
                                            View view,
                                            FailReason failReason) {
                                        CardEventBus.getInstance().notifyImageResult(imageUrl, false);
                                    }

                                    public final void onLoadingComplete(String imageUrl,
                                            View view,
                                            Bitmap bitmap) {
                                        try {
                                            CardEventBus.getInstance().notifyImageResult(imageUrl, true);
                                            imageHolder.itemImage.setImageBitmap(
                                                    Bitmap.createScaledBitmap(bitmap, itemWidth, itemHeight, true));

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    }

                } else {
                    TextOptionHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.recite_grid_item_text, null);
                        holder = new ReciteActivity.TextOptionHolder();
                        holder.itemText = ((TextView) convertView.findViewById(R.id.item_text));
                        holder.tagText = ((TextView) convertView.findViewById(R.id.tv_tag));
                        convertView.setTag(holder);
                    } else {
                        holder = (TextOptionHolder) convertView.getTag();
                    }

                    // Text tiles show the letter, e.g. "B. " for position 1, followed by the
                    // candidate's text.
                    holder.tagText.setText(letterFor(position) + ". ");
                    holder.itemText.setText(ReciteActivity.this.page.candidates.get(position).tiny);
                }
            }

            return convertView;
        }
    }
}
