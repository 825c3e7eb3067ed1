/*
 * Checks a server for a newer build of the running app, then downloads, verifies and installs it,
 * through one shared singleton. A check starts either from versionCheckOnBoot, after an 8-second
 * timer, or from versionCheck. Each check runs on its own thread: getServerPackageInfo copies the
 * server reply into mServerUpgradeDatas, and versionCompare then shows either a toast or the
 * upgrade dialog. A download must follow a completed check, because UpgradeFileTask reads the
 * download path from that shared data. The task streams the APK into a cache folder, reports
 * progress through a single notification, and starts the installer only when the byte count and
 * signatures match.
 */
package com.zalvazo.childrenwatch.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zalvazo.childrenwatch.AppApplication;
import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.common.GlobalDialog;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.UpgradeData;
import com.zalvazo.childrenwatch.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Notification fields, getActiveNetworkInfo and GET_SIGNATURES used below are deprecated
 * platform APIs.
 */
@SuppressWarnings("deprecation")
public class AppUpgrade {
    /**
     * The context from the first getInstance call. showDialog and dismissDialog cast it to
     * Activity, so a check started with type 1 needs an Activity here.
     */
    private Context mContext = null;
    /**
     * Name of the subfolder that holds the downloaded APK, under either the external or the
     * internal cache directory.
     */
    private static final String SDCARD_PATH = "Upgrade";
    private static final String mTempUpgradeUrl = "http://203.0.113.10:81/MoreScreen/UpgradeServlet?action=doCheckUpgrade&SystemInfo=1";
    private static final boolean DEBUG = false;
    private UpgradeFileTask mUpgradeFileTask = null;
    /**
     * Set only by versionCheckOnBoot. Both versionCheck methods cancel it so that the delayed boot
     * check does not also run.
     */
    Timer mUpgradeTimer = null;
    
    /**
     * Values returned by getStatus. doInBackground sets RUNNING, and onPostExecute or onCancelled
     * set IDLE again.
     */
    public static final int STATUS_IDLE = 1;
    public static final int STATUS_RUNNING = 2;
    /**
     * Message code that MainHandler maps to the confirm dialog. It shares the value 2 with
     * STATUS_RUNNING but is used in a different place.
     */
    private static final int UPDATE_PROGRESS = 2;

    private int mLocalVerCode;
    private String mLocalVerName = null;

    /**
     * Created once and never reassigned. Each successful check overwrites its four fields, and
     * StartdownloadFile reads the download path from it.
     */
    private UpgradeData mServerUpgradeDatas = new UpgradeData();

    /**
     * 0 means a silent boot check. 1 means a user-started check that shows mVersionCheckPbView and
     * the "newest" toast. Each check thread sets it before it calls getServerPackageInfo.
     */
    private int mVersionCheckType = 0;
    /**
     * mTotalSize comes from Content-Length and mDownloadSize adds up the bytes written.
     * onPostExecute treats the download as complete only when the two are equal.
     */
    private int mTotalSize;
    private int mDownloadSize;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    /**
     * The layout resource id is reused as the notification id, so the progress, final and cancel
     * calls all act on the same notification.
     */
    private int NOTIFICATION_ID; 
    private static AppUpgrade mInstance=null;
    private int mStatusFlag;
    /**
     * Progress view shown during a manual check. Only versionCheck(View) sets it, so a view set
     * earlier still applies to later calls of versionCheck().
     */
    private View mVersionCheckPbView;

    /**
     * Reads the installed version once at construction, so getVersionCode and getVersionName
     * reflect the build that created the singleton.
     */
    private AppUpgrade(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NOTIFICATION_ID = R.layout.notification_layout;
        mNotification = new Notification();
        getLocalPackageInfo();
        setStatus(STATUS_IDLE);
    }

