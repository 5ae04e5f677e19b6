/*
 * Activity that checks one plugin package named in its launch extras against the installed
 * version, downloads the newer APK over FTP into DOWN_PATH and then hands the downloaded file to
 * the system package installer. Work starts only after the database service binding completes:
 * onServiceConnected reads the retry limit and calls nextPlugin. nextPlugin walks the daten list
 * backwards through the static anzahlZaehler index and either drops entries that are already up to
 * date or starts a DownloadTask. The task runs the FTP transfer on its own thread, polls the
 * growing file for progress and reports back through DownloaderCallback, which moves each report
 * onto the UI thread. A timer watchdog restarts a download whose progress has stalled, up to
 * maxRetries times. When the index falls below zero, startInstall launches the installer once per
 * remaining entry, one more on each onResume.
 */
package com.dalvolio.pna;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalvolio.pna.db.DBShare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.mellalio.DbActivity;

/**
 * Much of the state is static so that the static nested DownloadTask can read the FTP settings,
 * the target file name and the cancel flag without a reference to the activity.
 */
public class Downloader extends Activity {
	
	/**
	 * Local directory for downloaded APKs on external storage. The trailing slash matters, because
	 * file paths are built by plain concatenation with fileName and onPreExecute strips exactly
	 * one last character to get the directory.
	 */
	public static String DOWN_PATH = Environment.getExternalStorageDirectory()+"/w4n/";
    static String TAG = "w4s:Downloader ";

    ProgressDialog mProgressDialog = null;
    
    /**
     * Name of the APK currently handled, taken from the package's last segment. DownloadTask reads
     * it for the remote name, the listing match and the local path, and startInstall recomputes
     * it.
     */
    public static String fileName;
    /**
     * Set only by the progress dialog's cancel button. The polling loop, onPostExecute and
     * startInstall stop on it, and onDestroy clears it because static state outlives the activity.
     */
    public static boolean userCancelledDownoad = false; // cancel button pressed		
    
    public int totalCount = 0;			//GesamtZaehler
    /**
     * Install-stage index into daten. -2 means the download stage has not finished, -1 means
     * nothing is left to install, and zero or more is the next entry to install, counted
     * downwards.
     */
    int anzInstall = -2;
    public static String hostName = "";
    /**
     * The host, port, user and password are all overwritten from the "ftp" extra in onCreate.
     */
    public static int port=FTP.DEFAULT_PORT;		// standard ftp-port
    public static String user = "";
    public static String pwd = "";
    /**
     * Download-stage index into daten, counted downwards. It is static because
     * DownloadTask.onPostExecute decrements it after a successful transfer.
     */
    public static int anzahlZaehler = 0;
    
	// remote ftp directory of the plugins
	public static String DOWN_PATH_PLUGINS = "/plugins/";

	/**
	 * Plugin entries of the form version#package. Entries found up to date are removed and
	 * downloaded ones stay, so after the download stage its remaining size decides how many
	 * installs follow.
	 */
	List<String> daten = new ArrayList<String>();
	
	DownloadTask asyncTask = null;
	
	/**
	 * True while a bindService call is pending, so repeated getDbService calls do not bind again
	 * before onServiceConnected runs.
	 */
	boolean dbServiceConnectRequested = false;
	private ServiceConnection serviceConnection = null;

	private DBShare.ShareBinder dbService = null;
	
