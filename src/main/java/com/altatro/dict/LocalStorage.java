/*
 * Chooses the external-storage folder that holds the app's dictionary data. It records that
 * folder's parent in StorageConfig.cachePath and in default SharedPreferences under
 * StorageConfig.DICT_MAIN_PATH_KEY, then derives the library and temp directories under it. The
 * first construction runs checkStoragePath, which leaves a MAIN_PATH_TYPE code; only SUCCESS or
 * MOVING lets the constructor derive LIBRARY_PATH at once, and callers handle the other codes, for
 * example with the alert methods. Those alerts report back through a SyncListener, mostly onStart
 * after a confirm and onFinish after a cancel. Marker entries (a lock, a moving flag and a config
 * folder) record state between runs, and MoveStorageTask copies an old data root onto primary
 * external storage.
 */
package com.altatro.dict;

import com.altatro.recite.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.altatro.dict.util.JniApi;
import com.altatro.dict.util.StorageUtils;
import com.altatro.recite.app.StorageConfig;
import com.altatro.recite.app.SyncListener;
import com.altatro.recite.app.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

/*
 * used to decide if the local storage path is ok
 */

public class LocalStorage {

	/**
	 * Static and set only by the first constructor call, so it doubles as the run-once flag: later
	 * constructions leave all state untouched.
	 */
	private static Context appcontext;
	private static String RESOURCE_PATH, LIBRARY_PATH, TEMP_PATH;

	/**
	 * Main database codes; of these, the code here reads only MAIN_DB_NOT_EXIST, in
	 * sharedInstance.
	 */
	public static final int MAIN_DB_CONSICE = 1;
	public static final int MAIN_DB_NORMAL = 2;
	public static final int MAIN_DB_NOT_EXIST = 0;
	public static final int MAIN_DB_SDCARD_NOT_READY = 3;
	public static int MAIN_DB_TYPE=MAIN_DB_NOT_EXIST;
	/**
	 * Result code from checkStoragePath or the alerts. It starts at 0, which equals
	 * MAIN_PATH_TYPE_USING.
	 */
	public static int MAIN_PATH_TYPE=0;
	public static String tempLastLocalLibParentPath;//使用过的第一个外部存储路径
	
	public static final int MAIN_PATH_TYPE_USING=0;//using path
	public static final int MAIN_PATH_TYPE_MOVING=1;//是否正在Moving 存储路径
	public static final int MAIN_PATH_TYPE_CHANGE=2;//需要换一个路径
	
	public static final int MAIN_PATH_TYPE_KITKAT=3;//是否出现4.4系统，不能写到外部存储
	public static final int MAIN_PATH_TYPE_ERROR=4;//error
	public static final int MAIN_PATH_TYPE_SUCCESS=5;//success
	

	//singleton
	private static LocalStorage _shared;
	
	/**
	 * While MAIN_DB_TYPE is still MAIN_DB_NOT_EXIST, every call replaces the instance. The
	 * constructor initializes only once per process, so the new object adds no new setup.
	 */
	public static LocalStorage sharedInstance(){
		if (_shared==null){
			_shared=new LocalStorage(JniApi.appcontext);
		}
		else if (MAIN_DB_TYPE==MAIN_DB_NOT_EXIST){
			_shared=new LocalStorage(JniApi.appcontext);
		}
		return _shared;
	}

	public LocalStorage(Context _context) {

		//init once
		if (appcontext==null){

			appcontext=_context;
			// userDataPath takes the same resource string used throughout this class as the data
			// root folder name, so LIBRARY_PATH ends at that folder.
			StorageConfig.userDataPath=_context.getString(R.string.dict_native_root);
			RESOURCE_PATH = appcontext.getFilesDir().getAbsolutePath(); //data/data/*/files

			// This is skipped when cachePath is already set. MAIN_PATH_TYPE then keeps whatever
			// value it holds, and LIBRARY_PATH is derived here only if that value is SUCCESS or
			// MOVING.
			if(TextUtils.isEmpty(StorageConfig.cachePath)){
				checkStoragePath();
			}
			if(MAIN_PATH_TYPE == MAIN_PATH_TYPE_SUCCESS || MAIN_PATH_TYPE == MAIN_PATH_TYPE_MOVING)
				setMainLocalLibraryPath(appcontext);
		}
	}



