/*
 * Shows the detail screen for one word book: its description, four progress counters, a 30-point
 * learning chart, and the download and purchase controls. onCreate registers a local broadcast
 * receiver and a download observer, and onDestroy removes both. initViews then validates the book
 * from the intent and splits on isOnline: local books get share, refresh and download controls,
 * while online books get a start button. Background work posts download state and learning info as
 * Messages to ActivityHandler, which applies them on the main thread. When the words database is
 * missing, the start, card-list and download-prompt paths go through startPurchaseFlow, which ends
 * in startDownload or buyAndStart; their success paths open the recite or card-list screen
 * according to an action code.
 */
package com.altatro.recite.activity.recite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.altatro.dict.util.JniApi;
import com.altatro.dict.util.ListUtils;
import com.altatro.recite.R;
import com.altatro.recite.ReciteApplication;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.activity.user.BuyGoldActivity;
import com.altatro.recite.activity.user.CacheManageActivity;
import com.altatro.recite.activity.user.LoginActivity;
import com.altatro.recite.app.AuthStore;
import com.altatro.recite.app.DownloadCallback;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.ShareManager;
import com.altatro.recite.app.SyncListener;
import com.altatro.recite.app.UiUtils;
import com.altatro.recite.app.WordDownloader;
import com.altatro.recite.app.WordSyncer;
import com.altatro.recite.app.async.task.BackgroundTask;
import com.altatro.recite.app.async.task.TaskCallback;
import com.altatro.recite.app.async.task.TaskRunner;
import com.altatro.recite.payment.AlipayPayment;
import com.altatro.recite.payment.AlipayResult;
import com.altatro.recite.payment.PayOrderInfo;
import com.altatro.recite.support.GoldManager;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.support.ReciteManager;
import com.altatro.recite.support.book.SyncManager;
import com.altatro.recite.support.entities.BookEntity;
import com.altatro.recite.support.entities.BookLearningInfoEntity;
import com.altatro.recite.support.service.download.DownloadObserver;
import com.altatro.recite.support.service.download.DownloadObservable;
import com.altatro.recite.support.service.download.DownloadTask;
import com.altatro.recite.view.DoubleTapView;
import com.altatro.recite.view.TextViewWithCircleProgress;
import com.altatro.recite.view.ToastHelper;
import com.altatro.recite.view.ValueMarkerView;
import com.altatro.recite.view.guide.GuideDialog;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.umeng.socialize.bean.SocializeSession;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the card list, the start or share button, the right menu and refresh, and
 * dispatches on the clicked view's id.
 */
