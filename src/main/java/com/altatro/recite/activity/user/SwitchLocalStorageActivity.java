/*
 * Lets the user pick one of the writable storage roots and moves the app's native data folder
 * there. The list shows each root, with the current one (StorageConfig.cachePath) checked and
 * disabled; tapping another row or ticking its box sets selectedPath and asks for confirmation. On
 * confirmation, downloads and sync are stopped and MoveStorageTask copies the folder in the
 * background, reports progress to the shared progress dialog, and then deletes the old copy. Its
 * integer result picks a toast or dialog on the UI thread; success saves the new path and offers a
 * restart, and the download service is started again once the result is handled.
 */
package com.altatro.recite.activity.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.altatro.dict.LocalStorage;
import com.altatro.dict.util.StorageUtils;
import com.altatro.recite.R;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.app.StorageConfig;
import com.altatro.recite.support.ReciteManager;
import com.altatro.recite.support.service.download.DownloadHelper;
import com.altatro.recite.support.service.download.DownloadService;
import com.altatro.recite.view.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 本地数据存储位置切换器
 */
public class SwitchLocalStorageActivity extends BaseFragmentActivity implements
		AdapterView.OnItemClickListener {
	// 记录当前的数据存储位置
	private String currentPath;
	// 用户选择的最终数据存储位置
	private String selectedPath;
	// 可用的存储位置列表
	private List<String> storagePaths;
	/**
	 * Shared by the activity and the task; each MoveStorageTask constructor replaces it with a new
	 * dialog, which onProgressUpdate and onPostExecute then use.
	 */
	private ProgressDialog progressDialog;
	private PathAdapter pathAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dict_switchlocalstoragepath);
		storagePaths = StorageUtils.getWritableStoragePaths();
		// Must be non-null, since getView and onItemClick call equals on it with each listed path.
		currentPath = StorageConfig.cachePath;
		initViews();
	}

	@Override
	public void initViews() {
		setTitleText(getString(R.string.switchlocalstorage_title));

		ListView pathList = (ListView) findViewById(R.id.st_list);
		pathList.setFastScrollEnabled(true);
		pathList.setDivider(new ColorDrawable(getResources().getColor(
				R.color.list_line_color)));
		pathList.setDividerHeight(2);
		pathAdapter = new PathAdapter();
		pathList.setAdapter(pathAdapter);
		pathList.setOnItemClickListener(this);
		// Both row clicks and checkbox ticks lead to confirmMove, which reads selectedPath, so it
		// must be set before the call.
		pathAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping the row of the current root does nothing.
		selectedPath = storagePaths.get(position);
		if (!selectedPath.equals(currentPath)) {
			confirmMove();
		}
	}

	/**
	 * 适配器，显示数据存储路径
	 */
	final class PathAdapter extends BaseAdapter {

		final class ViewHolder {
			TextView nameView;
			CheckBox checkBox;
		}

		@Override
		public int getCount() {
			return storagePaths.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the path; callers read storagePaths directly by index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: the holder is kept in the view's tag, so only new views are
			// inflated and searched for their child views.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.dict_switchlocalstoragepath_item,
						null, false);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.path_name);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.path_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameView.setText(storagePaths.get(position));
			// The current root shows as checked and cannot be changed; all other rows are
			// unchecked and enabled, so a recycled view never keeps an earlier row's state.
			if (currentPath.equals(storagePaths.get(position))) {
				holder.checkBox.setChecked(true);
				holder.checkBox.setEnabled(false);
			} else {
				holder.checkBox.setChecked(false);
				holder.checkBox.setEnabled(true);
			}
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Only a tick on a row other than the current root starts a move;
							// unticking does nothing.
							if (isChecked
									&& !currentPath
											.equals(storagePaths.get(position))) {
								selectedPath = storagePaths.get(position);
								confirmMove();
							}
						}
					});
			return convertView;
		}

	}

	/**
	 * 弹出对话框提示用户是否移动数据
	 */
	private void confirmMove() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_title_move_alttip));
		builder.setMessage(getString(R.string.dialog_move_msg))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_button_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

								// Downloads and sync are stopped before the task starts;
								// onPostExecute starts the download service again.
								DownloadService.requestStop();

								ReciteManager.getInstance().stopSync();
								new MoveStorageTask().execute();
							}
						})
				.setNegativeButton(getString(R.string.dialog_button_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Redraws the rows from currentPath, so a box the user ticked goes
								// back to unchecked.
								pathAdapter.notifyDataSetChanged();
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * 数据存储路径移动后，需要重启应用
	 */
	private void showRestartDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_title_move_tip))
				.setMessage(getString(R.string.dialog_move_success))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_button_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int witch) {
								dialog.dismiss();
								try {
									// If no launch intent exists, the null return makes addFlags
									// throw, and the catch only logs it, so the app keeps running.
									Intent i = getBaseContext()
											.getPackageManager()
											.getLaunchIntentForPackage(
													getBaseContext()
															.getPackageName());
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
									// Ends the current process right after the launch intent is
									// sent, so the app comes back up in a new process.
									System.exit(0);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}).show();
	}

	/**
	 * 后台任务，负责移动数据并且报告进度
	 */
	final class MoveStorageTask extends AsyncTask<Void, String, Integer> {

		/**
		 * Result codes, as in the comment below: 4 if LocalStorage.canMove() is false, 0 if the
		 * old folder is missing or no target is set, 1 if space is short, 2 if copying fails, 3
		 * after a complete copy. An IOException that reaches the outer catch also gives 0.
		 */
		@Override
		protected Integer doInBackground(Void... nothing) {
			// 0 失败
			// 1 缺少空间
			// 2 拷贝失败
			// 3 成功
			// 4 当前不能迁移数据
			Integer result = null;
			try {
				if (!LocalStorage.canMove()) {
					result = 4;
				} else {
					File mainFolder = new File(currentPath,
							getString(R.string.dict_native_root));
					if (!mainFolder.exists()) {
						result = 0;
					} else if (selectedPath == null) {
						result = 0;
					} else if (StorageUtils.getAvailableStorageMb() < StorageUtils
							.getDirectorySize(mainFolder)) {
						result = 1;
					} else {
						// 给老路径加标记
						File flag = new File(mainFolder,
								StorageConfig.MOVING_CONFIG_SUFFIX);
						// A failed copy or any other IOException deletes this moving marker from
						// the old folder again.
						LocalStorage.makePathDir(flag);

						// The target is the same root folder name under the selected path.
						File newDir = new File(selectedPath,
								getString(R.string.dict_native_root));
						LocalStorage.makePathDir(newDir);

						try {
							// 拷贝文件
							StorageUtils.copyWithProgress(mainFolder, newDir,
									new StorageUtils.ProgressListener() {

										@Override
										public void onProgress(
												Integer progress) {
											// Each progress array holds a message, the progress
											// number and a phase flag: "0" while copying or
											// cleaning up, "1" while deleting the old data.
											publishProgress(new String[] {
													"update: ",
													progress.toString(), "0" });
										}
									});
						} catch (IOException e) {
							// 出现问题，删除新路径数据
							StorageUtils.deleteWithProgress(
									newDir.getAbsolutePath(), true,
									new StorageUtils.ProgressListener() {

										@Override
										public void onProgress(
												Integer progress) {
											publishProgress(new String[] {
													"update: ",
													progress.toString(), "0" });
										}
									});
							// The partial copy and the moving marker have been removed. The old
							// folder and its main config are untouched, so the data stays usable at
							// the current path.
							flag.delete();
							// Returns directly, so the outer catch is not reached. Only an
							// IOException thrown by this cleanup delete would fall through to it
							// and give 0.
							return 2;
						}
						// 复制完毕，删除老路径的配置文件
						File oldFlag = new File(mainFolder,
								StorageConfig.MAIN_CONFIG_SUFFIX);
						// The old main config is removed before the new one is written, so the
						// main config exists at only one of the two paths at a time.
						if (oldFlag.exists()) {
							oldFlag.delete();
						}

						// 设置新路径配置文件
						LocalStorage.makePathDir(new File(newDir,
								StorageConfig.MAIN_CONFIG_SUFFIX));

						// Once the copy has finished, a failure while deleting the old data is
						// only logged, and the result is still 3.
						try {
							// 进度条： 清除旧的数据文件
							StorageUtils.deleteWithProgress(
									mainFolder.getAbsolutePath(), true,
									new StorageUtils.ProgressListener() {
										@Override
										public void onProgress(Integer progress) {
											publishProgress(new String[] {
													"update: ",
													progress.toString(), "1" });
										}
									});
						} catch (IOException e) {
							e.printStackTrace();
						}
						result = 3;
					}

				}
			} catch (IOException e) {
				// The marker is rebuilt from currentPath because the flag variable is not in scope
				// here.
				try {
					// 异常的时候，删除老路径的标记
					File deleteFlag = new File(new File(currentPath,
							getString(R.string.dict_native_root)),
							StorageConfig.MOVING_CONFIG_SUFFIX);
					if (deleteFlag.exists()) {
						deleteFlag.delete();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				result = 0;
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			try {
				int progress = Integer.parseInt(values[1]);
				// Phase "1" switches the dialog title to the delete step; phase "0" leaves the
				// copy title in place.
				if ("1".equals(values[2])) {
					progressDialog
							.setTitle(getString(R.string.dialog_moving_title_delete));
				}
				progressDialog.setMessage(values[0]);
				progressDialog.setProgress(progress);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			switch (result) {
			// Refreshes the list so a box the user ticked goes back to showing the unchanged
			// current root.
			case 0:
				pathAdapter.notifyDataSetChanged();
				ToastHelper.showErrorToast(getApplicationContext(),
						getString(R.string.localstorage_move_error));
				break;
			case 1:
				ToastHelper.showErrorToast(getApplicationContext(),
						getString(R.string.localstorage_move_nospace));
				break;
			case 2:
				ToastHelper.showErrorToast(getApplicationContext(),
						getString(R.string.localstorage_move_copy_fail));
				break;
			case 3: {
				ToastHelper.showOkToast(getApplicationContext(),
						getString(R.string.localstorage_move_copy_success));

				// The static config and the list's current path both move to the new root before
				// the restart dialog is shown.
				StorageConfig.cachePath = selectedPath;
				currentPath = selectedPath;

				// commit writes the preference synchronously, so the new path is saved before
				// showRestartDialog can end the process.
				PreferenceManager
						.getDefaultSharedPreferences(
								SwitchLocalStorageActivity.this).edit()
						.putString(StorageConfig.DICT_MAIN_PATH_KEY,
								StorageConfig.cachePath).commit();
				PreferenceManager
						.getDefaultSharedPreferences(
								SwitchLocalStorageActivity.this).edit()
						.putString(StorageConfig.DICT_MAIN_PATH_KEY,
								StorageConfig.cachePath).commit();

				try {
					showRestartDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			// The move was refused. Pressing OK only closes the dialog; pressing ignore clears the
			// lock and runs a new task.
			case 4: {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SwitchLocalStorageActivity.this);
				builder.setMessage(
						getString(R.string.dialog_localstorage_ismoving))
						.setCancelable(false)
						.setPositiveButton(
								getString(R.string.dialog_button_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								})
						.setNegativeButton(
								getString(R.string.dialog_ignore),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										try {
											// A failure to remove the lock is only logged, and the
											// retry still runs.
											LocalStorage.removeLock();
										} catch (Exception e) {
											e.printStackTrace();
										}
										// The download service was started again below, so it is
										// stopped as before the first try. Each new task builds
										// its own progress dialog in the constructor.
										DownloadService.requestStop();
										new MoveStorageTask().execute();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
				break;

			default:
				break;
			}
			// Runs after every result, including 4, so the service is running again while the
			// ignore dialog waits for the user.
			DownloadHelper.startDownloadService(SwitchLocalStorageActivity.this);
		}

		/**
		 * Runs on the thread that creates the task, here always a UI-thread click handler, before
		 * execute, so the dialog is shown before any progress arrives.
		 */
		MoveStorageTask() {
			progressDialog = new ProgressDialog(SwitchLocalStorageActivity.this);
			progressDialog
					.setTitle(getString(R.string.dialog_moving_title_copy));
			progressDialog.setMessage("update...");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
			// With this, the user cannot dismiss the dialog by touching outside it while the move
			// runs.
			progressDialog.setCanceledOnTouchOutside(false);
		}

	}
}