    public static AppUpgrade peekInstance() {
        return mInstance;
    }
    /**
     * The first caller's context is kept, and the context passed on later calls is ignored.
     */
    public static AppUpgrade getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppUpgrade(context);
        }
        return mInstance;
    }
    
    /**
     * Returns true only when there is an active network and it reports connected. Otherwise it
     * returns false.
     */
    public static boolean checkNetworkConnection(Context context){
    	boolean flag = false;
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		if(info != null && info.isConnected()){
			flag = true ;
		}
		return flag;
    }
    /**
     * Clears only the static reference. The next getInstance builds a new object, and nothing here
     * stops a task that is already running.
     */
    public void destoryUpgrade() {
        if (mInstance != null) {
           mInstance = null;
        }
    }

    /**
     * If the package is not found, the version code stays 0 and the name stays null.
     */
    private void getLocalPackageInfo() {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            mLocalVerCode = info.versionCode;
            mLocalVerName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * For type 1, the progress view is shown before the request and hidden again in both
     * callbacks. A null result on success leaves the stored data unchanged and skips the
     * comparison.
     */
    private void getServerPackageInfo() {
        AppApplication AppApp=(AppApplication) mContext.getApplicationContext();
    	AppServerManager dataMgr=AppServerManager.getInstance(AppApp);
    	
    	if (mVersionCheckType == 1) {
    		showDialog(R.string.upgrade_loading);
		}
    	dataMgr.getUpgradeInfo(new AppServerManager.PostDataCallback() {
			
			@Override
			public void PostDataSucc(Object result) {
				/*取消提示框*/
				if (mVersionCheckType == 1) {
					dismissDialog();
				}
				/*处理返回消息*/
				if(result!=null)
				{
					// The fields are copied into the existing holder, so the getServer* getters
					// keep reading the same object.
					UpgradeData upgradeResult =(UpgradeData) result;
					mServerUpgradeDatas.setVersionCode(upgradeResult.getVersionCode());
					mServerUpgradeDatas.setVersion(upgradeResult.getVersion()); 
					mServerUpgradeDatas.setUpDescribe(upgradeResult.getUpDescribe());
					mServerUpgradeDatas.setDownPath(upgradeResult.getDownPath());
					
					versionCompare();
			    }
			}
			
			@Override
			public void PostDataError(Object result) {
				
				/*取消提示框*/
				if (mVersionCheckType == 1) {
					dismissDialog();
				}
			}
		}, 1, null);
    }

    private void setStatus(int flag) {
    	mStatusFlag = flag;
    }

    public int getStatus() {
        return mStatusFlag;
    }

    public String getVersionName() {
        return mLocalVerName;
    }

    public int getVersionCode() {
        return mLocalVerCode;
    }
    public String getServerVersionName() {
        return mServerUpgradeDatas.getVersion();
    }
    
    public int getServerVersionCode() {
        return mServerUpgradeDatas.getVersionCode();
    }

    public String getServerVersionDes() {
        return mServerUpgradeDatas.getUpDescribe();
    }

    public String getServerVersionUrl() {
        return mServerUpgradeDatas.getDownPath();
    }

    /**
     * Looper.prepare gives this worker thread a message queue, and Looper.loop then blocks the
     * thread while it processes that queue.
     */
    private void onBootVersionCheck() {
		new Thread() {
			public void run() {
				Looper.prepare();
    			mVersionCheckType = 0;
    			getServerPackageInfo();
				Looper.loop();
			}
		}.start();
    }
    /**
     * Schedules nothing when there is no network. Otherwise it runs a silent check 8000 ms later
     * through the singleton.
     */
    public void versionCheckOnBoot() {
    	if(AppUtils.isNetworkConnected(mContext)) {
	    	mUpgradeTimer = new Timer();
	    	mUpgradeTimer.schedule(new TimerTask() {
	    		public void run() {
	    			AppUpgrade.getInstance(mContext).onBootVersionCheck();
	    		}
	    	}, 8000);
    	}
        
    }
    
    /**
     * The pending boot check is dropped so that the manual check is the only one that runs.
     */
    public void versionCheck() {
    	if( null != mUpgradeTimer) {
    		mUpgradeTimer.cancel();
    		mUpgradeTimer = null;
    	}
    	new Thread() {
			public void run() {
				Looper.prepare();
				mVersionCheckType = 1;
	            getServerPackageInfo();
	            Looper.loop();
	       }
		}.start();
    }
    public void versionCheck(View view){
  	if( null != mUpgradeTimer) {
		mUpgradeTimer.cancel();
		mUpgradeTimer = null;
	}
	mVersionCheckPbView = view;
	new Thread() {
		public void run() {
			Looper.prepare();
			mVersionCheckType = 1;
            getServerPackageInfo();
            Looper.loop();
       }
	}.start();
  }
    /**
     * Compares integer version codes, not names. For example, local 12 and server 12 is up to date
     * (a toast only for type 1), while local 12 and server 13 opens the global dialog with id 1.
     */
    private void versionCompare() {
        if (mServerUpgradeDatas != null) {
            if(mLocalVerCode >=  mServerUpgradeDatas.getVersionCode() ) {
               if (mVersionCheckType == 1) {
            	   Toast.makeText(mContext, R.string.upgrade_newest, Toast.LENGTH_SHORT).show(); 
               }
            }else{   
            	GlobalDialog.createGlobalDialog(1, mContext);
            }
        }
    }
 

    /**
     * Runs the task start on a new thread. The confirm dialog calls StartdownloadFile directly
     * instead.
     */
    public void downloadFile() {
		new Thread() {
			public void run() {
				StartdownloadFile();
			}
		}.start();
    }
    
    /**
     * Uses the path from the last check. Each call creates a new task and replaces the reference
     * that cancelUpgrade cancels.
     */
    public void StartdownloadFile() {
    	String downloadUrl = mServerUpgradeDatas.getDownPath();
    	mUpgradeFileTask = new UpgradeFileTask();
        mUpgradeFileTask.execute(downloadUrl);
    }

    /**
     * The parameter is the URL, progress values are byte counts, and the result is the local file
     * path.
     */
    private class UpgradeFileTask extends AsyncTask<String, Integer, String> {
        int updateRate = 0;

        @Override
        protected String doInBackground(String... params) {
            		setStatus(STATUS_RUNNING);
            		

                    // An existing folder is emptied so that only the new APK remains. A missing
                    // folder is created with mkdir, which creates a single level only.
                    File dirFile = getDownloadPath();
                    if (!dirFile.exists()) {
                    	dirFile.mkdir();
                    } else {
                    	File[] files = dirFile.listFiles();
                    	for (int i=0; i<files.length; i++){
                    		files[i].delete();
                    	}
                    }		
            		
                    // Only the last path segment of the version string is kept. For example,
                    // "1.3.0" becomes "1.3.0.apk", and a null version gives "null.apk".
                    File file = new File(dirFile, new File(String.valueOf(mServerUpgradeDatas.getVersion())).getName() + ".apk");
            		try {
                       	URL url = new URL(params[0]);
                       	HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                       	conn.setConnectTimeout(10000);
                       	conn.setReadTimeout(30000);
                       	// getContentLength returns -1 when the length is unknown. The task then
                       	// returns null, onPostExecute sees 0 != -1, and it reports failure.
                       	mTotalSize = conn.getContentLength();
                       	if ( mTotalSize == -1 ){
                       		return null;
                       	}
                       	InputStream bufferIn = conn.getInputStream();
                       	FileOutputStream outStream = new FileOutputStream(file,false);
                       	int length;
                       	int percent = 0;
                       	byte[] buffer = new byte[4096];
                       	Random rand = new Random();
                       	// read returns -1 at end of stream, which ends the loop.
                       	while ((length = bufferIn.read(buffer)) > 0 ){
                       		outStream.write(buffer,0,length);
                       		mDownloadSize += length;
                       		
                       		/* publish progress only after a randomly growing threshold to limit notification updates */
                       		if((mTotalSize - percent > 0) && ((0 == updateRate) || ((mDownloadSize*100L)/mTotalSize - percent) > updateRate) ) {
                       			// Example: with updateRate 3 and percent 3, progress at 7% passes
                       			// because 7 - 3 > 3. The next random draw, say 2, raises
                       			// updateRate to 5, so 7% no longer passes but 8% does.
                       			percent = rand.nextInt(5);
                       			updateRate += percent;
                       			publishProgress(mDownloadSize);
                       		}
                       		
                       		// Picks up cancel(true) from cancelUpgrade between chunks. onCancelled
                       		// then runs instead of onPostExecute.
                       		if (isCancelled()) {
                       			return null;
                       		}	
                       	}
                       	outStream.close();
                       	bufferIn.close();
                       	conn.disconnect();
                	} catch (MalformedURLException e) {
                		e.printStackTrace();
                	} catch (IOException e) {
                		e.printStackTrace();
                	}
                return file.getPath();
        }

        @Override
        protected void onPreExecute() {
        	// Runs on the UI thread before the background work, so every download counts from
        	// zero.
        	mDownloadSize = 0;
            mTotalSize = 0;
        	mNotification.when = System.currentTimeMillis();
        	mNotification.icon = android.R.drawable.stat_sys_download;
        	mNotification.tickerText = mContext.getResources().getText(R.string.upgrading);	
            mNotification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_layout);
            mNotification.contentView.setTextViewText(R.id.notificationTitle,mContext.getResources().getText(R.string.app_name));
            // Marks the notification as ongoing, so the user cannot swipe it away while the
            // download runs.
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            // The content intent broadcasts an empty Intent.
            mNotification.contentIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(), 0);
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }
 
        @Override
        protected void onPostExecute(String path) {
        	setStatus(STATUS_IDLE);
        	mNotificationManager.cancel(NOTIFICATION_ID);
        	// The ticker text depends only on whether the bytes written equal Content-Length.
        	if (mDownloadSize == mTotalSize) {
            	mNotification.tickerText = mContext.getResources().getText(R.string.upgrade_end);
        	} else {
            	mNotification.tickerText = mContext.getResources().getText(R.string.upgrade_download_fail);
        	}
        	
        	mNotification.icon = android.R.drawable.stat_sys_download_done;
        	// Posts the finished state with the done icon and ticker, then removes the
        	// notification straight away.
        	mNotification.flags &= ~Notification.FLAG_ONGOING_EVENT;
        	mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        	mNotificationManager.cancel(NOTIFICATION_ID); 
        	
        	// Installs only when the size matches and the archive has the same package name and
        	// signing certificates as the installed app.
        	if (mDownloadSize == mTotalSize && hasMatchingSignature(path)) {
        		installUpdateApk(path);
        	} else {
            	Toast.makeText(mContext, R.string.upgrade_download_fail, Toast.LENGTH_SHORT).show();
        	}
        	
        }
 
        /**
         * progress[0] is the number of bytes downloaded, not a percentage. upgradeNotification
         * converts it to a percentage.
         */
        protected void onProgressUpdate(Integer... progress) {
        	upgradeNotification(progress[0]);
        }
        
        @Override
        protected void onCancelled() {
        	setStatus(STATUS_IDLE);
        	mNotificationManager.cancel(NOTIFICATION_ID);
        }
        
    }

    /**
     * The percentage uses long math because 30,000,000 bytes times 100 overflows an int. Example:
     * 1,572,864 of 3,145,728 bytes gives 50% and "1.5MB/3.0MB". String.format uses the default
     * locale, so the decimal separator can differ.
     */
    private void upgradeNotification(int downloade) {
    	
    	int percent = (int) ((downloade * 100L) / mTotalSize);
    	StringBuilder text = new StringBuilder();
    	
        if (downloade < 1024 *1024) {
        	text.append(String.format("%.1f",(downloade /1024.0)) + "KB/");
        } else {
        	text.append(String.format("%.1f",(downloade /1024.0/1024.0)) + "MB/"); 
        }
        if (mTotalSize < 1024*1024) {
        	text.append(String.format("%.1f",(mTotalSize /1024.0)) + "KB");
        } else {
        	text.append(String.format("%.1f",(mTotalSize /1024.0/1024.0)) + "MB"); 
        }
    	mNotification.contentView.setTextViewText(R.id.notificationPercent, percent+"%");
    	mNotification.contentView.setProgressBar(R.id.notificationProgress, 100, percent, false);
    	mNotification.contentView.setTextViewText(R.id.notificationBandwidth,text.toString());
	    mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }
    
    /**
     * Removes the notification first, then asks the task to stop and interrupts its thread.
     */
    public void cancelUpgrade() {
    	clearNotification();

    	if (mUpgradeFileTask != null) {
    		mUpgradeFileTask.cancel(true);
    	}
    }
    private void clearNotification() {
    	mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Returns null for a null URL. Otherwise it returns the body with line breaks removed, or
     * whatever was read before an error, which may be empty. It sets a 3-second connect timeout
     * and no read timeout.
     */
    private String getStrFromUrl(String url) {
    	if (null == url) return null;
    	
    	StringBuffer buffer = new StringBuffer();  
    	HttpURLConnection httpConnection = null;  
    	BufferedReader reader = null;  
    	try {  
    		httpConnection = (HttpURLConnection) new URL(url).openConnection();	
			httpConnection.setConnectTimeout(3000);
    		reader = new BufferedReader (new InputStreamReader(httpConnection.getInputStream()));
    		String line = null;  
    		while ( null != (line = reader.readLine()) ) {  
    			buffer.append(line);    
    		}
    		
    	} catch (Exception  e) {  
    		e.printStackTrace();  
    	} finally {  
   			try {	
   				reader.close(); 
   				if (null != httpConnection){
   					httpConnection.disconnect(); 	
   				}  					
			} catch (Exception e) {
				e.printStackTrace(); 
			}  
    	} 

    	return buffer.toString(); 
    }
    
    /**
     * Only builds the File. doInBackground creates the folder when it is missing.
     */
    private File getDownloadPath() {
    	String cachePath;

    	/* choose file path according to external storage state */
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		// The external location comes from AppUtils. The fallback is the internal cache
    		// directory plus the "Upgrade" subfolder.
    		cachePath = AppUtils.getFixedExternalCacheDir(mContext, SDCARD_PATH).getPath();
    	} else {
    		cachePath = mContext.getCacheDir().getPath()+File.separator+SDCARD_PATH;
    	}
    	return new File(cachePath);
    }
    
    /**
     * Returns true only when the archive parses, carries at least one signature, has this app's
     * package name, and its signature array equals the installed one element by element in the
     * same order.
     */
    private boolean hasMatchingSignature(String apkFile) {
        if (apkFile == null) return false;
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !mContext.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            Signature[] installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            return installed != null && Arrays.equals(installed, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A VIEW intent with the APK MIME type passes the file to the system package installer.
     * FLAG_ACTIVITY_NEW_TASK is needed when mContext is not an Activity.
     */
    private void installUpdateApk(String apkFile){
        Intent FileIntent=new Intent("android.intent.action.VIEW");
    	FileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        FileIntent.setDataAndType(Uri.fromFile(new File(apkFile)), "application/vnd.android.package-archive");
        mContext.startActivity(FileIntent);
    }
    
    /**
     * One-line summary of the local and server version codes and names for logging.
     */
    public String toString() {
    	return "AppUpgrade [LocalVerCode = " + mLocalVerCode + "  , LocalVerName = " + mLocalVerName + 
    			"  , ServerVerCode = " + mServerUpgradeDatas.getVersionCode() + "  , ServerVerName = " + mServerUpgradeDatas.getVersion();
    }


    /**
     * Handles UPDATE_PROGRESS by showing the confirm dialog. Any other message code is ignored.
     */
    private class MainHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case UPDATE_PROGRESS:
				UpgradeConfirmDialog();
				break;
			default:
				break;
			}
		}
	}


    /**
     * The labels are placed on swapped buttons: the negative button shows the confirm text and
     * starts the download, and the positive button shows the cancel text and closes the dialog.
     * The message is the server's upgrade description.
     */
    private void UpgradeConfirmDialog()
    {
    	AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
    	builder.setMessage(mServerUpgradeDatas.getUpDescribe());
    	builder.setTitle(R.string.upgrade_tip);
    	
    	builder.setNegativeButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			StartdownloadFile();
    		}
    	});
    	
    	builder.setPositiveButton(R.string.dialog_cancle, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});
    	
    	builder.create().show();
    }
    /**
     * Posts to the UI thread because it is called from a check thread. It only shows
     * mVersionCheckPbView, and does nothing when that view is not set.
     */
    private void showDialog(final int strId) {

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mVersionCheckPbView!= null)
				mVersionCheckPbView.setVisibility(View.VISIBLE);
				
			}
		});
	}

	/**
	 * INVISIBLE hides the progress view but keeps its space in the layout.
	 */
	private void dismissDialog() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override	
			public void run() {
				if(mVersionCheckPbView!= null)
				mVersionCheckPbView.setVisibility(View.INVISIBLE);
			}
		});
	}
}