public class BookDetailActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	/**
	 * These are filled only by LEARN_INFO_WHAT messages in handleDownloadMessage, and getShareText
	 * reads their text back; they stay null when initViews finishes early on an invalid book.
	 */
	private TextViewWithCircleProgress unitText, todayLearnText, totalLearnText,
			matureText;
	private LineChart lineChart;
	/**
	 * Reacts only when the broadcast's show_book_id extra equals this book's id, and then re-posts
	 * the cached download state so the download panel redraws.
	 */
	private BroadcastReceiver imageFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The Handler binds to the looper of the thread running onReceive, so the id check and
			// the status post run later on that same looper.
			new Handler().post(new Runnable() {
				public void run() {
					if (!TextUtils.isEmpty(intent
							.getStringExtra("show_book_id"))
							&& intent.getStringExtra("show_book_id").equals(
									book.id)) {
						postDownloadStatus(book);
					}
				}
			});
		}
	};
	/**
	 * Read from the "show_book_entity" extra; most methods dereference it without a check because
	 * initViews finishes the screen unless it has a usable id.
	 */
	BookEntity book;

	private static final String TAG = BookDetailActivity.class.getSimpleName();
	TextView downloadingProgressText;
	private TextView downloadingTitleText;

	/**
	 * Created in initDataLoader; postDownloadStatus sends through it, so a status post made before
	 * that point throws and is caught there.
	 */
	ActivityHandler messageHandler;
	/**
	 * True while DownloadConfirmRunnable's dialog is up, and reset to false by either of its
	 * buttons; the download observer uses it to decide between updating the panel and dismissing
	 * the dialog.
	 */
	boolean downloadInBackground = false;
	/**
	 * Set when the user cancels the progress dialog, reported to WordDownloader through
	 * isCancelled, and cleared in startDownload's onCancel.
	 */
	boolean downloadCancelled = false;
	/**
	 * handleDownloadMessage switches on these what codes, and postDownloadStatus stamps
	 * DOWNLOAD_INFO_WHAT. The state values are compared with arg1 from
	 * ReciteCache.getDownloadState, where state 0 is handled as a literal case.
	 */
	private static final int LEARN_INFO_WHAT = 0X0A;
	private static final int DOWNLOAD_INFO_WHAT = 0X05;
	private static final int DOWNLOAD_STATE_DOWNLOADING = 0X01;
	private static final int DOWNLOAD_STATE_PAUSED = 0X02;
	private static final int DOWNLOAD_STATE_DONE = 0X03;
	/**
	 * While this is true, startPurchaseFlow returns at once. It is set together with
	 * downloadCancelled when a progress dialog is cancelled, and only startDownload's onCancel
	 * callback clears it.
	 */
	boolean actionCancelled = false; // user cancel action to start download

	private boolean tipShown = false;

	/**
	 * Shown once per install because the preference keyed by TAG is set right after showing;
	 * onPause dismisses it and drops the reference.
	 */
	private GuideDialog tipView;
	/**
	 * Built lazily on the first refresh tap and then reused, so later taps register the same
	 * instance again instead of a new one.
	 */
	private Observer syncObserver;

	/**
	 * pushActivity pairs with popActivity in onDestroy, and the receiver and observer added here
	 * pair with removals there; they are added even when initViews finishes the screen, and
	 * onDestroy still removes them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_detail);
		ReciteApplication.pushActivity(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				imageFinishReceiver,
				new IntentFilter("com.altatro.book.download.image_finish"));
		initViews();
		DownloadObservable.getInstance().addObserver(downloadListener);
	}

	/**
	 * For a book with an empty id or the id "-", this calls finish and skips every view setup,
	 * which leaves the counters, chart and messageHandler null.
	 */
	@Override
	public final void initViews() {
		book = (BookEntity) getIntent().getExtras().getParcelable(
				"show_book_entity");
		if (book != null && !TextUtils.isEmpty(book.id)
				&& !"-".equals(book.id)) {
			setTitleText(book.name);
			ExpandableTextView tv = (ExpandableTextView) findViewById(R.id.expand_text_view);
			tv.setText(book.desc);
			// book数据
			unitText = (TextViewWithCircleProgress) findViewById(R.id.book_detail_unit_text);
			todayLearnText = (TextViewWithCircleProgress) findViewById(R.id.book_detail_today_learn_text);
			totalLearnText = (TextViewWithCircleProgress) findViewById(R.id.book_detail_total_learn_text);
			matureText = (TextViewWithCircleProgress) findViewById(R.id.book_detail_mature_text);

			findViewById(R.id.book_start_review_layout)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.book_start_review_layout)
					.setOnClickListener(this);

			DoubleTapView cardView = (DoubleTapView) findViewById(R.id.book_detail_desc_layout);
			cardView.setDoubleTapListener(new DoubleTapView.DoubleTapListener() {
				@Override
				public void onDoubleTap() {
					if (book != null && !TextUtils.isEmpty(book.desc)) {
						showTextDialog(book.desc);
					}
				}
			});

			// 判断需要分享有图标状态
			ImageView startBt = (ImageView) findViewById(R.id.book_detail_bt_img);
			TextView startBtText = (TextView) findViewById(R.id.book_detail_bt_text);
			if (!book.isOnline) {
				// 设置选中book
				ReciteManager.getInstance().switchBook(book.id);
				// 右侧菜单
				setRightLayout(
						R.layout.book_detail_right_layout, this);

				startBt.setImageDrawable(getResources().getDrawable(
						R.drawable.book_detail_share));
				startBtText.setText(getString(R.string.book_detail_share));
				if (!PreferenceStore.getInstance().getBoolean(TAG)) {
					tipView = new GuideDialog(this);
					tipView.show();
					PreferenceStore.getInstance().setBoolean(TAG, true);
				}
			} else {
				hideRightLayout();
				startBt.setImageDrawable(getResources().getDrawable(
						R.drawable.main_bt_left_icon));
				startBtText.setText(getString(R.string.main_start_review));
			}

			// initChart must run before initDataLoader: the chart field has to exist before
			// setChartData is used, and initDataLoader creates messageHandler before queuing the
			// status post.
			initChart();

			// 加载数据
			initDataLoader();

			findViewById(R.id.book_detail_showCardList_layout)
					.setOnClickListener(this);

			// 在线用户没有刷新等内容
			if (book.isOnline) {
				findViewById(R.id.book_detail_showCardList_layout)
						.setVisibility(View.GONE);
				findViewById(R.id.book_detail_refresh_layout)
						.setVisibility(View.GONE);
				findViewById(R.id.refresh_layout).setVisibility(
						View.GONE);
				findViewById(R.id.book_download_res_layout)
						.setVisibility(View.GONE);
			} else {
				findViewById(R.id.book_detail_refresh_layout)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.refresh_layout).setVisibility(
						View.VISIBLE);// 增加刷新按钮
				findViewById(R.id.book_detail_refresh_layout)
						.setOnClickListener(this);
			}

		} else {
			// book内容错误
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Each branch below that finds no words database calls startPurchaseFlow with an action
		// code. startDownload's onSuccess reads that code: 3 reopens the card list, 2 the recite
		// screen.
		if (viewId == R.id.book_detail_showCardList_layout) {
			// 学习卡片列表
			if (!ReciteCache.hasWordsDb(book.id)) {
				startPurchaseFlow(3);
			} else {
				UiUtils.startCardList(this, book.id,
						((TextView) findViewById(R.id.top_center_view))
								.getText().toString());
			}
		} else if (viewId == R.id.book_start_review_layout) {
			// 右侧的button
			if (book.isOnline) {
				if (!ReciteCache.hasWordsDb(book.id)) {
					startPurchaseFlow(2);
				} else {
					// For a customized book, buyAndStart fetches and syncs the words, and the sync
					// reports back to payHandler, which then opens the recite screen.
					if (book.isCustomizeBook()) {
						// 如果自定义book，需要先取一次内容
						buyAndStart();
					} else {
						openReciteScreen();
					}
				}
			} else {
				// share单词
				ShareManager shareManager = ShareManager.getInstance(this);
				String shareText = getShareText();
				shareManager.shareContent(getString(R.string.app_name), shareText,
						shareText, getString(R.string.app_download_url), null);
				shareManager.setSharePlatforms();
				shareManager.setCallbackListener(new SocializeListeners.SnsPostListener() {
					@Override
					public void onStart() {

					}

					@Override
					public void onComplete(int stCode, SocializeSession sEntity) {
						// Only status code 200 can earn the daily share reward.
						if (stCode == 200) {
							final long last_share = PreferenceStore
									.getInstance().getLong("last_share");
							// 如果今天没有分享，则奖励金豆
							if (last_share == 0
									|| !DateUtils.isToday(last_share)) {
								// addGold runs on a worker thread; the toast and the last_share
								// timestamp are applied back on the UI thread. They only happen
								// when addGold returns true, so a failed grant leaves the day open
								// for another try.
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											if (GoldManager.addGold(2, 3)) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														ToastHelper
																.showInfoToast(
																		getApplicationContext(),
																		String.format(
																				getString(R.string.usergold_toast_format),
																				2));
														PreferenceStore
																.getInstance()
																.setLong(
																		"last_share",
																		System.currentTimeMillis());
													}
												});
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).start();

							}
						}
					}
				});
				shareManager.openShareBoard();
			}

		} else if (viewId == R.id.book_detail_right_rootview) {
			UiUtils.showRightMenu(this);
		} else if (viewId == R.id.book_detail_refresh_layout) {
			// 是否已登录
			if (AuthStore.isLoggedIn()) {
				// 进度条提示
				showProgressDialog(this, getString(R.string.sync_msg), null);
				if (syncObserver == null) {
					syncObserver = new Observer() {
						@Override
						public void update(Observable observable, Object data) {
							// The observer only touches the dialog while progressDialog exists,
							// and it casts data to SyncProgress. A finished sync dismisses the
							// dialog and toasts; a running one appends completed/total, so 3 of 10
							// shows as "3/10".
							if (progressDialog != null) {
								final SyncManager.SyncProgress progress = (SyncManager.SyncProgress) data;
								runOnUiThread(new Runnable() {
									public void run() {
										if (!progress.running) {
											progressDialog.dismiss();
											ToastHelper
													.showInfoToast(
															getApplicationContext(),
															getString(R.string.sync_complete));
										} else {
											progressDialog.setMessage(getString(R.string.sync_msg)
													+ String.format(
															"%1$d/%2$d",
															progress.completed,
															progress.total));
										}
									};
								});
							}
						}
					};
				}
				ReciteManager.getInstance().addSyncObserver(
						SyncManager.SyncMode.SYNC_MANUAL, syncObserver);
				if (book.isCustomizeBook()) {
					// Customized books also start a word sync here, passing a null handler.
					new WordSyncer().syncWords(book.id, null);
				}
			} else {
				// 到登录页面
				Intent login_intent = new Intent(this, LoginActivity.class);
				startActivity(login_intent);
			}
		}
	}

	/**
	 * 启动学习
	 */
	final void openReciteScreen() {
		{
			// 保存上次学习的book
			PreferenceStore.getInstance().setLastLearnBookId(book.id);
			Intent intent = new Intent("com.altatro.book.change");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			ReciteApplication.finishAllActivities();
			Intent i = new Intent(BookDetailActivity.this,
					ReciteActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Codes come from the callers: 1 from the download prompt in initDataLoader, 2 from the start
	 * button and 3 from the card list. The code is passed unchanged to startDownload, directly or
	 * through payHandler, the redeem dialog or the payment dialog.
	 */
	private void startPurchaseFlow(final int action) {
		if (actionCancelled) {
			return;
		}
		// Customized books never reach startDownload from here: they go through buyAndStart, which
		// asks for confirmation first only when needPurchase is true.
		if (book.isCustomizeBook()) {
			if (book.needPurchase()) {
				UiUtils.showConfirmDialog(
						this,
						getString(R.string.buy_book_conform_title),
						getString(R.string.buy_book_conform_msg), new SyncListener() {
							@Override
							public void onStart() {
								// begin fetch
								buyAndStart();
							}

							@Override
							public void onFinish() {
								// cancel.

							}
						});
			} else {
				buyAndStart();
			}
		} else {
			if (book.needPurchase()) {
				if (!AuthStore.isLoggedIn()) { // not login.
					// A paid book needs a login, so all tracked activities are finished and the
					// login screen is opened.
					ReciteApplication.finishAllActivities();
					UiUtils.startLogin(this);
				} else {
					final AlertDialog alert = new AlertDialog.Builder(this)
							.create();
					alert.setTitle(getString(R.string.buy_book_conform_title));
					alert.setMessage(getString(R.string.buy_book_conform_msg));
					alert.setButton(AlertDialog.BUTTON_POSITIVE,
							getString(R.string.buy_book_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 选择购买
									try {
										alert.dismiss();
										// A positive price starts the payment on a new thread,
										// with the result reported to payHandler. A price of 0 or
										// less skips payment and downloads at once.
										if (book.price > 0) {
											// need alipay payment.
											Runnable payRunnable;
											final PayOrderInfo orderinfo = new PayOrderInfo();
											orderinfo.setSubject(getString(R.string.app_name)
													+ " - " + book.name);
											orderinfo
													.setPrice(book.price);
											// The order body carries the book id after a
											// "recitebook|" prefix, for example "recitebook|42"
											// for id 42.
											orderinfo
													.setBody("recitebook|" + book.id);
											payRunnable = new Runnable() {
												public void run() {
													AlipayPayment.pay2(
															BookDetailActivity.this,
															orderinfo,
															payHandler);
												}
											};
											Thread payThread = new Thread(
													payRunnable);
											payThread.start();
										} else {
											startDownload(action);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
					// Redeeming keeps the same action code, so a successful redeem continues just
					// as a purchase would.
					alert.setButton(AlertDialog.BUTTON_NEUTRAL,
							getString(R.string.dialog_redeem_book),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										alert.dismiss();
										showRedeemDialog(action); // 展示兑换学习包对话框。
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
					alert.setButton(AlertDialog.BUTTON_NEGATIVE,
							getString(R.string.dialog_button_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										alert.dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							});
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {

						}
					});
					alert.show();
				}
			} else {
				startDownload(action);
			}
		}
	}

	/**
	 * The handler must exist before the background task runs, since postDownloadStatus and
	 * sendLearningInfoFor both deliver through it.
	 */
	private void initDataLoader() {
		// 加载数据
		messageHandler = new ActivityHandler(this);
		BackgroundTask downloadStatusMonitor = new BackgroundTask(
				new TaskCallback() {

					@Override
					public void onResult(Object result) {

					}

					@Override
					public Object doInBackground() {
						postDownloadStatus(book);
						ReciteManager.sendLearningInfoFor(book.id,
								messageHandler);
						return null;
					}
				});
		TaskRunner.getInstance().execute(downloadStatusMonitor);
		// A local book without a words database prompts for download; choosing download starts the
		// purchase flow with action 1.
		if (!book.isOnline && !ReciteCache.hasWordsDb(book.id)) {
			// 提示没有下载，是否下载
			UiUtils.showCustomConfirmDialog(this,
							getString(R.string.exception_loadfile_error_title),
							getString(R.string.exception_loadfile_error_msg),
							getString(R.string.dialog_bt_download),
							getString(R.string.dialog_bt_latter), new SyncListener() {
								@Override
								public void onStart() {
									// 马上下载
									startPurchaseFlow(1);
								}

								@Override
								public void onFinish() {
									// 稍后

								}

							});

		}
	}

	/**
	 * Builds 30 x labels and shows an empty line first. For local books it then loads the last 30
	 * days of entries off the main thread, and an empty result falls back to the empty entry list
	 * with the same styling.
	 */
	private void initChartData() {
		final ArrayList<Entry> emptyChartEntries = new ArrayList<Entry>();
		final ArrayList<String> xVals = new ArrayList<String>();
		for (int i = 0; i < 30; i++) {
			xVals.add((i + 1) + "");
		}
		final String lineLable = getString(R.string.book_detail_line_lable);
		LineDataSet set1 = new LineDataSet(emptyChartEntries, lineLable);
		final LineData data = new LineData(xVals, set1);
		setChartData(data);
		Legend l = lineChart.getLegend();
		l.setForm(Legend.LegendForm.LINE);
		l.setTextColor(Color.LTGRAY);
		if (!book.isOnline) {
			BackgroundTask chartMonitor = new BackgroundTask(new TaskCallback() {

				@Override
				public void onResult(Object result) {
					if (result != null) {
						setChartData((LineData) result);
					}
				}

				@Override
				public Object doInBackground() {
					ArrayList<Entry> dataSet = ReciteManager.getInstance()
							.getLast30DaysChart(book.id);
					if (ListUtils.isNotEmpty(dataSet)) {
						LineDataSet set = new LineDataSet(dataSet, lineLable);
						set.setLineWidth(1f);
						set.setCircleSize(2.5f);
						set.setDrawFilled(true);
						return new LineData(xVals, set);
					} else {
						// use original data.
						LineDataSet set = new LineDataSet(emptyChartEntries,
								lineLable);
						set.setLineWidth(1f);
						set.setCircleSize(2.5f);
						set.setDrawFilled(true);
						return new LineData(xVals, set);
					}
				}
			});
			TaskRunner.getInstance().execute(chartMonitor);
		}
	}

	private void initChart() {
		lineChart = (LineChart) findViewById(R.id.book_detail_line_chart);
		XLabels xl = lineChart.getXLabels();
		xl.setPosition(XLabels.XLabelPosition.BOTTOM);

		// The y axis starts at zero, and y values are not drawn on the points.
		lineChart.setStartAtZero(true);
		lineChart.setDrawYValues(false);
		lineChart.setDrawBorder(true);
		lineChart.setBorderPositions(new BarLineChartBase.BorderPosition[] {
				BarLineChartBase.BorderPosition.BOTTOM, BarLineChartBase.BorderPosition.TOP,
				BarLineChartBase.BorderPosition.LEFT, BarLineChartBase.BorderPosition.RIGHT });

		// no description text
		lineChart.setDescription("");
		lineChart.setNoDataTextDescription("");
		// enable touch gestures
		lineChart.setDrawGridBackground(false);
		lineChart.setHighlightEnabled(true);
		lineChart.setTouchEnabled(true);
		lineChart.setDragEnabled(true);
		lineChart.setScaleEnabled(true);
		// if disabled, scaling can be done on x- and y-axis separately
		lineChart.setPinchZoom(true);

		YLabels yLabels = lineChart.getYLabels();
		yLabels.setTextColor(Color.WHITE);
		yLabels.setLabelCount(6);

		XLabels xLabels = lineChart.getXLabels();
		xLabels.setTextColor(Color.WHITE);

		// add a custom MarkerView to the chart
		ValueMarkerView mv = new ValueMarkerView(this,
				R.layout.custom_marker_view);

		// set the marker to the chart
		mv.setOffsets(-mv.getMeasuredWidth() / 2, -mv.getMeasuredHeight());
		lineChart.setMarkerView(mv);

		// enable/disable highlight indicators (the lines that indicate the
		// highlighted Entry)
		lineChart.setHighlightIndicatorEnabled(false);

		final ArrayList<Entry> emptyChartEntries = new ArrayList<Entry>();
		final ArrayList<String> xVals = new ArrayList<String>();
		// The labels are 1-based: i = 0 gives "1" and i = 29 gives "30", one per day in the 30-day
		// window.
		for (int i = 0; i < 30; i++) {
			xVals.add((i + 1) + "");
		}
		final String lineLable = getString(R.string.book_detail_line_lable);
		LineDataSet set1 = new LineDataSet(emptyChartEntries, lineLable);
		final LineData data = new LineData(xVals, set1);
		setChartData(data);
		Legend l = lineChart.getLegend();
		l.setForm(Legend.LegendForm.LINE);
		l.setTextColor(Color.LTGRAY);
		// Online books keep the empty placeholder data because the history query runs only for
		// local books.
		if (!book.isOnline) {
			BackgroundTask chartMonitor = new BackgroundTask(new TaskCallback() {

				@Override
				public void onResult(Object result) {
					// A null result leaves the placeholder data in place.
					if (result != null) {
						setChartData((LineData) result);
					}
				}

				@Override
				public Object doInBackground() {
					ArrayList<Entry> dataSet = ReciteManager.getInstance()
							.getLast30DaysChart(book.id);
					// Whether there is history or not, the returned set gets the same line width,
					// circle size and fill, so only the entries differ.
					if (ListUtils.isNotEmpty(dataSet)) {
						LineDataSet set = new LineDataSet(dataSet, lineLable);
						set.setLineWidth(1f);
						set.setCircleSize(2.5f);
						set.setDrawFilled(true);
						return new LineData(xVals, set);
					} else {
						// use original data.
						LineDataSet set = new LineDataSet(emptyChartEntries,
								lineLable);
						set.setLineWidth(1f);
						set.setCircleSize(2.5f);
						set.setDrawFilled(true);
						return new LineData(xVals, set);
					}
				}
			});
			TaskRunner.getInstance().execute(chartMonitor);
		}
	}

	// 画表格数据
	public final void setChartData(final LineData data) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (lineChart != null && !isFinishing()) {
						lineChart.setData(data);
						lineChart.invalidate();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Sends the cached download state for the given book as arg1, with the book as obj, to
	 * messageHandler. Any failure, such as messageHandler still being null, is printed and the
	 * post is dropped.
	 */
	void postDownloadStatus(BookEntity book) {
		try {
			int status = ReciteCache.getDownloadState(book.id);
			Message msg = messageHandler.obtainMessage();
			msg.what = DOWNLOAD_INFO_WHAT;
			msg.arg1 = status;
			msg.obj = book;
			msg.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 双击显示内容
	private void showTextDialog(String content) {
		// Shows the full description in a dialog that can be cancelled by touching outside it.
		Dialog alertDialog = new Dialog(this, R.style.dialog);
		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(true);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.poptext, null);
		alertDialog.setContentView(view);
		TextView msgTextView = (TextView) view.findViewById(R.id.poptext);
		WindowManager.LayoutParams attrs = alertDialog.getWindow().getAttributes();
		// The height is fixed at 280dp. The width is the screen width minus a 15dp margin on each
		// side, since shifting left by 1 doubles the margin: on a 1080px screen where 15dp is
		// 45px, the width is 1080 - 90 = 990.
		attrs.height = UiUtils.dipToPx(this, 280);
		attrs.width = UiUtils.getScreenWidth(this) - (UiUtils.dipToPx(this, 15) << 1);
		attrs.gravity = Gravity.CENTER;
		alertDialog.getWindow().setAttributes(attrs);
		msgTextView.setText(content);
		if (!isFinishing() && !alertDialog.isShowing()) {
			alertDialog.show();
		} else if (alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	/**
	 * Runs on the main thread through ActivityHandler. Every exception is caught and printed, so a
	 * bad message leaves the views unchanged.
	 */
	private void handleDownloadMessage(Message msg) {
		try {
			switch (msg.what) {
			case DOWNLOAD_INFO_WHAT: // 缓存状态
				// Download panels exist only for local books, so state messages are ignored for
				// online books.
				if (!book.isOnline) {
					int state = msg.arg1;
					View downloadLayout = findViewById(R.id.book_detail_download_layout);
					View downloadingLayout = findViewById(R.id.book_detail_downloading_layout);
					View downloadedLayout = findViewById(R.id.book_detail_downloaded_layout);
					final View download_mode_res_layout = findViewById(R.id.book_download_res_layout);
					findViewById(R.id.download_layout).setVisibility(
							View.VISIBLE);
					download_mode_res_layout.setVisibility(View.VISIBLE);

					downloadingProgressText = (TextView) findViewById(R.id.book_detail_downloading_progress_tx);
					downloadingTitleText = (TextView) findViewById(R.id.book_detail_downloading_title_tx);
					downloadingTitleText
							.setText(getText(R.string.download_status_loading));
					ImageButton downloadBt = (ImageButton) findViewById(R.id.book_detail_download_bt);
					// The button starts disarmed with no listener, and only state 0 with a book
					// re-arms it. A panel left over from a previous state therefore cannot start a
					// second download.
					downloadBt.setClickable(false);
					downloadBt.setOnClickListener(null);
					switch (state) {
					case 0x00:
						// State 0 with no book in obj hides the whole download area instead of
						// offering a download.
						if (msg.obj == null) {
							findViewById(R.id.download_layout).setVisibility(
									View.GONE);
							download_mode_res_layout.setVisibility(View.GONE);
							downloadBt.setVisibility(View.GONE);
							break;
						}
						findViewById(R.id.download_layout).setVisibility(
								View.VISIBLE);
						download_mode_res_layout.setVisibility(View.VISIBLE);

						// 初始状态
						downloadLayout.setVisibility(View.VISIBLE);
						// This is the message's book, which shadows the field of the same name.
						BookEntity book = (BookEntity) msg.obj;
						// 处理按钮
						DownloadClickListener clickListener = new DownloadClickListener(
								this, book, downloadLayout, downloadingLayout);
						// 处理bt
						downloadBt.setClickable(true);
						downloadLayout.setClickable(true);
						downloadLayout.setOnClickListener(clickListener);
						downloadingLayout.setVisibility(View.GONE);
						downloadedLayout.setVisibility(View.GONE);
						downloadBt.setVisibility(View.VISIBLE);
						downloadBt.setOnClickListener(clickListener);
						break;
					// Downloading and paused both show the same in-progress panel.
					case DOWNLOAD_STATE_DOWNLOADING: // 下载中
						downloadingLayout.setVisibility(View.VISIBLE);
						downloadLayout.setVisibility(View.GONE);
						downloadedLayout.setVisibility(View.GONE);
						break;
					case DOWNLOAD_STATE_PAUSED: // 下载停止
						downloadingLayout.setVisibility(View.VISIBLE);
						downloadLayout.setVisibility(View.GONE);
						downloadedLayout.setVisibility(View.GONE);
						break;
					case DOWNLOAD_STATE_DONE:
						BookEntity doneBook = (BookEntity) msg.obj;
						TextView txTitle = (TextView) findViewById(R.id.book_detail_downloaded_title_txt);
						txTitle.setText(getString(R.string.bookdetail_cachemange));
						TextView txDesc = (TextView) findViewById(R.id.book_detail_downloaded_desc_txt);
						// A finished download shows its size text, and tapping the panel opens
						// cache management.
						txDesc.setText(ReciteCache.getBookSizeText(doneBook.id));
						downloadedLayout.setVisibility(View.VISIBLE);
						downloadLayout.setVisibility(View.GONE);
						downloadingLayout.setVisibility(View.GONE);
						downloadedLayout.setClickable(true);
						downloadedLayout
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// 一键缓存页面
										Intent intent = new Intent(
												BookDetailActivity.this,
												CacheManageActivity.class);
										// Whatever request code comes back, onActivityResult
										// re-posts the download state.
										startActivityForResult(intent, 5);
									}
								});
						break;
					}
				}
				break;
			case LEARN_INFO_WHAT: // 卡片学习情况
				BookLearningInfoEntity dataMsg = (BookLearningInfoEntity) msg.obj;
				// Counters use "count/total". For example, learningCardCount 120 with total "3000"
				// shows "120/3000", and the unit counter pairs lastUnit with the total unit text.
				todayLearnText.showText(String.format("%d",
						dataMsg.todayReciteCardCount));
				totalLearnText.showText(String.format("%d/%s",
						dataMsg.learningCardCount,
						book.getStringTotalCards()));
				matureText.showText(String.format("%d/%s",
						dataMsg.matureCardCount, book.getStringTotalCards()));
				unitText.showText(String.format("%d/%s", dataMsg.lastUnit,
						book.getStringTotalUnits()));
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// task 相关
	static final class ActivityHandler extends Handler {
		private final WeakReference<BookDetailActivity> activityRef;

		public ActivityHandler(BookDetailActivity activity) {
			activityRef = new WeakReference<BookDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final BookDetailActivity activity = activityRef.get();
			if (activity != null && msg != null) {
				activity.handleDownloadMessage(msg);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (tipView != null) {
			tipView.dismiss();
			tipView = null;
		}
	}

	@Override
	protected void onStop() {
		// 清除异步线程
		super.onStop();
		// Cancels the tasks on the shared TaskRunner, which include the status and chart loads
		// queued here.
		TaskRunner.getInstance().cancelAll();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 页面返回之后，需要重新计算下载情况
		new Thread(new Runnable() {
			@Override
			public void run() {
				postDownloadStatus(book);
			}
		}).start();
		ShareManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ReciteApplication.popActivity(this);
		DownloadObservable.getInstance().deleteObserver(downloadListener);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				imageFinishReceiver);
		// the chart is never created when the book entity is invalid
		if (lineChart != null) {
			lineChart.setData(null);
			lineChart = null;
		}
	}

	/**
	 * 下载进度监听
	 */
	private DownloadObserver downloadListener = new DownloadObserver() {

		@Override
		public void onTaskChanged(final DownloadTask task) {
			try {
				if (task != null && !TextUtils.isEmpty(task.getId())
						&& task.getId().equals(book.id)) {
					if (!downloadInBackground || task.getStatus() < 3) {
						if (downloadInBackground) {
							// This runs on the observer's calling thread, not inside the
							// runOnUiThread block below.
							updateProgress(task.getProgress());
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									View bookDetailDownloadLayout = findViewById(R.id.book_detail_download_layout);
									View bookDetailDownloadingLayout = findViewById(R.id.book_detail_downloading_layout);
									View bookDetailDownloadedLayout = findViewById(R.id.book_detail_downloaded_layout);
									bookDetailDownloadLayout.setVisibility(View.GONE);
									bookDetailDownloadLayout.setClickable(false);
									bookDetailDownloadLayout.setOnClickListener(null);
									bookDetailDownloadingLayout.setVisibility(View.VISIBLE);
									bookDetailDownloadingLayout.setClickable(false);
									bookDetailDownloadingLayout.setOnClickListener(null);
									bookDetailDownloadedLayout.setVisibility(View.GONE);
									bookDetailDownloadedLayout.setClickable(false);
									bookDetailDownloadedLayout.setOnClickListener(null);
									if (downloadingProgressText != null) {
										downloadingProgressText
												.setText(task.getProgress()
														+ "%");
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						dismissProgressDialog();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Created on the main thread during field setup, so handleMessage runs there.
	 */
	Handler payHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// what 20 carries a payment result string. After verification, the message derived
			// from it is toasted, and when it equals the success text the book is downloaded with
			// action 2.
			if (msg.what == 20) {

				String resultInfo = (String) msg.obj;

				AlipayResult payResult = new AlipayResult(resultInfo);
				int verifyCode = payResult.verifyResult();
				if (verifyCode == 1) {
					getString(R.string.pay_info_invalid);
				} else {
					final String resultStatus = AlipayPayment
							.getPayResultMessage(resultInfo);
					runOnUiThread(new Runnable() {
						public void run() {
							// 设置界面显示.
							ToastHelper.showOkToast(BookDetailActivity.this,
									resultStatus);
							if (TextUtils
									.equals(resultStatus,
											JniApi.appcontext
													.getString(R.string.pay_result_success))) {
								// 支付成功.需要下载.
								startDownload(2);
							}
						};
					});
				}
			} else if (msg.what == 30) {
				ToastHelper.showOkToast(BookDetailActivity.this,
						getString(R.string.buy_book_error));
			} else {
				ToastHelper.showOkToast(BookDetailActivity.this,
						getString(R.string.download_book_success));
				runOnUiThread(new Runnable() {
					public void run() {
						dismissProgressDialog();
						// start recite view
						openReciteScreen();
					};
				});
			}
			super.handleMessage(msg);
		};

	};

	// 兑换礼包异步线程
	final class RedeemTask extends AsyncTask<String, Integer, String> {
		/**
		 * Set by showRedeemDialog before execute, so onPostExecute continues with the action that
		 * opened the dialog.
		 */
		public int action;
		private BookDetailActivity activity = BookDetailActivity.this;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return ReciteApi.redeemBook(activity.book.id,
					params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject response = new JSONObject(result);
				if (response.getBoolean("success")) {
					// 兑换成功，启动下载
					activity.startDownload(action);
				} else {
					UiUtils.showMessageDialog(activity, response.getString("message"));
				}
			} catch (JSONException e) {
				UiUtils.showMessageDialog(activity,
						activity.getString(R.string.redeem_book_error));
				e.printStackTrace();
			}
		}
	}

	/**
	 * 显示兑换对话框。
	 */
	private void showRedeemDialog(final int action) {
		// Only numeric input is allowed, and the entered text becomes params[0] of RedeemTask.
		final EditText text = new EditText(this);
		text.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.redeem_book_title))
				.setView(text)
				.setPositiveButton(
						getString(R.string.redeem_book_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								RedeemTask redeemTask = new RedeemTask();
								redeemTask.action = action;
								redeemTask.execute(text.getText().toString());
							}
						})
				.setNegativeButton(
						getString(R.string.dialog_button_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	// 用户要开始下载。。
	final void startDownload(final int action) {
		final WordDownloader downloader = new WordDownloader();
		downloader.download(book.id, false, new DownloadCallback() {

			@Override
			public void onStart() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String title = getString(R.string.download_book_title);
						getString(R.string.download_book_msg);
						showHorizontalProgressDialog(title,
								new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								downloadCancelled = true;
								// 读取过程被用户终止
								actionCancelled = true;
							}
						});
					}
				});
			}

			@Override
			public void onProgress(final int progress) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateProgress(progress);
					}
				});
			}

			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							// Nothing is shown or opened if the screen is already finishing when
							// the download completes.
							if (!isFinishing()) {
								dismissProgressDialog();
								ToastHelper
										.showOkToast(getApplicationContext(),
												getString(R.string.download_book_success));
								switch (action) {
								case 2:
									// start recite view
									openReciteScreen();
									break;
								case 3:
									// enter card view.
									UiUtils.startCardList(
											BookDetailActivity.this,
											book.id,
											((TextView) findViewById(R.id.top_center_view))
													.getText().toString());
									break;
								case 1:
									// download finish, work on learned status.
									// fetch again.
									ReciteManager.sendLearningInfoFor(book.id,
											messageHandler);
									UiUtils.startCardList(
											BookDetailActivity.this,
											book.id,
											((TextView) findViewById(R.id.top_center_view))
													.getText().toString());
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				});
			}

			@Override
			public void onError(final int errorCode) {
				runOnUiThread(new Runnable() {
					public void run() {
						dismissProgressDialog();
						// Error code 1 offers to buy gold and code 2 offers to log in again; any
						// other code shows a generic failure toast.
						if (errorCode == 1) {
							// 提示用户金豆不足
							UiUtils.showConfirmDialog(
									BookDetailActivity.this,
									getString(R.string.gold_not_enough_title),
									getString(R.string.gold_not_enough_msg),
									new SyncListener() {
										@Override
										public void onStart() {
											BuyGoldActivity.launch(BookDetailActivity.this);
										}

										@Override
										public void onFinish() {
										}
									});
						} else if (errorCode == 2) {
							// 提示用户重新登录
							UiUtils.showConfirmDialog(
									BookDetailActivity.this,
									getString(R.string.download_needlogin_title),
									getString(R.string.download_needlogin_msg),
									new SyncListener() {
										@Override
										public void onStart() {
											UiUtils.startLogin(BookDetailActivity.this);
										}

										@Override
										public void onFinish() {
										}
									});
						} else {
							ToastHelper.showErrorToast(
									getApplicationContext(),
									getString(R.string.download_book_fail));
						}
					};
				});
			}

			@Override
			public void onCancel() {
				// reset the cancel flags
				actionCancelled = false;
				downloadCancelled = false;
				downloader.cancel();
			}

			@Override
			public boolean isCancelled() {
				return downloadCancelled;
			}
		});
	}

	/**
	 * Fetches the book's words and, once fetched, syncs them with payHandler as the target, so
	 * completion opens the recite screen through payHandler. Progress is ignored and isCancelled
	 * is always false. Cancelling its dialog still sets actionCancelled, which blocks
	 * startPurchaseFlow until startDownload's onCancel clears it.
	 */
	private void buyAndStart() {
		// must begin download the card.
		final WordSyncer downloader = new WordSyncer();
		downloader.fetchBookWords(book.id, new DownloadCallback() {

			@Override
			public void onStart() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String title = getString(R.string.download_book_title);
						getString(R.string.download_book_msg);
						showHorizontalProgressDialog(title,
								new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(
													DialogInterface dialog) {
												downloadCancelled = true;
												// 读取过程被用户终止
												actionCancelled = true;
											}
								});
					}
				});
			}

			@Override
			public void onProgress(int progress) {

			}

			@Override
			public void onSuccess() {
				downloader.syncWords(book.id, payHandler);
			}

			@Override
			public void onError(final int errorCode) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Unlike startDownload, error codes other than 1 and 2 only dismiss the
						// dialog and show nothing.
						dismissProgressDialog();
						if (errorCode == 1) {
							// 提示用户金豆不足
							UiUtils.showConfirmDialog(
									BookDetailActivity.this,
									getString(R.string.gold_not_enough_title),
									getString(R.string.gold_not_enough_msg),
									new SyncListener() {
										@Override
										public void onStart() {
											BuyGoldActivity.launch(BookDetailActivity.this);
										}

										@Override
										public void onFinish() {
										}
									});
						} else if (errorCode == 2) {
							// 提示用户重新登录
							UiUtils.showConfirmDialog(
									BookDetailActivity.this,
									getString(R.string.download_needlogin_title),
									getString(R.string.download_needlogin_msg),
									new SyncListener() {
										@Override
										public void onStart() {
											UiUtils.startLogin(BookDetailActivity.this);
										}

										@Override
										public void onFinish() {
										}
									});
						}
					};
				});
			}

			@Override
			public void onCancel() {
			}

			@Override
			public boolean isCancelled() {
				return false;
			}
		});
	}

	// 分享单词
	public final String getShareText() {
		try {
			String unit = null;
			if (unitText != null) {
				unit = unitText.getText();
			}
			String totalLearned = null;
			if (totalLearnText != null) {
				totalLearned = totalLearnText.getText();
			}
			String todayLeanedStr = null;
			if (todayLearnText != null) {
				todayLeanedStr = todayLearnText.getText();
			}
			if (book == null) {
				return String.format(
						getString(R.string.share_content_default),
						getString(R.string.app_name));
			}
			if (TextUtils.isEmpty(unit) || TextUtils.isEmpty(todayLeanedStr)
					|| TextUtils.isEmpty(totalLearned)) {
				return String
						.format(getString(R.string.share_content_book),
								book.name);
			}
			List<String> shareCandies = Arrays.asList(getResources()
					.getStringArray(R.array.share_content_book_info_candies));
			Random rand = new Random();
			// n lies in [0, size). Indexes 0 to 5 have their own argument order; a larger one
			// falls through to the book-info text built from the name, unit and total.
			int n = rand.nextInt(shareCandies.size());
			String shareCandy = shareCandies.get(n);
			String curDayStr = "" + PreferenceStore.getInstance()
					.getTotalSignDays();
			try {
				switch (n) {
				case 0: {
					// Only the part before the slash is shared: "120/3000" becomes "120".
					String learnedCount = totalLearned.split("/")[0];
					return String.format(shareCandy,
							getString(R.string.app_name), curDayStr,
							learnedCount,
							getString(R.string.app_download_url));
				}
				case 1: {
					String todayCount = todayLeanedStr.split("/")[0];
					return String.format(shareCandy, todayCount,
							getString(R.string.app_name), curDayStr,
							getString(R.string.app_download_url));
				}
				case 2: {
					String learnedCount = totalLearned.split("/")[0];
					return String.format(shareCandy,
							getString(R.string.app_name), curDayStr,
							learnedCount,
							getString(R.string.app_download_url));
				}
				case 3: {
					String learnedCount = totalLearned.split("/")[0];
					return String.format(shareCandy,
							getString(R.string.app_name), learnedCount,
							curDayStr,
							getString(R.string.app_download_url));
				}
				case 4: {
					String todayCount = todayLeanedStr.split("/")[0];
					return String.format(shareCandy,
							getString(R.string.app_name), curDayStr,
							todayCount,
							getString(R.string.app_download_url));
				}
				case 5: {
					String todayCount = todayLeanedStr.split("/")[0];
					return String.format(shareCandy,
							getString(R.string.app_name), todayCount,
							curDayStr,
							getString(R.string.app_download_url));
				}
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return String
					.format(getString(R.string.share_content_book_info),
							book.name, unit, totalLearned);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return String.format(getString(R.string.share_content_default),
				getString(R.string.app_name));
	}
}
