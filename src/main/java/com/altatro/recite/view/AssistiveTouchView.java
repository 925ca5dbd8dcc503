/*
 * Puts a draggable floating button over an activity and toggles a small popup of previous, next,
 * page-up and page-down buttons that forward taps to a PageListener. attach must run first: it
 * builds the absolute-position container and the button and sets the listener that the popup and
 * handlers later use. The touch listener moves the button while dragging, snaps it to the right
 * edge or back to mid-height on release, and queues delayed messages. Handler message codes close
 * the popup during a drag, reopen it afterwards and save the button offset in PreferenceStore for
 * the next attach. The static flags are shared by every instance.
 */
package com.altatro.recite.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.altatro.dict.AppConstants;
import com.altatro.recite.R;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.UiUtils;

/**
 * 自定义悬浮窗口
 */
public class AssistiveTouchView extends LinearLayout {

	private int lastX, lastY;
	/**
	 * Raw screen coordinates of the press; a release or move within 2 px of them counts as a tap
	 * rather than a drag.
	 */
	private int downX = 0, downY = 0;
	/**
	 * A release less than 200 ms after this time is treated as a quick tap and snaps the button to
	 * the right edge.
	 */
	private long pressTime = 0;
	/**
	 * Stays 64 raw pixels until attach converts 64 dp to pixels.
	 */
	private int buttonSize = 64;
	private static int viewRight;
	/**
	 * The click listener opens the popup only while this is false and then resets it, so each drag
	 * blocks just one click.
	 */
	private boolean dragging = false;
	private AbsoluteLayout container = null;

	private static int MODE_ONE   = 1;
	private static int MODE_TWO   = 2;
    private static int MODE_THREE = 3;
    private static int MODE_FOUR  = 4;

	/**
	 * When true, the next position message 1 is skipped instead of moving the button, and the flag
	 * is then cleared.
	 */
	private static boolean suppressClick = false;
	private static boolean popupVisible = true;
	/**
	 * Set by applyMode; chooses which preference showPopup writes, and it is also the message code
	 * applyMode sends.
	 */
	private static int prefMode;
	
	/**
	 * Read only when showPopup builds a new popup, so a change shows on the next opening.
	 */
	private DisplayMode mode = DisplayMode.BOTH;
	private int screenWidth;
	private int screenHeight;
	private ImageView button;
	/**
	 * Bottom edge of the button in container coordinates during drags; it starts at half the
	 * screen height plus one button size.
	 */
	private int buttonY;
	private PopupWindow popup;
	private PageListener cb;

	public static enum DisplayMode {
		BOTH, PAGE, UP_DOWN
	}

	public AssistiveTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public AssistiveTouchView(Context context) {
		super(context);
		this.context = context;
	}

	public final void setMode(DisplayMode mode) {
		this.mode = mode;
	}

    public final void sendMessage(int what) {
        handler.sendEmptyMessage(what);
    }

