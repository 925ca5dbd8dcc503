/*
 * Shows a dialog with a grid of share targets and animated entry and exit. The constructor loads
 * the animations. onCreate sets the layout and fills a four-column grid through the inner
 * ShareAdapter, which pairs each icon with the label at the same position. onStart plays modal_in
 * on the centre frame. cancel and dismissAnimated both go through animateOut, which records which
 * one was asked for in cancelling and then plays modal_out on the content view. When that
 * animation ends, the real Dialog cancel or dismiss runs. dialogView is assigned in onCreate, so
 * animateOut depends on onCreate having run.
 */
package com.altatro.recite.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.OptAnimationLoader;

import com.altatro.recite.R;

import java.util.List;

public final class ShareDialog extends Dialog {
	/**
	 * The implementation is stored through setShareListener.
	 */
	public interface ShareCallback {
		public String getShareUrl();

		public void onShareCancelled();
	}

	View dialogView;
	private View centerFrame;

	private Integer[] iconIds;
	private String[] labels;

	/**
	 * Written by animateOut just before the hide animation starts, and read when it ends to choose
	 * between a real cancel and a real dismiss.
	 */
	boolean cancelling;

	private AnimationSet errorInAnimation;
	private AnimationSet showAnimation;
	private AnimationSet hideAnimation;

	private Animation dimAnimation;

	private Context context;

	private ShareCallback listener;

	public ShareDialog(Context context) {
		this(context, (byte) 0);
	}

	/**
	 * Applies the alert_dialog style and loads the animations that onStart and animateOut rely on;
	 * the one-argument constructor comes here too.
	 */
	public ShareDialog(Context context, byte b) {
		super(context, R.style.alert_dialog);

		errorInAnimation = (AnimationSet) OptAnimationLoader.loadAnimation(
				getContext(), R.anim.error_x_in);
		// on API 10 and below, remove the alpha animation from the set
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// Only the first AlphaAnimation in the set is removed. If none is found, idx ends
			// equal to the size and the set is left unchanged. For example, with children [scale,
			// alpha, translate] the loop stops at idx 1 and removes the alpha animation.
			List<Animation> childAnims = errorInAnimation.getAnimations();
			int idx = 0;
			for (; idx < childAnims.size(); idx++) {
				if (childAnims.get(idx) instanceof AlphaAnimation) {
					break;
				}
			}
			if (idx < childAnims.size()) {
				childAnims.remove(idx);
			}
		}
		showAnimation = (AnimationSet) OptAnimationLoader.loadAnimation(
				getContext(), R.anim.modal_in);
		hideAnimation = (AnimationSet) OptAnimationLoader.loadAnimation(
				getContext(), R.anim.modal_out);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// At the end of the fade the content is set to GONE. The close is then posted, so
				// it runs on a later pass of the message loop instead of inside the animation
				// callback.
				dialogView.setVisibility(View.GONE);
				dialogView.post(new Runnable() {
					@Override
					public void run() {
						if (cancelling) {
							// Calling super directly skips the overridden cancel, which would
							// otherwise start the hide animation again and never close the dialog.
							ShareDialog.super.cancel();
						} else {
							ShareDialog.super.dismiss();
						}
					}
				});
			}
		});

		// fades the window out by lowering its alpha
		dimAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				WindowManager.LayoutParams wlp = getWindow().getAttributes();
				// The window alpha falls linearly with the interpolated time; for example, at 0.25
				// the alpha is 0.75, and it reaches 0 at the end of the 120 ms run.
				wlp.alpha = 1f - interpolatedTime;
				getWindow().setAttributes(wlp);
			}
		};
		dimAnimation.setDuration(120);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share);
		// The window's content frame is the target of the hide animation, while centerFrame below
		// is the target of the show animation.
		dialogView = getWindow().getDecorView()
				.findViewById(android.R.id.content);
		centerFrame = findViewById(R.id.center_frame);

		// The adapter indexes this array and labels with the same position, and getCount uses this
		// length. So share_dialog_str must list labels in the same order and hold at least as many
		// entries, or getView goes out of bounds on labels.
		iconIds = new Integer[] { R.drawable.sns_qqfriends_icon,
				R.drawable.sns_qzone_icon,
				R.drawable.sns_weixin_icon,
				R.drawable.sns_weixin_timeline_icon,
				R.drawable.sns_sina_icon,
				R.drawable.sns_email_icon,
				R.drawable.sns_messages_icon

		};

		labels = this
				.getContext()
				.getResources()
				.getStringArray(
						R.array.share_dialog_str);

		GridView gridview = (GridView) findViewById(R.id.grid);
		gridview.setNumColumns(4);
		gridview.setAdapter(new ShareAdapter(getContext()));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos,
					long id) {
			}
		});
	}

	public void setShareListener(ShareCallback listener) {
		this.listener = listener;
	}

	@Override
	protected void onStart() {
		centerFrame.startAnimation(showAnimation);
	}

	private void animateIn() {
		centerFrame.startAnimation(showAnimation);
	}

	@Override
	public void cancel() {
		// Overriding cancel sends Dialog cancellation, such as a back press, through the exit
		// animation first.
		animateOut(true);
	}

	public void dismissAnimated() {
		animateOut(false);
	}

	/**
	 * Any exception raised while starting the hide animation is caught and its stack trace
	 * printed, so the dialog stays open in that case.
	 */
	private void animateOut(boolean cancelled) {
		try {
			cancelling = cancelled;
			dialogView.startAnimation(hideAnimation);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * The adapter serves one cell per icon id. getItem and getItemId both return the position
	 * itself.
	 */
	public final class ShareAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public ShareAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return iconIds.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled cells are reused, and only a fresh cell is inflated. Passing a null parent
			// means the item layout's root layout parameters are not applied.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.dialog_share_item, null);
			}
			ImageView image = (ImageView) convertView
					.findViewById(R.id.grid_item_image);
			image.setImageResource(iconIds[position]);
			TextView text = (TextView) convertView
					.findViewById(R.id.grid_item_text);
			text.setText(labels[position]);
			return convertView;
		}

	}

}
