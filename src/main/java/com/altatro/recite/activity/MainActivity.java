/*
 * Runs the app's home screen. On creation it records a first-run time for users who are not logged
 * in, checks for updates, registers local broadcast receivers, shows a guide once, fills in the
 * daily sentence and date, and may request an automatic sync. initViews builds the avatar, the
 * check-in icon and the current-book panel, and can start a background version check that offers
 * to download the book again. onClick routes taps to the book list, the book details, the recite
 * screen (no login is needed for three days after the install time), the profile, the daily
 * check-in and speech for the daily sentence. Book progress reaches the screen only through
 * syncHandler, which onResume and the receivers pass to ReciteManager.
 */
package com.altatro.recite.activity;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easyandroidanimations.library.AnimationListener;
import com.easyandroidanimations.library.FlipHorizontalToAnimation;
import com.easyandroidanimations.library.ShakeAnimation;
import com.espian.showcaseview.ShowcaseViews;
import com.altatro.dict.util.CommonUtils;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.ReciteApplication;
import com.altatro.recite.activity.recite.BookDetailActivity;
import com.altatro.recite.activity.recite.ReciteActivity;
import com.altatro.recite.activity.user.UserProfileActivity;
import com.altatro.recite.app.ApiClient;
import com.altatro.recite.app.DateUtils;
import com.altatro.recite.app.DownloadCallback;
import com.altatro.recite.app.AuthStore;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.SpeechPlayer;
import com.altatro.recite.app.SyncListener;
import com.altatro.recite.app.UiUtils;
import com.altatro.recite.app.UpdateChecker;
import com.altatro.recite.app.WordDownloader;
import com.altatro.recite.app.async.task.BackgroundTask;
import com.altatro.recite.app.async.task.TaskCallback;
import com.altatro.recite.app.async.task.PreExecuteTaskCallback;
import com.altatro.recite.app.async.task.TaskRunner;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.support.ReciteManager;
import com.altatro.recite.support.book.SyncManager;
import com.altatro.recite.support.book.WordDatabase;
import com.altatro.recite.support.entities.BookEntity;
import com.altatro.recite.support.entities.BookLearningInfoEntity;
import com.altatro.recite.support.service.download.DownloadHelper;
import com.altatro.recite.view.ToastHelper;
import com.altatro.recite.view.guide.GuideDialog;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves as the click listener for every view wired in initViews, and as the acknowledgement
 * callback passed to the guide dialog.
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener, ShowcaseViews.OnShowcaseAcknowledged {

    /**
     * Besides naming the class, TAG is the boolean preference key recording that the guide was
     * shown. onCreate, onShowCaseAcknowledged and the book-panel tap all set it to true.
     */
    static String TAG = MainActivity.class.getSimpleName();

    /**
     * Read only by the login-sync observer, which requests learning info again only if at least
     * 10,000 ms have passed since this value.
     */
    private long startTime;
    /**
     * Non-null while a check-in shake or flip is running. onClick returns at once while it is set,
     * and each animation's end listener sets it back to null, so taps during an animation are
     * dropped.
     */
    com.easyandroidanimations.library.Animation signAnimator;
    ImageView signView;
    TextView bookNameText;
    TextView bookInfoText;
    /**
     * Set to true by cancelling the download progress dialog. The download callback reports it
     * through isCancelled, the confirm dialog's onStart checks it, and the callback's onCancel
     * sets it back to false.
     */
    boolean syncCancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // init Bugly
        CrashReport.initCrashReport(getApplicationContext());
        // The install time is written only for a user who is not logged in and whose stored time
        // is still 0. It starts the three-day window in which onClick lets a user recite without
        // logging in.
        if (AuthStore.isLoggedIn()
                || PreferenceStore.getInstance().getAppInstallTime() != 0) {

        } else {
            PreferenceStore.getInstance().setAppInstallTime(
                    System.currentTimeMillis());
        }
        UpdateChecker checker = new UpdateChecker(this);
        checker.checkUpdateIfDue();
        // One receiver handles all three user actions. Login success starts a sync and rebuilds
        // the views, and the other two actions both take the receiver's else branch.
        IntentFilter userChangeFilter = new IntentFilter("com.altatro.login_success");
        userChangeFilter.addAction("com.altatro.login_out");
        userChangeFilter.addAction("com.altatro.change_icon");
        // These three receivers are registered here and removed in onDestroy, so unlike
        // goldReceiver they keep receiving while the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(userChangeReceiver, userChangeFilter);
        IntentFilter bookChangeFilter = new IntentFilter("com.altatro.book.change");
        LocalBroadcastManager.getInstance(this).registerReceiver(bookChangeReceiver, bookChangeFilter);
        IntentFilter progressFilter = new IntentFilter("com.altatro.recite_progress_change");
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, progressFilter);

        // The flag is written right after show, so later creations skip the guide even if the user
        // never taps the overlay.
        if (PreferenceStore.getInstance().getBoolean(TAG) == false) {
            guideDialog = new GuideDialog(this);
            // Passing this activity as the callback routes the overlay tap to
            // onShowCaseAcknowledged.
            guideDialog.show(0, this);
            PreferenceStore.getInstance().setBoolean(TAG, true);
        }
        // initViews has to run before the rest of setup, because it assigns bookNameText,
        // bookInfoText, signView and userIconView, which syncHandler and the click handlers use
        // later.
        initViews();
        final TextView proverbView = (TextView) findViewById(R.id.main_daily_content);
        final TextView transView = (TextView) findViewById(R.id.main_daily_trs);
        // The sentence cached from the last successful load is shown at once. The background
        // result below then overwrites it.
        String proverb = PreferenceStore.getInstance().getLastDailySentence();
        if (!TextUtils.isEmpty(proverb)) {
            proverbView.setText(proverb);
            transView.setText(PreferenceStore.getInstance().getLastDailyTrans());
        }
        // 设置每日一句
        TaskRunner.getInstance().execute(new BackgroundTask(new TaskCallback() {
            // Only the database read runs in the background. onResult hands the view updates to
            // runOnUiThread, which runs them at once if already on the main thread.
            @Override
            public Object doInBackground() {
                return WordDatabase.getDailyProverb();
            }

            @Override
            public void onResult(final Object result) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null result gets through the cast but fails on map.get. A result
                            // that is not a map fails the cast. Either way the exception is only
                            // printed and the cached text stays.
                            HashMap<String, String> map = (HashMap<String, String>) result;
                            proverbView.setText(map.get("proverb"));
                            transView.setText(map.get("trans"));
                            // Saving both strings makes them the cached text for the next onCreate
                            // or refreshDaily, and the sentence a tap on the daily card speaks.
                            PreferenceStore.getInstance().setLastDailySentence(map.get("proverb"));
                            PreferenceStore.getInstance().setLastDailyTrans(map.get("trans"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }));
        // 设置每日一句日期
        String language = getString(R.string.LANGUAGE);
        // The date text is split on single spaces and picked apart by position, so the layout of
        // DateUtils.formatDate per language is part of this contract. "es" needs at least four
        // tokens and the others at least three. A shorter result throws inside the try below,
        // leaving weekday, mday or month at whatever had been assigned.
        String[] daysplit = DateUtils.formatDate(language, new Date(System.currentTimeMillis())).split(" ");
        // weekday is taken before the try, so the first token still shows even when a short split
        // throws for the later positions.
        String weekday = daysplit[0];
        String mday = null;
        String month = null;
        try {
            // For "es", token 2 is skipped. The day is token 1, the month is token 3, and commas
            // are removed only from the weekday.
            if (language.equals("es")) {
                mday = daysplit[1];
                month = daysplit[3];
                weekday = weekday.replace(",", "");
            } else {
                // Every language other than "es" starts with the day at token 1 and the month at
                // token 2. Languages other than "de" and "en" keep these values unchanged.
                mday = daysplit[1];
                month = daysplit[2];
                // For "de" the month loses its dots, and the weekday loses its last character and
                // then any commas. For example, a first token of "Mai." becomes "Mai".
                if (language.equals("de")) {
                    month = month.replace(".", "");
                    weekday = daysplit[0].substring(0, daysplit[0].length() - 1);
                    weekday = weekday.replace(",", "");
                } else if (language.equals("en")) {
                    // For "en" the second token is the month and the third is the day. month must
                    // read mday before mday is reassigned; otherwise month would get the day. For
                    // example, tokens "A," "B" "C," give weekday "A", month "B" and day "C".
                    weekday = weekday.replace(",", "");
                    month = mday.replace(",", "");
                    mday = daysplit[2].replace(",", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final TextView daytxt = (TextView) findViewById(R.id.main_daily_time_day_txt);
        final TextView monthtxt = (TextView) findViewById(R.id.main_daily_time_month_txt);
        final TextView weekdaytxt = (TextView) findViewById(R.id.main_daily_time_weak_txt);
        // Text goes by layout id, not by local variable name. The weekday string goes into
        // main_daily_time_weak_txt and the month string into main_daily_time_month_txt.
        weekdaytxt.setText(weekday);
        // A null month, left by a throw above, clears the month text.
        monthtxt.setText(month);
        if (!TextUtils.isEmpty(mday)) {
            // A one-character day such as "5" is shown as "05". Longer values are shown as they
            // are. A null or empty day leaves whatever the view already held.
            daytxt.setText(mday.length() > 1 ? mday : ("0" + mday));
        }

        // An automatic sync is requested only when more than 259,200,000 ms (three days) have
        // passed since the stored value. The null observer means no progress callbacks come back.
        Long remove_owner_time = PreferenceStore.getInstance()
                .getLong("PREF_RECITE_LAST_REMOVE_OWNER_TIMER");
        if (System.currentTimeMillis() - remove_owner_time > 3 * 24 * 60 * 60 * 1000) {
            ReciteManager.getInstance().addSyncObserver(
                    SyncManager.SyncMode.SYNC_AUTO, null);
        }
    }

    /**
     * Non-null only if this instance showed the guide in onCreate. Every use checks for null
     * first.
     */
    private GuideDialog guideDialog;
    /**
     * True for two seconds after the first back press. While it is true, a second press leaves the
     * screen.
     */
    private boolean backPressed;

    /**
     * A field rather than a local, because the download callback and userChangeReceiver set its
     * image after initViews has returned.
     */
    ImageView userIconView;

    /**
     * Called from onCreate and again from the login and book-change receivers, so each call resets
     * visibility, images, text and listeners from the stored state.
     */
    @Override
    public final void initViews() {
        View bottomView = findViewById(R.id.bottom_view);
        // Below a screen height of 1800 px, the bottom area's minimum height is the start button
        // background's intrinsic height plus 5 px. On taller screens it is 190 dp converted to
        // pixels.
        int screenHeight = UiUtils.getScreenHeight(this);
        if (screenHeight < 1800) {
            bottomView.setMinimumHeight(getResources().getDrawable(R.drawable.main_start_button_bg).getIntrinsicHeight() + 5);
        } else {
            bottomView.setMinimumHeight(UiUtils.dipToPx(this, 190.0));
        }
        bottomView.invalidate();

        userIconView = (ImageView) findViewById(R.id.user_icon_image);
        // Exactly one of the two icon views is visible: the loaded avatar when logged in, the
        // default icon otherwise.
        ImageView defaultIconView = (ImageView) findViewById(R.id.user_icon_default);
        if (AuthStore.isLoggedIn()) {
            userIconView.setVisibility(View.VISIBLE);
            defaultIconView.setVisibility(View.GONE);
            // The avatar is downloaded again when the saved day-of-year differs from today or the
            // cached file is missing. For example, a saved 40 on day 41 triggers a download, and a
            // second call on day 41 after that download succeeded skips it.
            final int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getInt("key_ting_update_avatar", 0) != dayOfYear ||
                    !new File(ReciteCache.getAvatarPath()).exists()) {
                final MainActivity mainActivity = this;
                // The user id comes from the native app settings and fills the query parameter of
                // the avatar request.
                final String URL = String.format("http://api.vocab.example/api/v3/user/avatar?userid=%s",
                        JniApi.getAppSetting("tool_auth_UserId"));
                // The file is written straight to the avatar cache path. Both Picasso loads here
                // and the logout and icon-change branch of userChangeReceiver read that same path.
                ApiClient.getInstance().downloadFile(URL, ReciteCache.getAvatarPath(), false, new DownloadCallback() {

                    @Override
                    public boolean isCancelled() {
                        // Returning false means nothing here can cancel the avatar download.
                        return false;
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess() {
                        // The day stamp is written only after a successful download. A failed
                        // download therefore retries on the next initViews the same day.
                        prefs.edit().putInt("key_ting_update_avatar", dayOfYear).commit();
                        // MemoryPolicy.NO_CACHE makes Picasso skip its memory cache, so the newly
                        // written file is decoded again instead of reusing a bitmap cached for the
                        // same path.
                        Picasso.with(mainActivity)
                                .load(new File(ReciteCache.getAvatarPath())).memoryPolicy(MemoryPolicy.NO_CACHE)
                                .placeholder(R.drawable.default_user_icon).error(R.drawable.default_user_icon)
                                .into(mainActivity.userIconView);
                    }

                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onError(int message) {
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
            // This load runs at once, without waiting for a download. It shows the current cached
            // file, or the default icon if the file is missing or fails to load. A successful
            // download loads the file again in onSuccess.
            Picasso.with(MainActivity.this)
                    .load(new File(ReciteCache.getAvatarPath())).memoryPolicy(MemoryPolicy.NO_CACHE)
                    .placeholder(R.drawable.default_user_icon).error(R.drawable.default_user_icon)
                    .into(userIconView);
        } else {
            userIconView.setVisibility(View.GONE);
            defaultIconView.setVisibility(View.VISIBLE);
        }

        signView = (ImageView) findViewById(R.id.main_sign_layout);
        // onClick uses the same hasSignedInToday test to choose between a shake and a server
        // check-in.
        if (PreferenceStore.getInstance().hasSignedInToday()) {
            signView.setImageDrawable(getResources().getDrawable(R.drawable.main_icon_signed));
        } else {
            signView.setImageDrawable(getResources().getDrawable(R.drawable.main_icon_unsign));
        }
        signView.setOnClickListener(this);

        bookNameText = (TextView) findViewById(R.id.main_book_name);
        bookInfoText = (TextView) findViewById(R.id.main_book_info_text);

        // If no entity is stored for the last book id, including when the id itself is empty, the
        // code creates an empty BookEntity so the name lookup below has an object. It also hides
        // the content panel.
        String bookId = PreferenceStore.getInstance().getLastLearnBookId();
        BookEntity entity = PreferenceStore.getInstance().getBook(bookId);
        if (entity == null) {
            // force is true when no book entity is stored, so the three-day timer is skipped. The
            // GONE content panel set next is how onClick later knows that no book is set.
            checkDatabaseUpdate(true);
            entity = new BookEntity();
            findViewById(R.id.main_book_info_content_layout).setVisibility(View.GONE);
            findViewById(R.id.main_book_info_setbook_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.main_book_info_content_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.main_book_info_setbook_layout).setVisibility(View.GONE);
            checkDatabaseUpdate(false);
        }
        // When no book is stored, the new entity supplies the name, which may be null and then
        // clears the text.
        bookNameText.setText(entity.name);

        findViewById(R.id.main_book_info_layout).setOnClickListener(this);
        findViewById(R.id.main_bottom_layoutView).setOnClickListener(this);

        findViewById(R.id.main_user_icon).setOnClickListener(this);
        findViewById(R.id.user_icon_rootView).setOnClickListener(this);
        findViewById(R.id.main_daily_layout).setOnClickListener(this);
    }

    private void refreshDaily() {
        final TextView proverbView = (TextView) findViewById(R.id.main_daily_content);
        final TextView transView = (TextView) findViewById(R.id.main_daily_trs);
        String proverb = PreferenceStore.getInstance().getLastDailySentence();
        if (!TextUtils.isEmpty(proverb)) {
            proverbView.setText(proverb);
            transView.setText(PreferenceStore.getInstance().getLastDailyTrans());
        }
        // 设置每日一句
        TaskRunner.getInstance().execute(new BackgroundTask(new TaskCallback() {
            // refreshDaily repeats onCreate's daily-sentence load and date handling step for step:
            // the same cached text first, the same token positions for each language, and the same
            // saving of the loaded strings.
            @Override
            public Object doInBackground() {
                return WordDatabase.getDailyProverb();
            }

            @Override
            public void onResult(final Object result) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HashMap<String, String> map = (HashMap<String, String>) result;
                            proverbView.setText(map.get("proverb"));
                            transView.setText(map.get("trans"));
                            PreferenceStore.getInstance().setLastDailySentence(map.get("proverb"));
                            PreferenceStore.getInstance().setLastDailyTrans(map.get("trans"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }));
        // 设置每日一句日期
        String language = getString(R.string.LANGUAGE);
        // The split depends on the same formatDate layout as onCreate. A result shorter than the
        // positions read for the language throws inside the try and leaves the later fields unset.
        String[] daysplit = DateUtils.formatDate(language, new Date(System.currentTimeMillis())).split(" ");
        String weekday = daysplit[0];
        String mday = null;
        String month = null;
        try {
            if (language.equals("es")) {
                mday = daysplit[1];
                month = daysplit[3];
                weekday = weekday.replace(",", "");
            } else {
                mday = daysplit[1];
                month = daysplit[2];
                if (language.equals("de")) {
                    month = month.replace(".", "");
                    weekday = daysplit[0].substring(0, daysplit[0].length() - 1);
                    weekday = weekday.replace(",", "");
                } else if (language.equals("en")) {
                    weekday = weekday.replace(",", "");
                    month = mday.replace(",", "");
                    mday = daysplit[2].replace(",", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final TextView daytxt = (TextView) findViewById(R.id.main_daily_time_day_txt);
        final TextView monthtxt = (TextView) findViewById(R.id.main_daily_time_month_txt);
        final TextView weekdaytxt = (TextView) findViewById(R.id.main_daily_time_weak_txt);
        weekdaytxt.setText(weekday);
        monthtxt.setText(month);
        // Same padding rule as in onCreate: a single-character day gets a leading "0".
        if (!TextUtils.isEmpty(mday)) {
            daytxt.setText(mday.length() > 1 ? mday : ("0" + mday));
        }
    }

    /**
     * Two ripple images pulse, the second starting 600 ms after the first, so their rings are
     * offset. clearAnimation drops any pulse from an earlier run before a new one starts.
     */
    private void startRippleAnimation() {
        try {
            ImageView rippleA = (ImageView) findViewById(R.id.r_a);
            rippleA.clearAnimation();
            Animation pulseA = createPulseAnimation();
            rippleA.startAnimation(pulseA);
            final ImageView rippleB = (ImageView) findViewById(R.id.r_b);
            rippleB.clearAnimation();
            // new Handler() binds to the calling thread's looper, so this method has to run on the
            // main thread. The isFinishing check keeps the delayed pulse from starting on a
            // closing activity.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        Animation pulseB = createPulseAnimation();
                        rippleB.startAnimation(pulseB);
                    }
                }
            }, 600);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a new set, so each ripple view gets its own instance with its own timing.
     */
    static AnimationSet createPulseAnimation() {
        AnimationSet pulseAnimation = new AnimationSet(true);
        // The image scales from 1x to 1.2x around its center (0.5, 0.5 relative to itself) while
        // its alpha fades from 1 to 0.1, so each ring grows and fades.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1.2f, 1f,
                1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1500);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.1f);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        // The 1500 ms set duration also applies to the alpha animation, which sets no duration of
        // its own. Both children repeat without end, so the pulse runs until clearAnimation is
        // called.
        pulseAnimation.setDuration(1500);
        pulseAnimation.addAnimation(scaleAnimation);
        pulseAnimation.addAnimation(alphaAnimation);
        return pulseAnimation;
    }


    /**
     * 引导遮罩点击后关闭引导，并记录引导已显示
     */
    @Override
    public final void onShowCaseAcknowledged() {
        // Does nothing when this instance did not show the guide.
        if (guideDialog != null) {
            guideDialog.dismiss();
            PreferenceStore.getInstance().setBoolean(MainActivity.TAG, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // goldReceiver is registered on each resume and removed in onPause, so gold toasts appear
        // only while this screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(goldReceiver, new IntentFilter("com.altatro.user_gold"));
        ReciteApplication.finishAllActivities();
        // The learning info comes back as a message to syncHandler, which fills in the book text
        // and progress bar. This refreshes progress each time the screen returns, for example
        // after reciting.
        ReciteManager.sendLearningInfoFor(
                PreferenceStore.getInstance().getLastLearnBookId(), syncHandler);
        try {
            // These are the same ripple steps as startRippleAnimation, run inline on each resume
            // so the pulse starts again after the screen returns.
            ImageView rippleA = (ImageView) findViewById(R.id.r_a);
            rippleA.clearAnimation();
            Animation pulseA = createPulseAnimation();
            rippleA.startAnimation(pulseA);
            final ImageView rippleB = (ImageView) findViewById(R.id.r_b);
            rippleB.clearAnimation();
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        Animation pulseB = createPulseAnimation();
                        rippleB.startAnimation(pulseB);
                    }
                }
            }, 600);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(final View v) {
        // The branch is chosen by the tapped view's id. Ids with no branch do nothing.
        final int vId = v.getId();
        if (vId == R.id.main_book_info_text || vId == R.id.main_book_info_layout) {
            if (guideDialog != null) {
                guideDialog.dismiss();
                PreferenceStore.getInstance().setBoolean(MainActivity.TAG, true);
            }
            View contentView = findViewById(R.id.main_book_info_content_layout);
            // A GONE content panel means initViews found no stored book, so the tap opens the book
            // list instead of the details.
            if (contentView.getVisibility() == View.GONE) {
                UiUtils.startBookList(this);
            } else {
                final String bookId = PreferenceStore.getInstance().getLastLearnBookId();
                // Details open only when the word database for the last book exists on disk.
                // Otherwise an error toast is shown and the book list opens so a book can be set.
                if (ReciteCache.hasWordsDb(PreferenceStore.getInstance().getLastLearnBookId())) {
                    BookEntity entity = PreferenceStore.getInstance().getBook(bookId);
                    entity.isOnline = false;
                    startActivity(new Intent(this, BookDetailActivity.class)
                            .putExtra("show_book_entity", entity));
                } else {
                    ToastHelper.showErrorToast(getApplicationContext(),
                            getString(R.string.toast_error_needsetbook));
                    UiUtils.startBookList(this);
                }
            }
        } else if (vId == R.id.main_bottom_layoutView) {
            final String bookId = PreferenceStore.getInstance().getLastLearnBookId();
            if (!TextUtils.isEmpty(bookId)) {
                if (ReciteCache.hasWordsDb(PreferenceStore.getInstance().getLastLearnBookId())) {
                    // needLogin is decided like this. Logged in: false. Not logged in, with
                    // install time t set and now minus t under 259,200,000 ms: false. For example,
                    // two days gives 172,800,000 ms and reciting starts. Not logged in past three
                    // days, or with install time 0: true.
                    boolean needLogin = true;
                    PreferenceStore pref = PreferenceStore.getInstance();
                    // 支持不用登录直接使用
                    if (!AuthStore.isLoggedIn()
                            && pref.getAppInstallTime() != 0) {
                        if (System.currentTimeMillis()
                                - pref.getAppInstallTime() < 3 * 24 * 60 * 60 * 1000) {
                            needLogin = false;
                        }
                    } else {
                        needLogin = false;
                    }
                    // Confirming the dialog opens the login screen through onStart. onFinish does
                    // nothing, so declining just closes the dialog.
                    if (needLogin) {
                        final MainActivity activity = this;
                        UiUtils.showConfirmDialog(this, getString(R.string.needlogin_title),
                                getString(R.string.needlogin_msg), new SyncListener() {

                                    @Override
                                    public void onStart() {
                                        UiUtils.startLogin(activity);
                                    }

                                    @Override
                                    public void onFinish() {
                                    }
                                });
                    } else {
                        // onActivityResult matches request code 123 to read the recite summary.
                        startActivityForResult(new Intent(MainActivity.this, ReciteActivity.class), 123);
                    }
                } else {
                    ToastHelper.showErrorToast(getApplicationContext(),
                            getString(R.string.toast_error_needsetbook));
                    UiUtils.startBookList(this);
                }
            } else {
                UiUtils.startBookList(this);
            }
        } else if (vId == R.id.main_user_icon
                || vId == R.id.user_icon_rootView) {
            // Only hides the guide overlay before the profile opens.
            if (guideDialog != null) {
                guideDialog.hideGuide();
            }
            startActivity(new Intent(MainActivity.this,
                    UserProfileActivity.class));
        } else if (vId == R.id.main_sign_layout) {
            if (!AuthStore.isLoggedIn()) {
                ToastHelper.showErrorToast(getApplicationContext(),
                        getString(R.string.toast_error_needlogin));
                UiUtils.startLogin(this);
            } else {
                // A tap during a running shake or flip is ignored until that animation's end
                // listener clears signAnimator.
                if (signAnimator != null) {
                    return;
                }
                // Already checked in today: one 100 ms shake, then a toast showing the app name
                // and the total number of sign-in days.
                if (PreferenceStore.getInstance().hasSignedInToday()) {
                    final View view = v;
                    signAnimator = new ShakeAnimation(v).setNumOfShakes(1)
                            .setDuration(100L).setListener(new AnimationListener() {
                                @Override
                                public void onAnimationEnd() {
                                    view.setVisibility(View.VISIBLE);
                                    signAnimator = null;
                                    ToastHelper.showInfoToast(getApplicationContext(),
                                            String.format(getString(R.string.main_sign_toast_format),
                                                    getString(R.string.app_name), PreferenceStore
                                                            .getInstance().getTotalSignDays()));
                                }
                            });
                    signAnimator.animate();
                } else {
                    // A new check-in goes to the server on a background task, with a progress
                    // dialog shown first. Cancelling that dialog calls cancelAll, which cancels
                    // every task in TaskRunner, not only this one.
                    TaskRunner.getInstance().execute(
                            new BackgroundTask(new PreExecuteTaskCallback() {

                                @Override
                                public void onPreExecute() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showProgressDialog(MainActivity.this, null, new DialogInterface.OnCancelListener() {

                                                @Override
                                                public void onCancel(
                                                        DialogInterface dialog) {
                                                    TaskRunner.getInstance().cancelAll();
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public Object doInBackground() {
                                    return ReciteApi.checkIn();
                                }

                                @Override
                                public void onResult(final Object obj) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgressDialog();
                                            // The result is cast to Boolean. True plays a
                                            // five-half-turn flip and then shows the signed icon.
                                            // False shows an error toast and a short shake, and
                                            // the icon stays unsigned.
                                            if ((Boolean) obj) {
                                                final View view = v;
                                                signAnimator = new FlipHorizontalToAnimation(view)
                                                        .setFlipToView(view)
                                                        .setHalfTurns(5)
                                                        .setInterpolator(new LinearInterpolator())
                                                        .setListener(new AnimationListener() {
                                                            @Override
                                                            public void onAnimationEnd() {
                                                                signView.setImageDrawable(getResources().getDrawable(R.drawable.main_icon_signed));
                                                                view.setVisibility(View.VISIBLE);
                                                                signAnimator = null;
                                                                // The sign time is saved only when the flip
                                                                // finishes, after the server reported success.
                                                                PreferenceStore.getInstance().setLastSignTime(System.currentTimeMillis());
                                                            }
                                                        });
                                                signAnimator.animate();
                                            } else {
                                                ToastHelper.showErrorToast(getApplicationContext(),
                                                        getString(R.string.toast_error));
                                                final View view = v;
                                                signAnimator = new ShakeAnimation(view).setNumOfShakes(1)
                                                        .setDuration(100L).setListener(new AnimationListener() {
                                                            @Override
                                                            public void onAnimationEnd() {
                                                                view.setVisibility(View.VISIBLE);
                                                                signAnimator = null;

                                                            }
                                                        });
                                                signAnimator.animate();
                                            }
                                        }
                                    });
                                }
                            }));
                }
            }
        } else if (vId == R.id.main_daily_layout) {
            // A tap on the daily card speaks the cached sentence. Nothing happens before any
            // sentence has been loaded.
            if (!TextUtils.isEmpty(PreferenceStore.getInstance().getLastDailySentence())) {
                SpeechPlayer.getInstance(this).speak(PreferenceStore.getInstance().getLastDailySentence(), true);
            }
        }
    }

    /**
     * 1000 * 60 * 60 * 24 * 3 is 259,200,000 ms, small enough for int arithmetic. It is the same
     * three-day span written as a literal in onCreate and onClick.
     */
    private final static long TIME_OUT = 1000 * 60 * 60 * 24 * 3; //毫秒 3天


    /**
     * Runs when forced or when the three-day timer has run out, and in either case only while a
     * network is available.
     */
    private void checkDatabaseUpdate(boolean force) {
        Long last_check_db_time = PreferenceStore.getInstance().getLong("key_recite_last_check_ver_time");
        //本地无词库也要强制检测一次
        if ((force || System.currentTimeMillis() - last_check_db_time >= TIME_OUT) && CommonUtils.isActiveNetworkAvailable()) {
            final String bookId = PreferenceStore.getInstance().getLastLearnBookId();
            // Only a non-null book id of at least 10 characters is checked. A shorter id skips the
            // network calls.
            if (bookId != null && bookId.length() >= 10) {
                // Both version lookups run on a plain thread, so nothing here blocks the main
                // thread. Every UI change from this thread goes through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String version = ReciteApi.getUpdatedTime(bookId, "words.db");
                        final String imagesVersion = ReciteApi.getUpdatedTime(bookId, "images.db");
                        if (version != null) {
                            // The check time is stored only when the server returned a words
                            // version. A failed lookup therefore leaves the three-day timer
                            // unchanged, and the check runs again on the next initViews.
                            PreferenceStore.getInstance().setLong("key_recite_last_check_ver_time", System.currentTimeMillis());
                            // Local versions are read from the book's own database files for the
                            // same two names as the remote lookups.
                            String current_ver = WordDatabase.getUpdatedTime(bookId, "words.db");
                            String current_img_ver = WordDatabase.getUpdatedTime(bookId, "images.db");
                            // A dialog is offered when the local words version is known and
                            // differs from the remote one, or when both image versions are known
                            // and differ. A null local version never triggers it. For example,
                            // equal words versions with remote images "i3" and local "i2" still
                            // offer the dialog.
                            if (((current_ver != null && !version.equals(current_ver))
                                    || (imagesVersion != null
                                    && current_img_ver != null && !imagesVersion.equals(current_img_ver)))
                                    && !isFinishing()) {
                                final String remoteImages = imagesVersion;
                                final String localImages = current_img_ver;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UiUtils.showConfirmDialog(MainActivity.this, getString(R.string.fetch_title),
                                                getString(R.string.fetch_words_msg),
                                                new SyncListener() {

                                                    @Override
                                                    public void onStart() {
                                                        // After a cancel from the progress dialog,
                                                        // syncCancelled stays true until the downloader
                                                        // calls onCancel. While it is true, confirming
                                                        // starts nothing.
                                                        if (syncCancelled) {
                                                            return;
                                                        }
                                                        // The image database is queued through
                                                        // DownloadHelper only when both image versions are
                                                        // known and differ. The words download below starts
                                                        // whenever the dialog is confirmed.
                                                        if (remoteImages != null && localImages != null && !remoteImages.equals(localImages)) {
                                                            DownloadHelper.addDownload(MainActivity.this,
                                                                    PreferenceStore.getInstance().getBook(bookId));
                                                        }
                                                        final WordDownloader downloader = new WordDownloader();
                                                        downloader.download(
                                                                bookId,
                                                                true,
                                                                new DownloadCallback() {
                                                                    @Override
                                                                    public boolean isCancelled() {
                                                                        // Reports the flag that the progress dialog's cancel
                                                                        // listener sets.
                                                                        return syncCancelled;
                                                                    }

                                                                    @Override
                                                                    public void onStart() {
                                                                        MainActivity.this.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // Cancelling this dialog only sets syncCancelled.
                                                                                // Stopping the download depends on the downloader
                                                                                // checking isCancelled.
                                                                                showHorizontalProgressDialog(
                                                                                        getString(R.string.download_book_title),
                                                                                        new DialogInterface.OnCancelListener() {
                                                                                            @Override
                                                                                            public void onCancel(
                                                                                                    DialogInterface dialog) {
                                                                                                syncCancelled = true;
                                                                                            }
                                                                                        });
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void onSuccess() {
                                                                        MainActivity.this.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                try {
                                                                                    // The isFinishing check skips dialog and view work
                                                                                    // on a closing activity. Any exception is printed,
                                                                                    // so a failure here never leaves this Runnable.
                                                                                    if (!isFinishing()) {
                                                                                        dismissProgressDialog();
                                                                                        ToastHelper.showOkToast(getApplicationContext(),
                                                                                                getString(R.string.download_book_success));
                                                                                        // Book info is read again from the downloaded
                                                                                        // database. A non-null entity shows the content
                                                                                        // panel and the new name, undoing the no-book layout
                                                                                        // from initViews.
                                                                                        BookEntity entity = WordDatabase.readBookInfo(bookId);
                                                                                        if (entity != null) {
                                                                                            findViewById(R.id.main_book_info_content_layout).setVisibility(View.VISIBLE);
                                                                                            findViewById(R.id.main_book_info_setbook_layout).setVisibility(View.GONE);
                                                                                            bookNameText.setText(entity.name);
                                                                                        }
                                                                                    }
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void onProgress(final int progress) {
                                                                        MainActivity.this.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // Each progress value is passed unchanged to the
                                                                                // base class on the main thread.
                                                                                updateProgress(progress);
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void onError(int message) {
                                                                        MainActivity.this.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                dismissProgressDialog();
                                                                                ToastHelper.showErrorToast(
                                                                                        getApplicationContext(),
                                                                                        getString(R.string.download_book_fail));
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void onCancel() {
                                                                        // Resetting the flag lets a later confirmation start
                                                                        // a download again. The downloader is then
                                                                        // cancelled.
                                                                        syncCancelled = false;
                                                                        downloader.cancel();
                                                                    }
                                                                });
                                                    }

                                                    @Override
                                                    public void onFinish() {

                                                    }
                                                });
                                    }
                                });
                            }
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Double-press to leave. The first press shows a toast and opens a 2000 ms window, and a
        // second press inside it runs the default back action. For example, presses 1.5 s apart
        // leave the screen, while presses 2.5 s apart each only show the toast.
        if (backPressed) {
            super.onBackPressed();
        } else {
            backPressed = true;
            Toast.makeText(this,
                    getString(R.string.double_click),
                    Toast.LENGTH_SHORT).show();
            final MainActivity activity = this;
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.backPressed = false;
                }
            }, 2 * 1000);
        }
    }

    /**
     * Login success starts an automatic sync with a progress observer and rebuilds the views. The
     * other two registered actions, logout and icon change, restart the install time and reload
     * the avatar from the cache file.
     */
    private BroadcastReceiver userChangeReceiver = new BroadcastReceiver() {
        @Override
        final public void onReceive(Context context, Intent intent) {
            new StringBuilder("MainActivity userChangeReceiver ").append(intent.getAction());
            if ("com.altatro.login_success".equals(intent.getAction())) {
                final MainActivity activity = MainActivity.this;
                // The observer runs on every sync progress update. The info is requested again
                // once total is 0 or less, or completed has reached total (for example 5 of 5),
                // and at least 10,000 ms have passed since startTime.
                ReciteManager.getInstance().addSyncObserver(
                        SyncManager.SyncMode.SYNC_AUTO, new Observer() {
                            @Override
                            public void update(Observable observable, final Object data) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SyncManager.SyncProgress progress = (SyncManager.SyncProgress) data;
                                        String.format("Sync progress changed.  Completed: %d Total: %d", progress.completed, progress.total);
                                        if ((progress.total <= 0 || progress.completed >= progress.total)
                                                && System.currentTimeMillis() - startTime >= 10000) {
                                            ReciteManager.getInstance().sendLearningInfo(syncHandler);
                                        }
                                    }
                                });
                            }
                        });
                // initViews is posted rather than called directly, so it runs after this receiver
                // returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        initViews();
                    }
                });
            } else {
                // Setting the install time to now restarts the three-day window in which onClick
                // lets a user recite without logging in.
                PreferenceStore.getInstance().setAppInstallTime(System.currentTimeMillis());
                try {
                    // BitmapFactory.decodeFile returns null for a missing or unreadable file.
                    // setImageBitmap(null) then clears the icon.
                    Bitmap bitmap = BitmapFactory.decodeFile(ReciteCache.getAvatarPath());
                    userIconView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Built by a field initializer, so it is bound to the looper of the thread that creates the
     * activity. Every message is expected to carry a BookLearningInfoEntity in obj.
     */
    Handler syncHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The cast fails for any other obj type. Nothing here catches that, unlike the
                    // receivers that call sendLearningInfo.
                    BookLearningInfoEntity info = (BookLearningInfoEntity) msg.obj;
                    // Each of the three values is wrapped in a color font tag and then placed in
                    // the format string in order: last unit, new cards in the current unit, cards
                    // pending today. Html.fromHtml then renders the tags.
                    String text = String.format(JniApi.appcontext.getString(R.string.main_book_info_unit_format),
                            "<font color=\"#77f6f8\">" + info.lastUnit + "</font>",
                            "<font color=\"#77f6f8\">" + info.currentUnitNewCardCount + "</font>",
                            "<font color=\"#77f6f8\">" + info.todayPendingCardCount + "</font>");
                    bookInfoText.setText(Html.fromHtml(text));
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.main_study_progress);
                    // The bar's maximum is 10000, so a progress of 0 to 1 maps to hundredths of a
                    // percent. For example, 0.4567 sets the bar to 4567 and the text to "45.67%".
                    // With no locale given, the format uses the default locale's decimal
                    // separator.
                    progressBar.setMax(10000);
                    progressBar.setProgress((new Double(10000 * info.learningProgress())).intValue());
                    ((TextView) findViewById(R.id.main_study_progress_txt)).
                            setText(String.format("%.2f", info.learningProgress() * 100) + "%");
                }
            });

        }
    };

    /**
     * Rebuilds the whole screen and then requests fresh learning info. An exception from either
     * step is only printed.
     */
    private BroadcastReceiver bookChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                initViews();
                ReciteManager.getInstance().sendLearningInfo(syncHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //根据进度更新或发送请求更新主界面的书籍进度信息
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only a new learning-info request is made. syncHandler applies the result when it
                // arrives.
                ReciteManager.getInstance().sendLearningInfo(syncHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver goldReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The amount is read from an extra whose key equals the action name. A missing
                // extra defaults to 0.
                int gold = intent.getIntExtra("com.altatro.user_gold", 0);
                // Only a positive amount shows a toast. Zero and negative values are ignored.
                if (gold > 0) {
                    ToastHelper.showInfoToast(
                            context, String.format(
                                    getString(R.string.usergold_toast_format), gold));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // cancelAll applies to all of TaskRunner, so a daily-sentence load or check-in still
        // running is cancelled when this screen leaves the foreground.
        TaskRunner.getInstance().cancelAll();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(goldReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the three receivers registered in onCreate. goldReceiver was already removed in
        // the matching onPause.
        TaskRunner.getInstance().cancelAll();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bookChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 123 with result data are handled. A result with no data
        // shows nothing.
        if (requestCode == 123 && data != null) {
            Bundle bundle = data.getExtras();
            // The summary dialog appears only when at least one word was recited. The six extras
            // fill the format string in order: total, right, wrong, gold info, gold count and
            // total time.
            if (bundle.getInt("total_recite") > 0) {
                UiUtils.showMessageDialog(
                        this,
                        String.format(
                                getString(R.string.f_recite_finish_info),
                                bundle.getInt("total_recite"),
                                bundle.getInt("answer_right"),
                                bundle.getInt("answer_wrong"),
                                bundle.getString("gold_info"),
                                bundle.getInt("gold_count"),
                                bundle.getString("total_time")));
            }
        }
    }

}