	public static String getResourcePath(){
		return RESOURCE_PATH;
	}

	public static String getLibraryPath(){//fullpath
		return LIBRARY_PATH;
	}
	
	/**
	 * Returns the same value as getLibraryPath; both stay null until setMainLocalLibraryPath runs.
	 */
	public static String getDictPath(){//fullpath
		return LIBRARY_PATH;
	}
	public static String getTempPath(){//fullpath of temp
		return TEMP_PATH;
	}
	/**
	 * Returns false only when mkdirs throws; mkdirs' own boolean result is not checked, so true
	 * does not show that the directory exists. Callers also use it to create marker entries, such
	 * as the lock, as directories.
	 */
	public static Boolean makePathDir(File paths){
		if(!paths.exists()){
			try {
				paths.mkdirs();
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}


	//check if SD card is valid, mounted etc.
	public static Boolean storageAvailable (){
		String externalStorageState = Environment.getExternalStorageState();
		File externalStorageDirectory = Environment.getExternalStorageDirectory();
		return externalStorageDirectory != null && externalStorageState.contains("mounted")?true:false;
	}

	//get total available size in Mb
	public long storageAvailableSize() {
		long available = 0l;
		if (storageAvailable()){

			StatFs statFs = new StatFs(getLibraryPath());
			final long blocks= statFs.getAvailableBlocks();
			final long blocksSize= statFs.getBlockSize();
			available = blocksSize*blocks/1024/1024;
		}
		return available;
	}
	/*
	 * 1.读取sdcard所在路径
	 * 2.若取得可写的地址，存储，并且以它作为rootpath
	 */
	private static void checkStoragePath(){
        // On 4.4 and later, a saved or found root that fails the write test ends here with KITKAT,
        // and no cachePath is set.
        if(isMainLocalPathOnKITKAT(JniApi.appcontext)){//是否为4.4以上系统，禁止写入可能导致问题的存储目录
        	MAIN_PATH_TYPE = MAIN_PATH_TYPE_KITKAT;
        }else{
        	try {
				// A writable saved root gives SUCCESS or MOVING with cachePath set. A missing
				// saved folder or missing root gives CHANGE, and an unwritable root gives USING or
				// CHANGE. No saved path triggers first-run selection, and any exception gives
				// ERROR. Only the SUCCESS, MOVING and first-run branches assign cachePath.
				String lastPath = PreferenceManager.getDefaultSharedPreferences(JniApi.appcontext).getString(StorageConfig.DICT_MAIN_PATH_KEY, null);
				if(!TextUtils.isEmpty(lastPath)){
					if(new File(lastPath).exists() && new File(lastPath).isDirectory()){
						List<String> listPaths=StorageUtils.getWritableStoragePaths();
						File libraryto = new File(lastPath + "/" + JniApi.appcontext.getString(R.string.dict_native_root));
						if(!libraryto.exists()){
							MAIN_PATH_TYPE = MAIN_PATH_TYPE_CHANGE;
						}else{//路径存在，若可以写，则保持原来的路径
							// The write test creates and deletes a file inside the data root
							// itself, not only in its parent.
							if(new File(lastPath).canWrite() && tryWriteTempFile(libraryto.getPath())){
								setMainLocalRootPath(lastPath,false);
								// A moving marker left in the root means a path switch was not
								// completed, and it is reported as MOVING.
								if(new File(new File(lastPath,JniApi.appcontext.getString(R.string.dict_native_root)),StorageConfig.MOVING_CONFIG_SUFFIX).exists()){//是正在切换
									MAIN_PATH_TYPE = MAIN_PATH_TYPE_MOVING;
								}else{
									MAIN_PATH_TYPE = MAIN_PATH_TYPE_SUCCESS;
								}
								return;
							}else{//路径出现问题
								// USING keeps the saved path without setting cachePath here. It
								// applies when no storage list came back or when the saved path is
								// one of the listed paths.
								if (listPaths == null || listPaths.size()==0){//没有获取到外部存路径,继续使用原来的
									MAIN_PATH_TYPE = MAIN_PATH_TYPE_USING;
								}else{//获取到了路径
									if(listPaths.indexOf(lastPath)>=0){// 该路径被自动挂载点遍历到了 例如usb 或1 2  ,保持原来路径
										MAIN_PATH_TYPE = MAIN_PATH_TYPE_USING;
									}else{//否则提示切换到别的路径
										MAIN_PATH_TYPE = MAIN_PATH_TYPE_CHANGE;
									}
								}
							
							}
						}
					}else{//保存的路径已不存在，需要换一个路径
						MAIN_PATH_TYPE = MAIN_PATH_TYPE_CHANGE;
					}
				}
				else{//第一次打开该程序，没有保存的路径
					setNewMainLocalRootPath();
					MAIN_PATH_TYPE = MAIN_PATH_TYPE_SUCCESS;
					
				}
        	
        	} catch (Exception e) {
				MAIN_PATH_TYPE = MAIN_PATH_TYPE_ERROR;
			}
        }
        
		
	}
	
	//last lastPath 缓存路径，不存在时，使用sdcard
	private static void setNewMainLocalRootPath(){
		
		// Picks the root for a first run. With exactly one writable path the default location is
		// used. Otherwise the first listed path that already holds the root's main config entry
		// wins, and if none does (an empty list included) the default is used.
		final List<String> writablePaths = StorageUtils.getWritableStoragePaths();
		if(writablePaths.size()==1){
			setMainLocalRootPath(null,true);
			return;
		}
		String resultPath = null;
		//取路径 如果该目录下有 我们主文件夹  且 存在 对应 config 文件，就作为备用
		for (String pathfile : writablePaths) {
			File config=new File(pathfile + "/" + JniApi.appcontext.getString(R.string.dict_native_root)+"/"+StorageConfig.MAIN_CONFIG_SUFFIX);
			if (config.exists()) {
				resultPath=pathfile;
				break;
			}
		}
		if(resultPath == null){
			setMainLocalRootPath(null,true);
		}else{
			setMainLocalRootPath(resultPath,false);
		}
	}

	/**
	 * Default mode creates the data root and its config entry under primary external storage and
	 * stores that storage directory, the root's parent, as cachePath; otherwise path is stored as
	 * given. The value is saved with commit, which blocks until written. It goes through
	 * appcontext, so the constructor must have run first.
	 */
	private static void setMainLocalRootPath(String path ,boolean is_default){
		if (is_default){
			File def=new File(Environment.getExternalStorageDirectory(), JniApi.appcontext.getString(R.string.dict_native_root));
			makePathDir(def);
			File sdc=new File(def, StorageConfig.MAIN_CONFIG_SUFFIX);
			makePathDir(sdc);
			StorageConfig.cachePath=def.getParent();

		}
		else{
			StorageConfig.cachePath=path;
		}
		PreferenceManager.getDefaultSharedPreferences(appcontext).edit().putString(StorageConfig.DICT_MAIN_PATH_KEY, StorageConfig.cachePath).commit();
	}

	//must be called after the main root path is set
	public static void setMainLocalLibraryPath(Context _context){

		// LIBRARY_PATH becomes cachePath/userDataPath and TEMP_PATH its tmp child, and both are
		// created if missing.
		File cur=new File(StorageConfig.cachePath, StorageConfig.userDataPath);
		makePathDir(cur);
		LIBRARY_PATH=cur.getAbsolutePath();
		File tmp=new File(cur,"tmp");
		makePathDir(tmp);
		TEMP_PATH=tmp.getAbsolutePath();
		// The timestamp is written only when config.txt does not yet exist, so it keeps the time
		// of the first setup.
		writeMainConfigFileMessage((System.currentTimeMillis()+"\n"));
	}
	
	
	/**
	 * 确定更改一个新地址
	 */
	private static void changeNewLibraryFullPath(Activity activity) {
		// Runs after the user agrees to switch. It repeats first-run selection, which saves the
		// new root, then rebuilds the library paths from it.
		setNewMainLocalRootPath();
		setMainLocalLibraryPath(activity);
	}

	//create lock
	public static void createLock() {
		// The lock is a directory made with mkdirs. canMove returns false while the lock exists,
		// and an exception while checking lets the move proceed.
		try {
			File lock = new File(getLibraryPath(),StorageConfig.LOCK_CONFIG_SUFFIX);
			makePathDir(lock);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//remove lock
	public static void removeLock() {
		try {
			File lock = new File(getLibraryPath(), StorageConfig.LOCK_CONFIG_SUFFIX);
			if (lock.exists()) {
				lock.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//can not be moved while locked
	public static boolean canMove() {
		try {
			File lock = new File(getLibraryPath(), StorageConfig.LOCK_CONFIG_SUFFIX);
			if (lock.exists()) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	//check is in moving
	public static boolean isMoving() {
		// Checks the moving marker under the library directory, the same entry checkStoragePath
		// looks for under the saved root. An exception counts as not moving.
		try {
			File lock = new File(getLibraryPath(), StorageConfig.MOVING_CONFIG_SUFFIX);
			if (lock.exists()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	//是否为4.4以上系统，禁止写入可能导致问题的存储目录
	public static boolean isMainLocalPathOnKITKAT(Context _context){
		// Applies only on 4.4 and later. With no saved path, the first writable path holding an
		// existing, writable root of length() at least 1024 decides. Its parent, or else the saved
		// path, is kept in tempLastLocalLibParentPath for MoveStorageTask. No match returns false.
		if(UiUtils.isKitKatOrLater()){
			String lastPath = PreferenceManager.getDefaultSharedPreferences(_context).getString(StorageConfig.DICT_MAIN_PATH_KEY, null);
			if(TextUtils.isEmpty(lastPath)){
				tempLastLocalLibParentPath = null;
				final List<String> writablePaths = StorageUtils.getWritableStoragePaths();
				for (final String pathi : writablePaths){
					File localRootDir = new File(pathi + "/" + _context.getString(R.string.dict_native_root));
					if(localRootDir.exists() && localRootDir.canWrite() && localRootDir.length()>=1024){
						tempLastLocalLibParentPath = localRootDir.getParent();
						if(tempLastLocalLibParentPath.equals(Environment.getExternalStorageDirectory().getPath())){
							return false;
						}else{
							return !tryWriteTempFile(tempLastLocalLibParentPath);//系统访问权限或目录权限问题
						}
					}
				}
			}else{
				tempLastLocalLibParentPath = lastPath;
				// A saved path equal to primary external storage is never flagged; any other is
				// flagged when a temp file cannot be created directly inside it.
				return lastPath.equals(Environment.getExternalStorageDirectory().getPath()) ? false  : !tryWriteTempFile(lastPath);
			}
		}
		return false;
	}
	
	//除了第一个路径还有其他路径可写(path 1 扩展卡)
	public static boolean isKITKATSupportSwitch(){
    	try {
        	// Index 0 is skipped, so only the later paths count. The first that passes the write
        	// test gives true, and an exception gives false.
        	List<String> list = StorageUtils.getWritableStoragePaths();
        	for(int i = 1;i<list.size();i++){
        		if(tryWriteTempFile(list.get(i))){
        			return true;
        		}
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 4.4 上测试可写
	 * @param dstParentPath
	 * @return
	 */
	public static boolean tryWriteTempFile(String dstParentPath) {
		// The name carries the current time in milliseconds. createNewFile returns false if the
		// name already exists, and an IOException also yields false. True means the file was
		// created and then deleted.
		boolean result = false;
		try {
			File tempfile=new File(dstParentPath, "test_"+System.currentTimeMillis()+".temp");
			result = tempfile.createNewFile();
			if(result)
				tempfile.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 写入配置文件信息
	 */
	public static void writeMainConfigFileMessage(String message) {
		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;
		try {
 			// MAIN_CONFIG_SUFFIX names a directory, created through makePathDir, and the message
 			// goes into config.txt inside it. An existing config.txt is left unchanged.
 			File config=new File(getLibraryPath()+"/"+StorageConfig.MAIN_CONFIG_SUFFIX);
			if(!config.exists()){
				makePathDir(config);
			}
			File outForTxt=new File(getLibraryPath()+"/"+StorageConfig.MAIN_CONFIG_SUFFIX+"/config.txt");
			if (!outForTxt.exists()) {
				fOut = new FileOutputStream(outForTxt);
				osw = new OutputStreamWriter(fOut);
				osw.append(message);
				osw.close();
				fOut.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}



	/**
	 * 正在移动和相关设置,并且处理sd卡，点击确定切换路径后就开始切换，没有sd卡，弹出对话框提示
	 */

	//正常流程，无任何SD卡路径问题 (上次设置的路径不存在)
	public static void showMainLocalPathChangeAlert(final Activity activity,final SyncListener listener) {
		// OK switches to a newly chosen root and then calls onStart; Cancel only calls onFinish.
		// The dialog is not cancelable, so one of the two buttons must be pressed. Exceptions
		// while building or showing it are ignored.
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			builder.setTitle(activity.getString(R.string.storage_path_change_title))
			.setMessage(activity.getString(R.string.storage_path_change_msg)).setIcon(R.drawable.ic_launcher).setPositiveButton(activity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							changeNewLibraryFullPath(activity);
							if(null!=listener){
								listener.onStart();//listen for path change
							}
						}
					})
			.setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(null!=listener){
								listener.onFinish();//listen only for cancelled
							}
						}
					}).setCancelable(false).create();
			// The earlier create result is discarded; this second create uses the same builder
			// settings, non-cancelable included.
			AlertDialog alert = builder.create();
			alert.show();
		}catch (Exception e) {}
	
		

	}

	public static void showNotSDCardAlert(final Activity activity,final SyncListener listener) {
		// Both paths close the activity: OK calls onStart first, and a back-key cancel calls
		// onFinish first.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.alert_title_tip));
		builder.setMessage(activity.getString(R.string.alert_nosd));

		builder.setPositiveButton(activity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(null!=listener){
							listener.onStart();//listen for path change
						}
						activity.finish();
					}
				});


		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(null!=listener){
					listener.onFinish();//listen only for cancelled
				}
				activity.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}


	/**
	 * When file is null, the moving marker under the saved root is used. The button labelled
	 * cancel calls onFinish and closes the activity. The one labelled OK deletes the marker, sets
	 * SUCCESS and calls onStart.
	 */
	public static void showMovingAlert(final Activity activity,File file,final SyncListener listener){
		final File movingFile;
		try{
			if (null==file){
				movingFile = new File(new File(StorageConfig.cachePath, activity.getString(R.string.dict_native_root)), StorageConfig.MOVING_CONFIG_SUFFIX);
			}
			else{
				movingFile=file;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.alert_title_tip));
			builder.setMessage(activity.getString(R.string.dialog_localstorage_ismoving))
					.setPositiveButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							if(null!=listener){
								listener.onFinish();//listen only for cancelled
							}
							activity.finish();
						}
						})
					.setNegativeButton(activity.getString(R.string.dialog_button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,  int id) {
									try {										
										movingFile.delete();
									} catch (Exception e) {
										e.printStackTrace();
									}
									MAIN_PATH_TYPE = MAIN_PATH_TYPE_SUCCESS;
									if(null!=listener){
										listener.onStart();
									}
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// This runs as soon as the dialog is shown or building it fails, so MAIN_PATH_TYPE is
			// already SUCCESS before the user picks either button.
			MAIN_PATH_TYPE = MAIN_PATH_TYPE_SUCCESS;
		}
	}
	
	//4.4以后，需改为SD卡存储（外部）
	public static void showKitkatPathAlert(final Activity activity , final SyncListener listener){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.alert_title_tip))
			.setMessage(activity.getString(R.string.alert_sd_permission))
			.setIcon(R.drawable.ic_launcher)
			.setPositiveButton(activity.getString(R.string.dialog_button_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							
							// OK starts the copy. When the task ends, its onFinish forwards to
							// listener.onStart whatever the result.
							new MoveStorageTask(activity,new SyncListener() {
								@Override
								public void onFinish() {
									if(null!=listener){
										listener.onStart();
									}
								}
								
								@Override
								public void onStart() {
								}
							}).execute();
							}				
			
					}
			
					).setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel skips the copy and only calls onFinish.
							if(null!=listener){
								listener.onFinish();
							}
						}
					})
			.setCancelable(false).create();
			AlertDialog alert = builder.create();
			alert.show();
		}catch (Exception e) {}
		
	}
	
	/**
	 * Create it on the UI thread, because the constructor shows its progress dialog at once. The
	 * copy runs in doInBackground, and finishMove runs back on the UI thread.
	 */
	static final class MoveStorageTask extends AsyncTask<Object, String, Integer>{

		private Activity activity ;
		private ProgressDialog progressDialog;
		private SyncListener listener;
		
		MoveStorageTask(Activity activity,SyncListener listener){
			this.activity = activity;
			this.listener = listener;
			progressDialog  = new ProgressDialog(this.activity);
			progressDialog.setTitle(this.activity.getString(R.string.dialog_title_move_copy));
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
			progressDialog.setCanceledOnTouchOutside(false);
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			showProgress(values);
		}
		
		@Override
		protected Integer doInBackground(Object... arg0) {
			return moveFiles();
		}

		@Override
		protected void onPostExecute(Integer result) {
			finishMove(result);
		}
		
		/**
		 * Reads tempLastLocalLibParentPath, which isMainLocalPathOnKITKAT fills in. Returns 3
		 * after switching to the default root, either because there is nothing to copy or because
		 * the copy succeeded. Returns 2 when the copy throws, and the saved path then stays
		 * unchanged.
		 */
		protected Integer moveFiles(){
			int result = 3;
			File srcRootDir = new File(tempLastLocalLibParentPath,JniApi.appcontext.getString(R.string.dict_native_root));
			if(!srcRootDir.exists()){
				setMainLocalRootPath(null,true);
				setMainLocalLibraryPath(activity);
				return result;
			}
			File dstRootDir = new File(Environment.getExternalStorageDirectory(), JniApi.appcontext.getString(R.string.dict_native_root));
			makePathDir(dstRootDir);
			try {
				StorageUtils.copyWithProgress(srcRootDir, dstRootDir, new StorageUtils.ProgressListener() {
					@Override
					public void onProgress(Integer progress) {
						// Each update carries a label, the progress value and a flag. The flag "0"
						// keeps the copy title, while "1" would switch it to the delete title.
						publishProgress("update: ",progress.toString(),"0");
					}
				});
				setMainLocalRootPath(null,true);
				setMainLocalLibraryPath(activity);
			} catch (IOException e) {
				//移动失败
				result = 2;
				e.printStackTrace();
			}
			return result;
		}

		protected void showProgress(String... values) {
			super.onProgressUpdate(values); 
			try {
				// values[1] must parse as an int; a bad value is caught and the dialog is left as
				// it was.
				int progress = Integer.parseInt(values[1]);
				if("1".equals(values[2])){
					progressDialog.setTitle(activity.getString(R.string.dialog_title_move_delete));
				}
				progressDialog.setMessage(values[0]);  
				progressDialog.setProgress(progress);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * result is not inspected: the dialog closes and onFinish runs for success and failure
		 * alike.
		 */
		protected void finishMove(Integer result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			listener.onFinish();
		}
	}
}