	/**
	 * The container is sized 5 px narrower and 50 px shorter than the display and placed at 0,0 in
	 * the parent.
	 */
	public final void attach(Activity activity, ViewGroup parent, PageListener cb) {
		this.cb = cb;
        buttonSize = UiUtils.dipToPx(activity, 64);
		screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		container = new AbsoluteLayout(activity);
		container.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth - 5,
				screenHeight - 50, 0, 0));
		parent.addView(container);
		button = new ImageView(context);
		button.setImageDrawable(getResources().getDrawable(R.drawable.quick_btn_normal_fold));
		
		// Example: a 1920 px screen with a 192 px button gives 960 + 192 = 1152, used here as the
		// default top offset.
		buttonY = (screenHeight / 2 + buttonSize);
		AbsoluteLayout.LayoutParams aParams;
		try {
			// A missing or non-positive saved x or y, or any exception from the store, falls back
			// to the right edge at buttonY.
			int x = PreferenceStore.getInstance().getInt("ass_p_x");
			int y = PreferenceStore.getInstance().getInt("ass_p_y");
			if (x > 0 && y > 0) {
				// Clamps the saved spot: x 2000 on a 1080 px screen with a 192 px button becomes
				// 888, and y never exceeds buttonY.
				x = Math.min(x, screenWidth - buttonSize);
				y = Math.min(y, buttonY);
				aParams = new AbsoluteLayout.LayoutParams(buttonSize, buttonSize, x, y);
				container.addView(button, aParams);
			} else {
				aParams = new AbsoluteLayout.LayoutParams(buttonSize, buttonSize, screenWidth - buttonSize, buttonY);
				container.addView(button, aParams);
			}
		} catch (Exception e) {
			aParams = new AbsoluteLayout.LayoutParams(buttonSize, buttonSize, screenWidth - buttonSize, buttonY);
			container.addView(button, aParams);
		}
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new OnClickListener() {

			// The touch listener returns false, so this still runs after a release and sees that
			// listener's verdict in dragging.
			public void onClick(final View view) {
				if (!dragging) {
					try {
						showPopup(view);
						// Because this runs after the release, the snap move the touch listener
						// queued for 100 ms later is skipped.
						suppressClick = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				dragging = false;
			}
		});

		button.setOnTouchListener(touchListener);
		invalidate();
	}

    public final void hide() {
        try {
            if (popup != null) {
                popup.dismiss();
                popup = null;
                popupVisible = false;
            }
            suppressClick = true;
            dragging = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * needsRefresh is set only when the block after the handler switch closes a showing popup, so
	 * this reopens only a popup hidden by a drag.
	 */
	protected final void refreshPopup() {
		try {
			if (needsRefresh) {
				showPopup(button);
				needsRefresh = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean needsRefresh;
	/**
	 * Message 1 carries the new left x in arg1 and the bottom y in arg2.
	 */
	private Handler positionHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				if (msg.what == 1 && !suppressClick) {
					button.layout(msg.arg1, msg.arg2 - buttonSize, msg.arg1
							+ buttonSize, msg.arg2);
					button.postInvalidate();
				}
				suppressClick = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Context context;
	/**
	 * Codes 0 and 1 come from applyMode, 2 closes the popup, 3 is sent on each drag step and 4
	 * arrives about 105 ms after a release.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// showPopup toggles, so this closes a popup already showing and opens one
				// otherwise.
				boolean lockPage = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AppConstants.MENU_STATE_SEARCH_KEY, false);
                if (lockPage) {
                    if (button != null) {
                        button.postInvalidate();
                    }
                    showPopup(button);
                }
                return;
			case 1:
				// With prefMode 1, showPopup writes the inverse of visibility to this key, so an
				// opened popup stores false and opens again on the next call.
				boolean customSentence = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AppConstants.MENU_STATE_CUSTOM_KEY, false);
                if (!customSentence) {
                    if (button != null) {
                        button.postInvalidate();
                    }
                    showPopup(button);
                }
                return;
			case 2:
				try {
					if (popup != null && popup.isShowing()) {
						// The popup is nulled here, so the check after the switch finds nothing to
						// mark for reopening.
						popup.dismiss();
						popup = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Does nothing itself; falling to the block below hides a showing popup during the
			// drag and sets needsRefresh.
			case 3:
				break;
			case 4:
				// Reopens the popup at the button's final place before that place is saved.
				refreshPopup();
				int[] position = new int[2];
				button.getLocationOnScreen(position);
				int[] origin = new int[2];
				container.getLocationOnScreen(origin);
				// Saved as the button's offset in the container, which attach reads them back as.
				PreferenceStore.getInstance().setInt("ass_p_x", position[0] - origin[0]);
				PreferenceStore.getInstance().setInt("ass_p_y", position[1] - origin[1]);
				return;
			default:
				return;
			}
            // Close a showing popup and mark it to be reopened once the drag ends
            try {
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                    needsRefresh = true;
                }
            } catch (Exception ignored) {
            }
		}
	};

	/**
	 * Opens a new popup when none is showing and closes one that is, then records the result per
	 * prefMode.
	 */
	private void showPopup(View anchor) {
		try {
			View popupContainer = null;
			popupVisible = true;
			// A popup dismissed by a drag is not null but no longer showing, so the else branch
			// builds a fresh one.
			if (popup != null && popup.isShowing()) {
				popup.dismiss();
				popup = null;
				popupVisible = false;
			} else {
				// Height is 4.65 × 35 = 162.75 dp for BOTH and PAGE and 2.5 × 35 = 87.5 dp for
				// UP_DOWN.
				double scaleP = 4.65;
				
				switch (mode) {
				case UP_DOWN:
					scaleP = 2.5;
					break;
				default:
					break;
				}
				int popupHeight = UiUtils.dipToPx(context, scaleP * 35);
				// The popup is exactly as wide as the button.
				popup = new PopupWindow(anchor, buttonSize, popupHeight);
				popupContainer = LayoutInflater.from(context).inflate(
						R.layout.dict_pop_layout, null);
				popup.setAnimationStyle(R.style.popwindow_up_anim_style);
				popup.setContentView(popupContainer);
				popup.setFocusable(false);
				popup.setOutsideTouchable(false);
				popup.setBackgroundDrawable(new BitmapDrawable());
				RelativeLayout prevButton = (RelativeLayout) popupContainer
						.findViewById(R.id.im_pre);
				RelativeLayout nextButton = (RelativeLayout) popupContainer
						.findViewById(R.id.im_nex);
				RelativeLayout pageUpButton = (RelativeLayout) popupContainer
						.findViewById(R.id.page_up);
				RelativeLayout pageDownButton = (RelativeLayout) popupContainer
						.findViewById(R.id.page_down);

                // All four buttons are hidden first so only the ones the mode turns on appear,
                // whatever the layout's defaults.
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                pageUpButton.setVisibility(View.GONE);
                pageDownButton.setVisibility(View.GONE);
                
                switch (mode) {
				case UP_DOWN:
                    prevButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    break;
				case PAGE:
                    pageUpButton.setVisibility(View.VISIBLE);
                    pageDownButton.setVisibility(View.VISIBLE);
                    break;
				case BOTH:
                    prevButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    pageUpButton.setVisibility(View.VISIBLE);
                    pageDownButton.setVisibility(View.VISIBLE);
                    break;
				}
				// Taps are forwarded to the listener from attach; the popup stays open.
				prevButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						cb.onPrevious();
					}

				});
				nextButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						cb.onNext();
					}

				});
				pageUpButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						cb.onPageUp();
					}

				});
				pageDownButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						cb.onPageDown();
					}

				});

				int[] locationOf = new int[2];
				anchor.getLocationOnScreen(locationOf);
				// getTop is relative to the container: if the popup would not fit above the button
				// it opens just below it with the downward animation.
				if (anchor.getTop() - popup.getHeight() < 0) {
					popup.setAnimationStyle(R.style.popwindow_down_anim_style);
					popup.showAtLocation(
							anchor,
							Gravity.NO_GRAVITY,
							locationOf[0] - (popup.getWidth() / 2 - anchor.getWidth() / 2),
							locationOf[1]
									+ anchor.getHeight());
				} else {
					popup.showAtLocation(
							anchor,
							Gravity.NO_GRAVITY,
							locationOf[0] - (popup.getWidth() / 2 - anchor.getWidth() / 2),
							locationOf[1] - popup.getHeight()
									+ 6);
				}

			}
            // Runs after both opening and closing: prefMode 0 stores visibility, 1 stores its
            // inverse, and any other value writes nothing.
            switch (prefMode) {
            default: return;
            case 1: PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(AppConstants.MENU_STATE_CUSTOM_KEY, !popupVisible).commit(); return;
            case 0: PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(AppConstants.MENU_STATE_SEARCH_KEY, popupVisible).commit(); return;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always returns false so the click listener still gets taps.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		// Where the finger is inside the button: x from the view's local coordinates, y as raw y
		// minus the container-relative top.
		private int[] touchOffset = { 0, 0 };
		// Right edge from the last move step; the release logic uses it to decide snapping.
		private int lastRight = 0;
		private int layoutX = 0;

		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction();
			try {
				final int x = (int) event.getRawX();
				final int y = (int) event.getRawY();
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.quick_btn_highlighted_fold));
					pressTime = System.currentTimeMillis();
					dragging = true;
					downX = x;
					downY = y;
					touchOffset[0] = (int) event.getX();
					touchOffset[1] = y - v.getTop();
					v.postInvalidate();
				}

				break;
				case MotionEvent.ACTION_UP: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.quick_btn_normal_fold));
					// Dragged past the right side: the button is placed 10 px inside the edge at
					// the last bottom y.
					if (lastRight > screenWidth) {
						{
							layoutX = (screenWidth - button.getWidth() - 10);
						}
						button.layout(layoutX, buttonY - buttonSize, layoutX
								+ buttonSize, buttonY);
						button.postInvalidate();
						// As below, only a release within 2 px of the press lets onClick open the
						// popup.
						dragging = Math.abs(downX - x) >= 2 || Math.abs(downY - y) >= 2;
						// The 105 ms delay lets a 100 ms position message land first, so the saved
						// offset is the final spot.
						handler.sendEmptyMessageDelayed(4, 105);
						break;
					} else {
						// Dropped near the bottom: bottom y returns to mid-height and x keeps at
						// least 10 px from the left.
						if (buttonY > screenHeight - buttonSize / 2 - 20) {
							buttonY = (screenHeight / 2 + buttonSize);
							{
								layoutX = Math.max(10, layoutX);
							}
							button.layout(layoutX, buttonY - buttonSize, layoutX
									+ buttonSize, buttonY);
							button.postInvalidate();
							dragging = Math.abs(downX - x) >= 2 || Math.abs(downY - y) >= 2;
							handler.sendEmptyMessageDelayed(4, 105);
							break;
						} else {
							// A quick release counts as a tap: dragging is cleared so the click
							// listener toggles the popup.
							if (System.currentTimeMillis() - pressTime < 200) {
								layoutX = screenWidth - buttonSize;
								Message msg = new Message();
								msg.what = 1;
								msg.arg1 = layoutX;
								msg.arg2 = buttonY;
								positionHandler.sendMessageDelayed(msg, 100);
								dragging = false;
								handler.sendEmptyMessageDelayed(4, 105);
								break;
							} else {
								if (Math.abs(downX - x) < 2
										&& Math.abs(downY - y) < 2) {
									dragging = false;
								} else {
									dragging = true;
								}
								// Example on a 1080 px screen: right edge 1000 and finger x 950
								// fail the first two tests, but 80 < 100 passes the third and
								// snaps the button flush right.
								if (lastRight + 20 > screenWidth) 
								{
									// Cleared so an earlier popup toggle does not make
									// positionHandler skip this snap.
									suppressClick = false;
									layoutX = screenWidth - buttonSize;
									Message msg = new Message();
									msg.what = 1;
									msg.arg1 = layoutX;
									msg.arg2 = buttonY;
									positionHandler.sendMessageDelayed(msg, 100);
									handler.sendEmptyMessageDelayed(4, 105);
									break;
								} else if (screenWidth < x + 100) {
										suppressClick = false;
										layoutX = screenWidth - buttonSize;
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = layoutX;
										msg.arg2 = buttonY;
										positionHandler.sendMessageDelayed(msg,100);
										handler.sendEmptyMessageDelayed(4, 105);
                                } else if (Math.abs(screenWidth - lastRight) < 100) {
                                    layoutX = screenWidth - buttonSize;
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.arg1 = layoutX;
                                    msg.arg2 = buttonY;
                                    positionHandler.sendMessageDelayed(msg,100);
                                    handler.sendEmptyMessageDelayed(4, 105);
                                }
								handler.sendEmptyMessageDelayed(4,105);
								break;
							}
						}
					}
				}
				case MotionEvent.ACTION_MOVE: {
					// Moves that would put half the button past the right or bottom screen edge
					// are ignored.
					if (buttonSize / 2 + x > screenWidth
							|| buttonSize / 2 + y > screenHeight) {
						break;
					}
					int newTop = 0;
					// Hides a showing popup and marks it to reopen after the drag.
					handler.sendEmptyMessage(3);
					dragging = true;
					if (x <= 0) {
                        layoutX = 0;
					} else
						layoutX = x - touchOffset[0];

					if (y <= 0) {
                        newTop = 0;

					} else{
						newTop = y - touchOffset[1];
                        if (y > (screenHeight - buttonSize))
                        {
                            // Near the bottom the top is pinned 210 px above the screen height.
                            newTop = screenHeight - 210;
                        }
                    }

					if (layoutX < 0) {
						layoutX = 0;
					}
					if (newTop < 0) {
						newTop = 0;
					}

					// These are recorded even when the checks below leave the button in place.
					lastRight = layoutX + v.getWidth();
					int lastBottom = newTop + v.getHeight();
					buttonY = lastBottom;

					// Horizontal travel under 10 px from the press never moves the button, even on
					// a long vertical drag, though buttonY still updates.
					if (Math.abs(downX - x) < 2 && Math.abs(downY - y) < 2) {
						button.setImageDrawable(getResources().getDrawable(R.drawable.quick_btn_normal_fold));
						break;
					} else if (Math.abs(downX - x) < 10) {
						button.setImageDrawable(getResources().getDrawable(R.drawable.quick_btn_normal_fold));
						break;
					}
					buttonY = lastBottom;
					v.layout(layoutX, newTop, lastRight, lastBottom);
					v.postInvalidate();
					System.gc();

				}
					break;
				// Any other action, such as a cancel, restores the normal image.
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.quick_btn_normal_fold));
				}
					break;
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			return false;
		}

	};

	public final void setTouchable(boolean isTouchable) {

	}

	/**
	 * Callbacks for the popup buttons, supplied through attach.
	 */
	public static interface PageListener {
		public void onPrevious();

		public void onNext();

		public void onPageUp();

		public void onPageDown();

		public void onClose();
	}

	/**
	 * The mode number doubles as a message code sent after 50 ms: 0 and 1 toggle the popup by
	 * preference, 2 closes it and 4 reopens it and saves the position.
	 */
	public final void applyMode(final int buttonMode) {
		prefMode = buttonMode;
		handler.sendEmptyMessageDelayed(buttonMode, 50);
	}
}
