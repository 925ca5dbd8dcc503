/*
 * Shows the user profile screen: a list whose header holds the avatar, display name, sign-in days
 * and gold, and whose rows open book progress, settings, alarms, suggestions and an update check.
 * Login and logout broadcasts rebuild the screen through initViews, and a sync-finish broadcast
 * closes the progress dialog while pendingSync is set. A new avatar goes through a chain of files:
 * camera or gallery output lands in the avatar path plus "tmp", is renamed to "tmp1" for the crop
 * activity, and the crop writes back to "tmp". AvatarUploadCallback then uploads "tmp" and, on
 * success, renames it over the avatar path. Nickname and avatar updates run on the shared
 * TaskRunner, sign-out runs in an AsyncTask, and onDestroy unregisters both receivers and calls
 * cancelAll on the runner.
 */
package com.altatro.recite.activity.user;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.activity.fragment.UserChangeHeadIconDialogFragment;
import com.altatro.recite.activity.recite.ReciteBookProgressActivity;
import com.altatro.recite.app.ApiClient;
import com.altatro.recite.app.AuthStore;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.UiUtils;
import com.altatro.recite.app.UpdateChecker;
import com.altatro.recite.app.async.task.BackgroundTask;
import com.altatro.recite.app.async.task.PreExecuteTaskCallback;
import com.altatro.recite.app.async.task.TaskRunner;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.support.ReciteManager;
import com.altatro.recite.view.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UserProfileActivity extends BaseFragmentActivity 
	implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private static String sNickname;
	/**
	 * Request codes for the avatar chain: a pick or a capture result starts a crop with
	 * REQUEST_CROP_ICON, and a crop result starts the upload.
	 */
	private static final int REQUEST_PICK_ICON=1;
	private static final int REQUEST_CAPTURE_ICON=2;
	private static final int REQUEST_CROP_ICON=3;
	
	private ListView listView;
	private String[] menuTitles;
	private Integer[] menuIcons;
	private View headerView;
	/**
	 * Left package-visible because AvatarUploadCallback sets the uploaded bitmap on it through its
	 * outer reference; initViews looks it up again on every rebuild.
	 */
	ImageView userIcon;
	private TextView goldText,signText;
	
	/**
	 * While true, the next sync-finish broadcast dismisses the progress dialog and clears the
	 * flag; while false, that broadcast does nothing.
	 */
	private boolean pendingSync=false;

	static {
		UserProfileActivity.class.getSimpleName();
	}

	/**
	 * Listens for login_success and login_out and rebuilds the adapter and header from the current
	 * AuthStore state; an exception is only printed, so the previous views stay on screen.
	 */
	private BroadcastReceiver userChangeReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new StringBuilder("UserProfileActivity userChangeReceiver ").append(intent.getAction());
				
			try {
				initViews();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (pendingSync) {
					dismissProgressDialog();
					pendingSync = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Receivers are registered before the views exist, which is safe because they only act once a
	 * broadcast arrives. The header is inflated and added before initViews sets the adapter, so it
	 * stays the first list row and moves every menu row down by one position.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_userprofile);

			IntentFilter filter = new IntentFilter(
					"com.altatro.login_success");
			filter.addAction("com.altatro.login_out");
			LocalBroadcastManager.getInstance(this).registerReceiver(userChangeReceiver, filter);
			LocalBroadcastManager.getInstance(this).registerReceiver(
					syncReceiver,
					new IntentFilter("com.altatro.sync_finish"));
	
			// The shared title bar's centre view is hidden on this screen when the layout has one.
			TextView tv=(TextView)findViewById(R.id.top_center_view);
			if (tv!=null){
				tv.setVisibility(View.GONE);
			}

			headerView = getLayoutInflater().inflate(
					R.layout.userprofile_list_header, null);
			
			// Indexed by row position together with menuTitles; getCount uses menuTitles.length
			// while getView reads menuIcons at the same index, so both arrays need the same
			// length.
			menuIcons=new Integer[]{
					R.drawable.userprofile_icon_book,
					R.drawable.userprofile_icon_setting,
					R.drawable.userprofile_icon_alarm,
					R.drawable.userprofile_icon_sug,
					R.drawable.userprofile_icon_help
			};
			
			menuTitles=getResources().getStringArray(R.array.user_profile_list_value);
			
			listView = (ListView) findViewById(R.id.xListView);
			// Sizes the header to the full screen width and to 300 dp converted to pixels.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(UiUtils.getScreenWidth(this), 
					UiUtils.dipToPx(this, 300.0));
			headerView.setLayoutParams(params);
			
			listView.addHeaderView(headerView);

			initViews();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Supplies one row per entry of menuTitles; getItem and getItemId both return the position
	 * itself.
	 */
	private final class ProfileListAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		
		public ProfileListAdapter(){
			inflater=LayoutInflater.from(UserProfileActivity.this);
		}
		
		@Override
		public int getCount() {
			return menuTitles.length;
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
			// Recycles convertView by storing the view holder in its tag, so the findViewById
			// lookups happen only when a row is first inflated.
			ProfileItemViewHolder pvh;
			if (convertView==null){
				pvh=new ProfileItemViewHolder();
				convertView=inflater.inflate(R.layout.list_item_right_ass, null);
				pvh.titleView=(TextView)convertView.findViewById(R.id.item_content_text);
				pvh.assText=(TextView)convertView.findViewById(R.id.item_ass_tx);
				pvh.iconView=(ImageView)convertView.findViewById(R.id.item_icon_image);
				pvh.iconView.setVisibility(View.VISIBLE);
				pvh.arrowView=(ImageView)convertView.findViewById(R.id.item_ass);
				
				convertView.setTag(pvh);
			}else{
				pvh=(ProfileItemViewHolder)convertView.getTag();
			}
				
			pvh.iconView.setBackgroundResource(menuIcons[position]);
			// The last row shows the app setting name and version text with no arrow instead of
			// its own title. With five titles this is position 4, which onItemClick reaches as
			// list position 5 minus the header and sends to the update check.
			if (position==menuTitles.length-1){
				pvh.titleView.setText(getString(R.string.app_setting_name));
				pvh.assText.setVisibility(View.VISIBLE);
				pvh.arrowView.setVisibility(View.GONE);
				pvh.assText.setText(ReciteCache.getAppVersionName());
			}else{
				pvh.assText.setVisibility(View.GONE);
				pvh.arrowView.setVisibility(View.VISIBLE);

				pvh.titleView.setText(menuTitles[position]);
			}
			return convertView;
		}
		
		private final class ProfileItemViewHolder{
			public TextView titleView;
			public TextView assText;
			public ImageView iconView;
			public ImageView arrowView;
		}
	}

	/**
	 * Rebuilds everything that depends on login state: adapter, avatar, name, right-hand title-bar
	 * layout, stats and click listeners. It is called from onCreate, from userChangeReceiver and
	 * after a nickname change succeeds, so it must stay safe to run more than once.
	 */
	@Override
	public final void initViews(){
		listView.setAdapter(new ProfileListAdapter());
		
		userIcon = (ImageView) headerView.findViewById(R.id.user_icon_image);
		ImageView defaultIcon=(ImageView)headerView.findViewById(R.id.user_icon_default);
		if (AuthStore.isLoggedIn()) {
			userIcon.setVisibility(View.VISIBLE);
			defaultIcon.setVisibility(View.GONE);
			// NO_CACHE makes Picasso skip its memory cache, so an avatar newly renamed onto the
			// same path is read from disk rather than shown from the cached image.
			Picasso.with(UserProfileActivity.this)
					.load(new File(ReciteCache.getAvatarPath())).memoryPolicy(MemoryPolicy.NO_CACHE)
					.placeholder(R.drawable.default_user_icon).error(R.drawable.default_user_icon).into(userIcon);
		}else{
			userIcon.setVisibility(View.GONE);
			defaultIcon.setVisibility(View.VISIBLE);
			defaultIcon.setImageResource(R.drawable.default_user_icon_large);
		}
		
		TextView tv=(TextView)headerView.findViewById(R.id.user_name_text);
		if (AuthStore.isLoggedIn()) {
			tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
					.getDrawable(R.drawable.user_name_edit_icon),
					null);
			// Name fallback order is nickname, then user name, then email, then the literal prompt
			// text when all three are empty.
			String username = JniApi
					.getAppSetting("tool_auth_profile_nickname");
			if (TextUtils.isEmpty(username)) {
				username = JniApi.getAppSetting("tool_auth_UserName");
				if (TextUtils.isEmpty(username)) {
					username = JniApi
							.getAppSetting("tool_auth_profile_email");
				}
				if (TextUtils.isEmpty(username)) {
					username = "type your name";
				}
			}
			tv.setText(username);	
			// The right side of the title bar gets the logout layout, with this activity as its
			// click listener; a logged-out user gets it hidden.
			setRightLayout(R.layout.user_loginout_view,this);
			
		} else {
			tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
			tv.setText(getString(R.string.user_click_login));
			hideRightLayout();
		}
		
		signText=(TextView)headerView.findViewById(R.id.userprofile_sign_text);
		goldText=(TextView)headerView.findViewById(R.id.userprofile_gold_text);
		goldText.setOnClickListener(this);
		
		headerView.findViewById(R.id.user_icon_frame).setOnClickListener(this);
		headerView.findViewById(R.id.user_name_text).setOnClickListener(this);
		headerView.findViewById(R.id.user_header_bottom_left_layout).setOnClickListener(this);
		headerView.findViewById(R.id.user_header_bottom_right_layout).setOnClickListener(this);
		updateStats();
		
		listView.setOnItemClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateStats();
	}
	
	/**
	 * Logged-out users always see 0 for both counts. Running from onResume as well as initViews
	 * refreshes the counts whenever the screen comes back to the front.
	 */
	private void updateStats(){
		if (AuthStore.isLoggedIn()){
			signText.setText(String.format(getString(
					R.string.userprofile_signin_days),
					PreferenceStore.getInstance().getTotalSignDays()));
			goldText.setText(String.format(
					getString(R.string.userprofile_money_tx), PreferenceStore
							.getInstance().getTotalGold()));
		}else{
			goldText.setText(String.format(
					getString(R.string.userprofile_money_tx), 0));
			
			signText.setText(String.format(getString(
					R.string.userprofile_signin_days),
					0));
		}
	}

	/**
	 * The two bottom header areas only prompt for login when the user is logged out; for a
	 * logged-in user they do nothing in this method.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.user_header_bottom_right_layout) {
			if (!AuthStore.isLoggedIn()) {
				ToastHelper.showErrorToast(getApplicationContext(),
						getString(R.string.toast_error_needlogin));
				UiUtils.startLogin(this);
			}
		}else if(id==R.id.user_header_bottom_left_layout){
			if (!AuthStore.isLoggedIn()) {
				ToastHelper.showErrorToast(getApplicationContext(),
						getString(R.string.toast_error_needlogin));
				UiUtils.startLogin(this);
			}
		}else if (id == R.id.user_name_text ) {
			if (AuthStore.isLoggedIn()) {
				showNameEditDialog();
			}else{
				UiUtils.startLogin(this);
			}
		}else if (id==R.id.user_icon_frame){
			// The icon dialog reports action 0 for camera, 1 for gallery, 2 for sign out and 3 for
			// rename.
			if (AuthStore.isLoggedIn()) {
				UserChangeHeadIconDialogFragment frag=UserChangeHeadIconDialogFragment.newInstance();
				final UserProfileActivity activity=this;
				frag.setListener(new UserChangeHeadIconDialogFragment.OnIconActionListener(){

					@Override
					public void onActionSelected(int action) {
						switch (action){
						case 0:{
							// take a new photo with the camera
							try {
								// Deleting any leftover "tmp" first means the camera writes a
								// fresh file through EXTRA_OUTPUT. When the result intent then
								// carries no data, onActivityResult skips the copy and crops this
								// file as it stands.
								File outputFile = new File(ReciteCache.getAvatarPath() + "tmp");
								outputFile.delete();
								Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);    
								captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));   
								activity.startActivityForResult(captureIntent,REQUEST_CAPTURE_ICON);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							
						};break;
						case 1:{
							// pick an existing image from the gallery
							try {
								Intent intent = new Intent(Intent.ACTION_PICK, null);    
								intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,    "image/*");  
								File outputFile = new File(ReciteCache.getAvatarPath() + "tmp");
								outputFile.delete();
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
								activity.startActivityForResult(intent,REQUEST_PICK_ICON);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						};break;
						case 2:{
							// sign out
							try {
								activity.confirmSignOut();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						};break;
						case 3:{
							// change the nickname
							try {
								activity.showNameEditDialog();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						};break;
						}
					}
					
				});
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(frag,"");
				// commitAllowingStateLoss avoids the IllegalStateException a plain commit throws
				// after the activity state has been saved.
				ft.commitAllowingStateLoss();
			}	else{
				UiUtils.startLogin(this);
			}
		}else if (id == R.id.user_login_out ) {
			confirmSignOut();
		}else if (id==R.id.userprofile_gold_text){
			BuyGoldActivity.launch(this);
		}
	}
	
	/**
	 * A tap on the header gives position -1 after the shift, which matches no case and is ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// the list header occupies position 0
		position=position-1;

		switch (position) {
		case 0: {
			startActivity(new Intent(this, ReciteBookProgressActivity.class));
		};break;
		case 1: {
			UiUtils.startReciteSetting(this,-1);
		};break;
		case 2: {
			startActivity(new Intent(this, AlarmListActivity.class));
		};break;
		case 3: {
			startActivity(new Intent(this, SuggestionActivity.class));
		};break;
		case 4:{
			new UpdateChecker(this).checkUpdateWithProgress();
		};break;
		}
	}
	
	/**
	 * The prefill comes from the nickname or the user name, but not the email, unlike the name
	 * fallback in initViews.
	 */
	public final void showNameEditDialog() {		
		String username = JniApi
				.getAppSetting("tool_auth_profile_nickname");
		if (TextUtils.isEmpty(username)) {
			username = JniApi.getAppSetting("tool_auth_UserName");
		}

		final EditText editText = new EditText(this);
		if (TextUtils.isEmpty(username)) {
			editText.setText("");
			editText.selectAll();
		} else {
			editText.setText(username);
		}
		editText.selectAll();

		final String prefill=username;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.user_update_name))
				.setView(editText)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Do nothing.
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String newname = editText.getText()
										.toString();
								// A request goes out only for non-empty text that differs from the
								// prefill. For example, a prefill of "abc" and unchanged text
								// "abc" send nothing.
								if (!TextUtils.isEmpty(newname)&&(!newname.equals(prefill))) {
									updateNickname(newname);
								}
							}
						});

		// AlertDialog.Builder.setOnDismissListener exists only from API 17. Older versions build
		// the dialog first and set the listener on the dialog instead. Both paths ask for the soft
		// keyboard to stay visible once the text field gains focus.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			builder.show();
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						builder.create()
								.getWindow()
								.setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
		} else {
			final AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}

			});
			dialog.show();
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						dialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
		}
	}
	
	/**
	 * Runs on the shared TaskRunner. Progress and the result are handled in NicknameUpdateCallback.
	 */
	public final void updateNickname(final String nickname){
		TaskRunner.getInstance().execute(new BackgroundTask(new NicknameUpdateCallback(this, nickname)));
	}
	
	/**
	 * Uploads the current "tmp" avatar file, the same work the crop result starts in
	 * onActivityResult.
	 */
	public final void uploadIcon(){
		TaskRunner.getInstance().execute(new BackgroundTask(new AvatarUploadCallback(this)));
	}

	/**
	 * The positive button starts SignOutTask, while cancel and dismiss leave the user signed in.
	 * Declared synchronized on the activity instance.
	 */
	public final synchronized void confirmSignOut() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(getString(R.string.app_name));
		alert.setMessage(getString(R.string.alert_sign_out));
		alert.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.alert_sign_out_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new SignOutTask().execute(true);
					}
				});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.alert_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		alert.show();
	}

	/**
	 * onPreExecute shows the cleanup progress dialog and doInBackground resets learning data off
	 * the UI thread. onPostExecute dismisses the dialog and broadcasts login_out, which
	 * userChangeReceiver picks up to rebuild the screen in its logged-out state. The Boolean
	 * argument is ignored and the result is always true.
	 */
	private final class SignOutTask extends AsyncTask<Boolean, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... iDontCare) {
			return clearLocalData();
		}

		@Override
		protected void onPostExecute(Boolean aResult) {
			finishSignOut(aResult);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(UserProfileActivity.this, getString(R.string.alert_sign_out_clearnup), null);
		}

		protected void finishSignOut(Boolean result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			LocalBroadcastManager.getInstance(UserProfileActivity.this).sendBroadcast(new Intent("com.altatro.login_out"));
		}

		protected Boolean clearLocalData() {
			ReciteManager.getInstance().resetLearningData();
			return true;
		}
	}
	
	/**
	 * Only RESULT_OK results are handled; cancelled requests leave any temporary files in place,
	 * and super is called for every request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent aData) {
		if (resultCode == RESULT_OK) {
			switch (requestCode){
			case REQUEST_CAPTURE_ICON:
			case REQUEST_PICK_ICON:{
				try {
					File outputFile = new File(ReciteCache.getAvatarPath() + "tmp");
					// A gallery pick returns a content Uri whose stream is copied into "tmp" in
					// 1024-byte chunks. Both streams are closed in the finally block, even when
					// the copy fails partway.
					if (aData != null && aData.getData() != null) {
						InputStream in = getContentResolver()
								.openInputStream(aData.getData());
	
						OutputStream out = null;
						try {
							outputFile.delete();
							out = new FileOutputStream(outputFile);
							byte[] buff = new byte[1024];
							int nRead = 0;
							while ((nRead = in.read(buff)) != -1) {
								out.write(buff, 0, nRead);
							}
						} finally {
							in.close();
							if (out != null) {
								out.close();
							}
						}
					}
					
					// "tmp" is moved to "tmp1" so the crop activity can read it and write its 1:1,
					// 150 by 150 result back to "tmp", the file the upload reads.
					try {
						Intent intent = new Intent("com.android.camera.action.CROP");
						File cropInput = new File(ReciteCache.getAvatarPath() + "tmp1");
						cropInput.delete();
					    outputFile.renameTo(cropInput);
					    
					    intent.setDataAndType(Uri.fromFile(cropInput), "image/jpeg");
					    intent.putExtra("crop", "true");
					    intent.putExtra("aspectX", 1);
					    intent.putExtra("aspectY", 1);
					    intent.putExtra("outputX", 150);
					    intent.putExtra("outputY", 150);
					    intent.putExtra("output", Uri.fromFile(outputFile));
					    
					    startActivityForResult(intent,REQUEST_CROP_ICON);
					} catch (Exception e) {
						e.printStackTrace();
					}
				    
				} catch (Exception e) {
					
				}
			};break;
			case REQUEST_CROP_ICON:{
				// The cropped image now sits in "tmp" and is uploaded by AvatarUploadCallback.
				TaskRunner.getInstance().execute(new BackgroundTask(new AvatarUploadCallback(this)));
			};break;
			}
		}
		super.onActivityResult(requestCode, resultCode, aData);	
	}
	
	/**
	 * Does the same move-and-crop steps as the pick and capture branch of onActivityResult,
	 * starting from the given file instead of "tmp".
	 */
	public final void cropIcon(File outputFile){
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			File cropInput = new File(ReciteCache.getAvatarPath() + "tmp1");
			cropInput.delete();
		    outputFile.renameTo(cropInput);
		    
		    intent.setDataAndType(Uri.fromFile(cropInput), "image/jpeg");
		    intent.putExtra("crop", "true");
		    intent.putExtra("aspectX", 1);
		    intent.putExtra("aspectY", 1);
		    intent.putExtra("outputX", 150);
		    intent.putExtra("outputY", 150);
		    intent.putExtra("output", Uri.fromFile(outputFile));
		    
		    startActivityForResult(intent,REQUEST_CROP_ICON);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unregistering here matches the registration in onCreate; the cancelAll call covers nickname
	 * and avatar tasks still queued on the shared runner.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		TaskRunner.getInstance().cancelAll();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(userChangeReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
	}
	
	/**
	 * Carries the activity and the requested nickname into the background task. Its progress and
	 * result handling is posted with runOnUiThread, so it works on whatever thread the runner
	 * calls it from. A result of 1 counts as success: the nickname is saved to the app setting and
	 * initViews redraws the header with it. Any other value shows the failure toast.
	 */
	static final class NicknameUpdateCallback implements PreExecuteTaskCallback
	{

		@Override
		public final void onPreExecute()
		{
			outer.runOnUiThread(new Runnable() {

				@Override
				public final void run()
				{
					outer.showProgressDialog(outer, outer.getString(R.string.user_update_name_loading), null);
				}
			});
		}

		@Override
		public final Object doInBackground()
		{
			return ReciteApi.updateNickname(nickname);
		}

		@Override
		public final void onResult(final Object res)
		{
			try
			{
				outer.runOnUiThread(new Runnable() {

					@Override
					public final void run()
					{
						outer.dismissProgressDialog();
						if(((Integer)res).intValue() == 1)
						{
							ToastHelper.showOkToast(outer.getApplicationContext(), outer.getString(R.string.user_update_name_success));
							JniApi.setAppSetting("tool_auth_profile_nickname", nickname);
							outer.initViews();
						} else
						{
							ToastHelper.showErrorToast(outer.getApplicationContext(), outer.getString(R.string.user_update_name_fail));
						}
					}


				});
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		NicknameUpdateCallback(UserProfileActivity activity, String s)
		{
			outer = activity;
			nickname = s;
		}

		final UserProfileActivity outer;
		final String nickname;
	}

	/**
	 * Uploads the "tmp" file in doInBackground. A true result replaces the stored avatar,
	 * broadcasts change_icon and shows the new bitmap; false only shows an error toast, and the
	 * "tmp" file is left in place.
	 */
	static final class AvatarUploadCallback implements PreExecuteTaskCallback
	{

		@Override
		public final void onPreExecute() {
			outer.runOnUiThread(new Runnable() {

				@Override
				public final void run() {
					outer.showProgressDialog(outer, outer
							.getString(R.string.user_update_icon_loading), null);
				}
			});
		}

		@Override
		public final Object doInBackground() {
			File outputFile = new File(ReciteCache.getAvatarPath() + "tmp");
			return ApiClient.getInstance().uploadAvatar(outputFile);
		}

		@Override
		public final void onResult(final Object res) {
			try {
				outer.runOnUiThread(new Runnable() {

					@Override
					public final void run() {
						outer.dismissProgressDialog();
						if ((Boolean) res) {
							ToastHelper.showOkToast(outer.getApplicationContext(),
									outer.getString(R.string.user_update_icon_success));
							File outputFile = new File(
									ReciteCache.getAvatarPath() + "tmp");
							File dst = new File(ReciteCache.getAvatarPath());
							// The old avatar is deleted and "tmp" is renamed into its place. When
							// "tmp" no longer exists, the old avatar file is kept and decoded
							// instead.
							if (outputFile.exists()) {
								dst.delete();
								outputFile.renameTo(dst);
							}
							LocalBroadcastManager.getInstance(outer.getApplicationContext()).sendBroadcast(
									new Intent("com.altatro.change_icon"));

							final Bitmap bmp = BitmapFactory
									.decodeFile(ReciteCache.getAvatarPath());
							outer.userIcon.setImageBitmap(bmp);
						} else {
							ToastHelper.showErrorToast(outer.getApplicationContext(),
									outer.getString(R.string.user_update_icon_false));
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		final UserProfileActivity outer;


		AvatarUploadCallback(UserProfileActivity activity)
		{
			outer = activity;
		}
	}
}