	TextView downloadStatusUpdateView = null; // TODO: show download status here (if android thread can redraw it)
	Button dlCancelBtn = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.download); 
	    downloadStatusUpdateView = findViewById(R.id.downloadText);
	    dlCancelBtn = findViewById(R.id.renCanceld);
	    dlCancelBtn.setOnClickListener(v -> onExitClick(v));
	
		// Binding only starts here. onServiceConnected is delivered later on the main thread and
		// is what calls nextPlugin, so the extras parsed below are ready by then.
		getDbService();
	
		// get download data from activity extra
		String[] dload = getIntent().getExtras().getString("ftp").split(",");
		Log.d(TAG, TAG+" intent-extra(plugins)="+getIntent().getExtras().getString("plugins"));
		// extract ftp data
		hostName = dload[0];
		// The "ftp" extra must hold host, port, user and password in that order. A missing field
		// or a non-numeric port throws here and ends onCreate.
		port = Integer.parseInt(dload[1]);
		
		user = dload[2];
		pwd = dload[3];
				
		// take the first plugin of this app from the intent extra
		String[] plugins = getIntent().getExtras().getString("plugins").split(",");
		// Only the first entry containing the package prefix is kept, so daten holds at most one
		// element.
		for (int i=0; i<plugins.length; i++) {

			if ( plugins[i].contains("com.dalvolio.pna")) {
				daten.add(plugins[i]);
				break;
			}
		}		
		// With one matching entry both counters become 0. With none they become -1, so nextPlugin
		// goes straight to the install stage, which reports that no update is available.
		anzahlZaehler = daten.size()-1;
		totalCount = anzahlZaehler;	
		
		Log.d(TAG, TAG+" onCreate finished");
		
	} // end onCreate
	
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, TAG+" onPause. isFinishing()"+isFinishing() +" anzInstall = "+anzInstall);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, TAG+" onResume starts. anzInstall="+anzInstall);
		
		Log.d(TAG, TAG+" show text and button and chill out do nothing. onPause with Splash showing is an ERROR");
		
		// This branch runs on return from the package installer. A non-negative index means
		// another downloaded APK is waiting, so the next install starts. After the last install
		// anzInstall is -1 and the app restarts at Splash, while -2 means the download stage is
		// still running and nothing happens.
		if(anzInstall>=0) {
			// continue with install process after cancelling PROGRESS dialog
			startInstall();
		} else if (anzInstall!=-2) {
			// just start again Splash. This activity will be initialized again..
			Log.w(TAG,TAG+" onResume no update.. startActivity Splash");
			
			Toast t = Toast.makeText(getApplicationContext(), getString(R.string.no_update_available), Toast.LENGTH_LONG);
			t.show();
			
			Intent restartAppIntent = new Intent(this, com.dalvolio.pna.Splash.class);
			restartAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(restartAppIntent);
			finish();				
		}
	}

	
	/**
	 * Show a progress dialog to inform the user of the downloading status.
	 */
	public void showProgressDialog() {

		// Is app destroying? -> do not raise progress dialog!
		if(isFinishing() || isDestroyed()) {
			Log.e(TAG, TAG+" download activity is (in process) of being destroyed. Do not showProgressDialog!");
			return;
		}

		// An existing dialog is only shown again, so it keeps the message it was built with.
		// retryDownload therefore drops the old dialog first to get a message with the new retry
		// count.
		if ( mProgressDialog != null ) {
			// just make it visible again
			if ( !mProgressDialog.isShowing() ) {
				mProgressDialog.show();
			}
			
		} else {
			mProgressDialog = new ProgressDialog(this);

			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			String mesStr = getString(R.string.downloading_update)+" "+Downloader.fileName+"..";
			// On retries the message gains a line with retryCount and maxRetries; the third retry
			// with the default limit, for example, ends in 3/50).
			if(retryCount>0) {
				mesStr = mesStr+"\n"+getString(R.string.msgDownloadRetry)+retryCount+"/"+maxRetries+")";
			}
			
			mProgressDialog.setMessage(mesStr);
			mProgressDialog.setCancelable(false); // only the cancel button stops the download thread and shows the Splash
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(android.R.string.cancel), (dia, which) -> onProggressCancelled(dia, which));
			mProgressDialog.show();

		}
	}
	
	/**
	 * Leaves without going back to Splash; onDestroy then releases the task and the watchdog.
	 */
	private void onExitClick(View v) {
		// finish activity when cancel button clicked..
		Log.d(TAG, TAG+" onClick exit: call finish");
		finish();
	}
	
	private void onProggressCancelled(DialogInterface dialogInterface, int i) {
        // A transfer only needs stopping when a task exists. The static flag ends the polling loop
        // and makes onPostExecute skip the next plugin, and release closes the stream and FTP
        // connection and deletes the partial file.
        if (asyncTask!=null) {
            userCancelledDownoad = true;

            Log.w(TAG, TAG+" on user cancel download: calling DD.onDestroy()");
            asyncTask.release(); // call destroy to close streams..

            // stop download watchdog
            try {
                // Cancelling the watchdog keeps it from restarting the download the user just
                // abandoned.
                if(downloadRestarterTask!=null) downloadRestarterTask.cancel();
            }catch (Throwable t) {
                Log.e(TAG, TAG+" on user cancel errror interrupting downloadRestarter: "+t.getMessage());
            }
        }

        Toast t = Toast.makeText(getApplicationContext(), getText(R.string.user_cancel), Toast.LENGTH_LONG);
        t.show();

        Intent restartAppIntent = new Intent(this, com.dalvolio.pna.Splash.class);
        restartAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.w(TAG, TAG+" progressdialog cancel startActivity Splash");
        startActivity(restartAppIntent);

        finish();
    }
	
	
	/**
	 * Drives the download stage for the entry at anzahlZaehler. It is called from
	 * onServiceConnected and from onDownloadDone after onPostExecute has decremented the index.
	 * Up-to-date entries are removed and the method calls itself with the next lower index. Once
	 * the index is negative, the entries still in daten are the downloaded ones and anzInstall is
	 * set to their last index.
	 */
	private void nextPlugin(String caller) {
		Log.d(TAG, TAG+" next called by "+caller);

		if(anzahlZaehler>=0) {
			// The file name is the lower-cased text after the last dot; for example, the entry
			// "12.1.4#com.example.weather" gives "weather.apk".
			fileName = daten.get(anzahlZaehler).substring(daten.get(anzahlZaehler).lastIndexOf(".")+1).toLowerCase(Locale.getDefault())+".apk";
			boolean dlNeeded = downloadNeeded();
			if (dlNeeded) {
				retryCount = 0;
				// retryCount restarts for each plugin, while the watchdog task is created only
				// once for the whole stage.
				startRestartTimer(); // init restart timer once for all

				if (mProgressDialog==null || !mProgressDialog.isShowing()) {
					showProgressDialog();
				} else {
					Log.w(TAG, TAG+" next() download needed true. progressDialog already showing..");
				}

				if (asyncTask!=null) {
					Log.d(TAG, TAG+" next: destroying AsyncTask and recreate.");
					// Releasing clears the old task's callback, so a leftover transfer cannot
					// report into the new one.
					asyncTask.release();
					asyncTask=null;
				}
				asyncTask = new DownloadTask(new DownloaderCallback());
				Log.w(TAG, TAG+" calling DD.execute("+fileName+")");
				asyncTask.execute(fileName);

			} else {
				Log.d(TAG, TAG+" next: downloadNeeded false: hideProgressDialog and call next() again");
				hideProgress();
				daten.remove(anzahlZaehler);
				anzahlZaehler--;
				nextPlugin("next selfcall (!downloadNeeded; anzZaehler--)");
			}
		} else {
			anzInstall = daten.size()-1;
			// daten.size()-1 is never below -1, so startInstall runs in every case here, and with
			// -1 it reports that there is no update.
			if (anzInstall>=-1) {
				// take the next update from list and install it..
				startInstall();
			}
		}
	}
	
	/**
	 * Compares the installed package's version, built as versionCode.versionName, with the server
	 * version before the '#'. For example, versionCode 12 and versionName 1.4 give "12.1.4", and
	 * an entry starting "12.1.4#" needs no download. A missing package, an entry without '#' or
	 * any other error leaves installedVersion null, which counts as needing a download. As a side
	 * effect it selects the remote directory.
	 */
	private boolean downloadNeeded() {
		String installedVersion = null;
		Log.d(TAG, TAG+" install = "+daten.get(anzahlZaehler));
		
		String[] pl = daten.get(anzahlZaehler).split("#");
		
		try {
				String dlPackage = pl[1];

				// A package starting with '.' is expanded under the app prefix from its middle
				// segments, dropping the last one; ".weather.Main" splits into "", "weather",
				// "Main" and yields the prefix plus ".weather".
				if (pl[1].startsWith(".")) {
					Log.d(TAG, TAG+" shortened plugin pack: "+pl[1]);
					String[] piece = pl[1].split("\\.");
					if (piece==null || piece.length==1) {
						Log.e(TAG, TAG+" plugin name violation? null or only only 1 point, skip this plugin: "+pl[1]);
						return false;
					}
					dlPackage = "com.dalvolio.pna";
					for (int z=1; z<piece.length-1; z++) {
						// append all non-empty pieces except the last one
						if (piece[z].length()>0)
							dlPackage=dlPackage+"."+piece[z];
					}
				}

			Log.d(TAG, TAG+" to install = "+dlPackage);
			PackageInfo plInfo = getPackageManager().getPackageInfo(dlPackage, 0);
			
			installedVersion = plInfo.versionCode+"."+plInfo.versionName;
			
			Log.d(TAG, TAG+ " local Vers = "+installedVersion+" server Vers = "+pl[0]); 
		
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, TAG+"  NameNotFoundEx in downloadNeeded(): ", e);
			
		} catch (Throwable t) {
    		Log.e(TAG, TAG+"  Exception in downloadNeeded(): ", t);			
		}
		
		// default: download is needed if no version is returned (=not installed) or different versions
		boolean isReturnValue = (installedVersion==null 
							|| !installedVersion.equals(pl[0]));
		
		if(isReturnValue) {
			for(int i=0; i<pl.length; i++) {
				Log.d(TAG, TAG+" pl["+i+"]="+pl[i]);
			}
			
			boolean fromBetaDirectory = false;
						
	    	// The server version picks the directory. Any 'A' selects plugins_alpha, and any 'B'
	    	// selects plugins_beta and wins when both occur because it is checked second.
	    	// Otherwise the normal directory is set again, which undoes a choice left over from an
	    	// earlier entry.
	    	if(pl[0].toUpperCase().contains("A")) {
	    		DOWN_PATH_PLUGINS = "/plugins_alpha/";
	    		fromBetaDirectory=true;
	    	}

	    	if(pl[0].toUpperCase().contains("B")) {
	    		Log.d(TAG, TAG+" downloading "+pl[0]+" from plugins_beta");
	    		DOWN_PATH_PLUGINS = "/plugins_beta/";
	    		fromBetaDirectory = true;
	    	}
	    	
	    	if(!fromBetaDirectory) {
	    		DOWN_PATH_PLUGINS = "/plugins/";
	    	}
			
		}
		return isReturnValue;
	}

	/**
	 * Runs on the UI thread through hideProgress. Nulling the field makes the next
	 * showProgressDialog build a fresh dialog, and the status text and exit button behind it
	 * become visible.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog!=null) {
			mProgressDialog.cancel();
		}
		mProgressDialog=null;

		downloadStatusUpdateView.setVisibility(View.VISIBLE);
		dlCancelBtn.setVisibility(View.VISIBLE);
	}
	
	// how often was tried to download ?
	private int retryCount = 0; 	
	/**
	 * Timer thread for the watchdog. onDestroy cancels it for good, and a cancelled Timer cannot
	 * schedule again.
	 */
	private Timer downloadRestarter = new Timer();	
    private TimerTask downloadRestarterTask = null;
	// monitoring of the running download: restart if last status update was received >20 seconds ago
	private Date lastUpdateOnFTP = new Date();
	
	/**
	 * Default limit, replaced by the stored pna_dl_retries value once the database service
	 * connects.
	 */
	private int maxRetries = 50; 
	
	/**
	 * Reached from the watchdog and from onDownloadFailed. Resetting lastUpdateOnFTP first gives
	 * the new attempt a fresh 20 second window, so the watchdog does not fire again on its next
	 * tick. Below the limit the download is retried, and at the limit the app goes back to Splash.
	 */
	private void checkDownloadStatus() {
		lastUpdateOnFTP = new Date();
		
		if (retryCount >= maxRetries ) {
			runOnUiThread(() -> restartCurrentDownload() );
		
		} else {
			runOnUiThread(() -> retryDownload() );
		}
	}
	
	private void startRestartTimer() {
		// startInstall and onDestroy null the task, so a later download stage would create a new
		// one.
		if(downloadRestarterTask!=null) return; // only initialize timer task once 
		
		downloadRestarterTask = new TimerTask() {
			
			@Override
            public void run() {
				Date now = new Date();
				long diff = now.getTime() - lastUpdateOnFTP.getTime();
				
				// check if the last update of the ftp download was more than 20 seconds ago
				if (diff/1000 > 20) {
					Log.w(TAG,TAG+" download has stopped since "+(diff/1000)+" seconds. Restart dl for file "+fileName);
					runOnUiThread(() -> onDownloadStalled() );
					
				} else {
					Log.w(TAG,TAG+" download check: LicenceStatus. Last update was "+(diff/1000)+" seconds before");
				}    				
			}
			
			private void onDownloadStalled() {
				checkDownloadStatus();
			}
        };
         
		// The first check runs after 5 seconds, then every 5 seconds on the timer thread, which is
		// why the reaction is posted to the UI thread.
		downloadRestarter.schedule(downloadRestarterTask, 5000, 5000);

	}	
	/**
	 * The first retry shows a toast. Each retry counts up, rebuilds the progress dialog so it
	 * shows the new count, and replaces the task. cancel(true) interrupts the old task's thread,
	 * which ends its polling sleep or its 10 second wait before a failure report.
	 */
	private void retryDownload() {
		if (retryCount == 0) {
			Toast.makeText(this, getResources().getString(R.string.download_interrupted)+" "+Downloader.fileName, Toast.LENGTH_SHORT).show();
		} 
		retryCount++;
		if (mProgressDialog!=null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog=null;
		}
		showProgressDialog();
		
		if (asyncTask!=null && !asyncTask.isCancelled()) asyncTask.cancel(true);
		if (asyncTask!=null) asyncTask.release(); // the old task's download thread must not report to the new download
		asyncTask = new DownloadTask(new DownloaderCallback());
		
		asyncTask.execute(fileName);
	}
	
	/**
	 * Gives up after maxRetries and returns to Splash; finishing this activity lets onDestroy
	 * clear the watchdog, the task and the static cancel flag.
	 */
	private void restartCurrentDownload() {
		Toast.makeText(this, getResources().getString(R.string.download_interrupted)+" "+Downloader.fileName, Toast.LENGTH_SHORT).show();

		Intent i = new Intent(this, com.dalvolio.pna.Splash.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.w(TAG,TAG+" restartCurrentDL: startActivity Splash");
		startActivity(i);

		finish();
	}

	
	
	/**
	 * Link from DownloadTask back to its activity. Each public method posts its work to the UI
	 * thread, because the task calls them from background threads.
	 */
	public class DownloaderCallback {
		
		public void hideDialog() {
			runOnUiThread(() -> hideProgressOnUi());
        }
		
		public void onDownloadDone(String msg) {
			runOnUiThread(() -> nextPluginOnUi(msg));
		}
		
		public void onDownloadFailed() {
            runOnUiThread(() -> onCheckStatus());
		}
		
		public void updateProgress(int progress) {
			// This calls the activity's publishProgress, not the AsyncTask method of the same
			// name.
			publishProgress(progress);
		}
		
		private void nextPluginOnUi(String statusMessage) {
			Downloader.this.nextPlugin("DownloaderCallback: "+ statusMessage);
		}
		
		private void hideProgressOnUi() {
			Downloader.this.hideProgress();
		}
		
		private void onCheckStatus() {
			Downloader.this.checkDownloadStatus();
		}
		
	}
	
	
	/**
	 * Recreates the dialog if it was dismissed, so a progress report that arrives after
	 * hideProgress raises it again.
	 */
	private void showProgressOnUi(int progress) {
		// every progress update resets the download watchdog
		lastUpdateOnFTP = new Date();
		if (mProgressDialog==null) {
			showProgressDialog();
		}
		mProgressDialog.setProgress(progress);
	}

	public void publishProgress(int progress) {
		this.runOnUiThread(() -> showProgressOnUi(progress));
	}
	
	
	/**
	 * Performs one FTP transfer of Downloader.fileName. onPreExecute creates the client and the
	 * local directory. downloadFile connects, lists the directory and starts a second thread for
	 * retrieveFile, while the task's own thread polls the file size for progress. Being static, it
	 * reaches the activity only through callback, which release clears.
	 */
	public static class DownloadTask extends AsyncTask<String, Integer, String>
	{	
		FTPClient ftpClient;
		File partialFile = null;
		/**
		 * Marked volatile because the retrieve thread writes it while the polling loop and
		 * onPostExecute read it.
		 */
		volatile boolean downloadSuccess = false;
		FileOutputStream fos = null;
		
		DownloaderCallback callback = null;
		
		/**
		 * Remote size taken from the directory listing; it stays 0 when no listed name contains
		 * fileName.
		 */
		float fileSize = 0;

		public DownloadTask(DownloaderCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onPreExecute() {

			try {
				ftpClient = new FTPClient();
			}catch (Throwable ftpc) {
				Log.d(TAG, TAG + " FTP - client nicht erstllt");
				ftpc.printStackTrace();
			}

			String dirName = null;
			try {
				dirName = Downloader.DOWN_PATH;
			}catch (Throwable t) {
				Log.e(TAG, TAG+" error getting dirName.. context already collected? Stop execution.");
				return;
			}
			
			// Drops the trailing slash of DOWN_PATH to get the directory path for mkdirs.
			dirName = dirName.substring(0,dirName.length()-1);
			
            File file = new File(dirName);

            if (!file.exists()) {
                if (file.mkdirs()) {
                    Log.d(TAG, TAG+" created directory "+dirName);
                } else {
                	Log.d(TAG, TAG+" "+dirName+" cound not be created. Exists? "+file.exists());
                }
            } else {
            	Log.d(TAG, TAG+" directory "+dirName+ " exists. Continue.");
            }
            
		}


		@Override
		protected String doInBackground(String... downF) {
			// download the file
       return downloadFile(downF);

		}
		
		
		protected String downloadFile(String[] downF) {
			String serverResponse = null;
			
			try {
				// use a small 16kb buffer instead of downloading in one step
				Log.e(TAG, "***  Starting Download. MemMax: "+Runtime.getRuntime().maxMemory()+" Mem free: "+Runtime.getRuntime().freeMemory());
				// The transfer buffer is 16 KiB, or smaller when free heap is below that.
				ftpClient.setBufferSize((int) Math.min(16*1024L, Runtime.getRuntime().freeMemory()));

				Log.w(TAG, TAG+" now connection to downloadserver "+Downloader.hostName+":"+Downloader.port);

				  // first get all ips for the server
				     InetAddress[] inetAddressArray = InetAddress.getAllByName(Downloader.hostName);

				     // connect to the first address of length 4 (IPv4)					
				     for (InetAddress inetAddress : inetAddressArray) {

				         	Log.w(TAG, TAG+" ip found: "+inetAddress.getHostAddress()+" Len="+inetAddress.getAddress().length);

				             // Only IPv4 addresses are used, and the first one found is connected;
				             // with none, no connection is made.
				             if (inetAddress.getAddress().length == 4) {
				                  ftpClient.connect(inetAddress, Downloader.port);
				                       break;
				             }
				    }			

					Log.d(TAG,TAG+" connection established. Now logging in..");
					
					boolean success = this.ftpClient.login(

                            Downloader.user, Downloader.pwd);
					// A rejected login hides the dialog and returns without the failure callback.
					// Only the watchdog, seeing no progress, then starts a retry.
					if (!success) {
						Log.e(TAG,TAG+" ERROR: client could not login to server! Login wrong?! ");

						try {
                            callback.hideDialog();
                            ftpClient.disconnect();
                        } catch (Throwable dd) {
                            dd.printStackTrace();
                        }

                        return null;
					}
					// Passive mode has the client open the data connection. Binary type keeps the
					// APK bytes unchanged, where ASCII type could rewrite line-ending bytes.
					ftpClient.enterLocalPassiveMode();
					ftpClient.changeWorkingDirectory(DOWN_PATH_PLUGINS);
					Log.e(TAG, TAG+"DOWN_PATH = "+DOWN_PATH_PLUGINS+" hostName = "+hostName);
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

	                FTPFile[] dFiles = ftpClient.listFiles();
					for(FTPFile f:dFiles) {
						String fileName = f.getName();
						// This is a substring match, and the last listed name that contains
						// fileName sets fileSize, which is used only for the percentage.
						if (fileName.contains(Downloader.fileName)) {

							fileSize = (int)f.getSize();

						}
					}

				}catch (Throwable t) {
					String stacktrace = TAG+" Excepton connecting to "+hostName+"\n"+t.getMessage()+"\n";
                    for(int i=0; i<t.getStackTrace().length; i++) {
                    	stacktrace += t.getStackTrace()[i].toString()+"\n";
					}
					Log.e(TAG, stacktrace);

					try {
						// After a connection error it waits 10 seconds before reporting failure,
						// which paces the retries. An interrupt from cancel(true) ends the task
						// without a report.
						Thread.sleep(10*1000);						
					} catch (InterruptedException e) {
						downloadSuccess = false;
						return null;
					}
                    try {
                        if (callback != null) callback.onDownloadFailed();
                    } catch (Throwable t3) {
                        // no dialog present yet
                    }
                    downloadSuccess = false;
					return null;
				}
			
			try {
				// opens an output stream to save into file on android device
				String androidSaveFilePath = DOWN_PATH + fileName;

				// A stream left from an earlier call is closed before reopening. FileOutputStream
				// truncates any older file of the same name.
				if (fos != null) {
					try {
						fos.close();
					} catch (Throwable t) {
                        t.printStackTrace();
                    }
				}

				Log.v(TAG, TAG+" now opening FileOutputStream for downloading update "+androidSaveFilePath);
				fos = new FileOutputStream(androidSaveFilePath);

				// download in a separate thread while this one reports the progress
				new Thread() {
	
					public void run() {
						
						try {

							Log.v(TAG, TAG+" now trying to retrieve file "+Downloader.fileName);

							// retrieveFile streams the remote file into fos and returns false on a
							// negative server reply.
							downloadSuccess = ftpClient.retrieveFile(Downloader.fileName, fos);

							Log.d(TAG,TAG+" client finished retrieveFile without error. Success: "+downloadSuccess);
							
						}catch (Throwable t) {
                            String stacktrace = TAG+" Exception in download thread: "+t.getClass().getSimpleName()+"\n";
                            for(int i=0; i<t.getStackTrace().length; i++) {
                                stacktrace += t.getStackTrace()[i].toString()+"\n";
                            }
                            Log.e(TAG, stacktrace);

							// On failure the thread waits 5 seconds, closes the stream,
							// disconnects and then reports so that checkDownloadStatus retries. An
							// interrupt during the wait skips the report.
							boolean interrupted = false;
							try {
								Thread.sleep(5 * 1000);
								fos.close();
								ftpClient.disconnect();
							} catch (InterruptedException e) {
								interrupted = true;
							} catch (Throwable t2) {
								Log.e(TAG, TAG + " error in cloasing stream and client after error in download thread: " + t2.getMessage());
								t2.printStackTrace();
							}

							if (!interrupted) {
								try {
									if (callback != null) callback.onDownloadFailed();
								} catch (Throwable tt) {
									tt.printStackTrace();
								}
							}

							downloadSuccess = false;
						}
					}
				}.start();
				
                partialFile = new File(DOWN_PATH + fileName);
				int progress = 0;
				boolean dlInterrpted = false;
                // Polls every 200 ms until the transfer succeeds, the task is cancelled, release
                // clears callback, or the user cancels. Progress is the file length relative to
                // fileSize; for example, 3 MB written of 12 MB gives 25. Only increases are sent,
                // and each one refreshes the watchdog timestamp.
                while(downloadSuccess == false  && !isCancelled() && callback != null && Downloader.userCancelledDownoad == false) {

					// While no file exists, 0 is reported on each poll.
					if(partialFile.exists()==false) {
						try {
                            callback.updateProgress(0);
                        } catch (Throwable t) {
                            // ignore
                        }
					} else {
	                    int p = (int) (partialFile.length() * 100.0F / fileSize);
						if (progress < p ) {
							progress = p;
		                    Log.d(TAG, TAG+" show download progress = "+progress+"%");
		                    try {
								callback.updateProgress(progress);
							} catch (Throwable t) {
								// ignore
							}
		                }
					}

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // The interrupt flag set by cancel(true) ends up here; the loop then stops
                        // on isCancelled and the partial file is deleted below.
                        dlInterrpted=true;
                    }

				}
				
				if(callback != null) {
					try {
						callback.hideDialog();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				
				try {
					if (fos!=null) fos.close();
					ftpClient.disconnect();

					// Only a cancelled or interrupted task deletes the file here. Otherwise
					// partialFile is cleared, so a later release cannot delete a finished APK.
					if (partialFile!=null && partialFile.exists() && (isCancelled() || dlInterrpted)) {
						// delete downloaded file as we have aborted it!
						Log.w(TAG,TAG+" download seems to have been cancelled. Deleting partially downloaded file "+partialFile.getName());
						partialFile.delete();
					} else {
                        partialFile = null;
					}
				} catch (IOException e) {
					StackTraceElement[] stes = e.getStackTrace();

					String trace = TAG + " IOException on closing/disconnecting\n";

					for(int i=0; i<stes.length; i++) {
						trace = trace + stes[i].toString() + "\n";
					}
					Log.e(TAG, trace);
				}
				
			} catch (Throwable t) {
	    		String trace = TAG + " error downloading update file: "+
	    				t.getMessage()+"\n";

	    		StackTraceElement[] stes = t.getStackTrace();
	    		for(int i=0; i<stes.length; i++) {
	    			trace = trace + stes[i].toString() + "\n";
	    		}
		    	Log.e(TAG, trace);
	    	}
			
			return serverResponse;
		}
		
		@Override
		protected void onPostExecute(String dataFile) {
			super.onPostExecute(dataFile);
			
			// nothing is installed after the user cancelled the download
			if(Downloader.userCancelledDownoad==true) {
				try {
					callback.hideDialog();
				} catch (Throwable t) {
					t.printStackTrace();
				}

				return;
			}
			
			if (downloadSuccess) {
				Log.d(TAG, TAG+" download ready");
				// The index moves on while the entry stays in daten, which keeps it for the
				// install stage.
				anzahlZaehler--; // continue with the next plugin
				
				try {
					callback.onDownloadDone("onPostExecute dataDownResp true");

				} catch (Throwable t) {
					t.printStackTrace();
				}

			} else {
				Log.e(TAG, TAG+" Not downloaded");
			}
		}

		/**
		 * The activity calls this when it replaces, cancels or destroys a task, possibly while
		 * downloadFile is still active on other threads. Clearing callback ends the polling loop
		 * and stops further reports to the activity. The file is deleted only if partialFile is
		 * still set, and after a finished transfer it is not.
		 */
		public void release() {

			try{
				if (fos!=null) fos.close();

				fos = null;
				 if (ftpClient!=null && ftpClient.isConnected() ) ftpClient.disconnect();
                 ftpClient = null;
			} catch (Throwable t) {
				Log.e(TAG, TAG+" asyncTask.onDestroy: error closing stream or client: "+t.getMessage());
			}

			// delete downloaded file as we have aborted it!
			try {
				if (partialFile!=null && partialFile.exists()) {
					Log.e(TAG, TAG+" onDestoy: deleting partial downloaded file");
					partialFile.delete();
					partialFile = null;
				}
			} catch (Throwable t) {
                // cannot be deleted.. anyway...
			}
			callback = null;
		}

	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w(TAG, TAG+" onDestroy starts.. Downloader is being destroyed.");

		try {
			getDbService().setBoolean("pna_update_ongoing", false);
		} catch (Throwable t) {
			Log.e(TAG, TAG+" onDestroy: error writing w4n_update_ongoing to false");
			t.printStackTrace();
		}

        if (downloadRestarterTask != null) downloadRestarterTask.cancel();
        downloadRestarterTask = null;
        downloadRestarter.cancel();

        if (mProgressDialog!=null && mProgressDialog.isShowing()) mProgressDialog.cancel();

		if (asyncTask!=null && !asyncTask.isCancelled()) asyncTask.cancel(true);
        if (asyncTask!=null) {
			asyncTask.release();
		}
		asyncTask = null;
		userCancelledDownoad=false;

		try {
            // Unbinding is wrapped because the connection may be null or never bound when binding
            // failed or the service disconnected.
            unbindService(serviceConnection);
        } catch (Throwable t) {
			// do nothing.. may have crashed already..
		}

		Log.d(TAG, TAG+" onDestroy finished");
	}

	private void hideProgress() {
		this.runOnUiThread(() -> dismissProgressDialog());
	}


	/**
	 * Returns the bound binder, or null while binding is pending or has failed. The first call
	 * starts an asynchronous bind. onServiceConnected then stores the binder, loads the retry
	 * limit, marks an update as ongoing and starts the download stage through nextPlugin.
	 */
	public DBShare.ShareBinder getDbService() {

		if (dbServiceConnectRequested) return dbService;
		if (dbService!=null) return dbService;

		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				Log.d(TAG, TAG + " DB onServiceConnect");
				dbServiceConnectRequested = false; // bindService (below) has completed too. service running and data can be accessed to write updates into db
				try {
					dbService = ((DBShare.ShareBinder) binder);
					maxRetries = dbService.getInt("pna_dl_retries", 50);
                    dbService.setBoolean("pna_update_ongoing", true);

                } catch (Throwable t) {
					Log.e(TAG, TAG + " db onServiceConnected error: " + t.getMessage());
					t.printStackTrace();
				}

				// nextPlugin runs even if reading the settings failed, in which case maxRetries
				// keeps its default of 50.
				Downloader.this.nextPlugin("db onServiceConnected");
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				Log.v(TAG, TAG + " DB service disconnected");
				// Both fields are cleared, so a later getDbService call binds again.
				serviceConnection = null;
				dbService = null;
			}
		};
		Intent bindIntent = new Intent();
		bindIntent.setClass(getBaseContext(), DBShare.class);
		bindIntent.putExtra("caller", DbActivity.class.getName());
		try {
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			dbServiceConnectRequested = true; // the onServiceConnected-callback is invoked asynchronously
			Log.d(TAG, TAG + " started db service binding.");
		} catch (Throwable t) {
			dbServiceConnectRequested = false;
			Log.e(TAG, TAG + " error binding db: ", t);
			t.printStackTrace();
		}
		return dbService;
	}
	
	/**
	 * Install stage: it stops the watchdog, installs the entry at anzInstall and counts down.
	 * onResume calls it again for each further entry after the installer returns. With anzInstall
	 * -1 nothing was downloaded, so it reports that no update is available and returns to Splash,
	 * first logging any remaining entries when the pna_debug setting is true.
	 */
	public void startInstall() {
        if(downloadRestarterTask!=null) downloadRestarterTask.cancel();
        downloadRestarterTask = null;

        if(userCancelledDownoad) {
			Log.w(TAG, TAG+" startInstall: user cancelled. Nothing to install.");
			return;
	    }

		File file = null;
		
		if (anzInstall==-1) {
	   	    Toast t = Toast.makeText(getApplicationContext(), getString(R.string.no_update_available), Toast.LENGTH_LONG);
		    t.show();
		    
		    if (anzInstall==-1) Log.w(TAG,TAG+"startInstall: anzInstall == -1");

            if (daten==null || daten.isEmpty()) {
                Log.w(TAG, TAG+"startInstall: plugins is empty startActivity Splash");
                Intent i = new Intent(this, com.dalvolio.pna.Splash.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();

            } else {
                boolean isDbg = false;
                if (dbService!=null) {
                    try {
                        isDbg = getDbService().getBoolean("pna_debug",false);
                    } catch (Throwable tt) {
                        // do nothing.. debug is default false
                    }
                    if(isDbg){
                        for(int i=0; i<daten.size(); i++) {
                            Log.w(TAG,TAG+ " plugin("+i+")="+daten.get(i));
                        }
                    }
                }

                Log.w(TAG, TAG + " startInstall anz -1 startActivity Splash");
                Intent i = new Intent(this, com.dalvolio.pna.Splash.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();

            }

            return;
	    }
	    
	    Log.d(TAG, TAG+" startInstall: NOT sending FINISH signal as everything will restart by installing the update..");

		// The file name follows the same rule as in nextPlugin, so it points at the APK that entry
		// downloaded.
		fileName = daten.get(anzInstall).substring(daten.get(anzInstall).lastIndexOf(".")+1).toLowerCase(Locale.getDefault())+".apk";
		
		anzInstall--;
		
	    // Before Android N a file URI can be passed to the installer. From N on, file URIs exposed
	    // to other apps are refused, so a FileProvider content URI with read permission is used
	    // instead.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
		    Log.d(TAG, TAG+" old install code (< android N): just setDataAndType for package "+getPackageName()+" file = "+fileName+" startActivity action_view, packageUri");
		    
			Uri packageURI = Uri.parse(getPackageName());
		    Intent intent = new Intent(Intent.ACTION_VIEW,packageURI);
			intent.setDataAndType(Uri.fromFile(new File(DOWN_PATH + fileName)),
					"application/vnd.android.package-archive");
		    startActivity(intent);
	    } else {
			Log.d(TAG, TAG+" android N code using fileprovider and Intent.ACTION_VIEW");
			String filePath = DOWN_PATH+fileName;
			file = new File(DOWN_PATH+fileName);
			// A missing APK launches nothing, although anzInstall has already been counted down.
			if(file.exists()==false) {
				Log.d(TAG, TAG+" file does not exist: cannot install!" +filePath);
			} else {
				Log.d(TAG, TAG+" now installing file "+file.getAbsolutePath()+" is UI thread?"+(Looper.myLooper()==Looper.getMainLooper()));

				// The authority must match a FileProvider declared for this app, and the file must
				// lie under one of its configured paths.
				Uri apkUri = FileProvider.getUriForFile(this.getBaseContext(), "com.dalvolio.pna.fileprovider", file);
				Intent installIntent = new Intent(Intent.ACTION_VIEW, apkUri);
				installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
				installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				installIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				try {
					startActivity(installIntent);
				} catch (Throwable t0) {
					Log.e(TAG, TAG+" error installing app (action_view, datatype package-archive): "+t0.getMessage());
				}
			}
		}  
		
		
	}	
	
}
