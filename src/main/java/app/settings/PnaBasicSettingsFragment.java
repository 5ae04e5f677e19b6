/*
 * Shows a list of settings read from the database, with two generated rows put first: a device or
 * licence id row and an app version row. Once the database is ready, the fragment refreshes the
 * stored version info, builds that list, resolves each row's display name and description from
 * resources, and attaches the adapter and the button listeners. A timer reads the stored status
 * every two seconds and enables the load and login buttons or greys them out. The load button
 * shows a spinner and creates a settings loader; a local broadcast with the result action closes
 * the spinner and makes the activity switch fragments. The restart button runs a background thread
 * that sends a finish broadcast, relaunches the main activity and then sends a start-all
 * broadcast.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.dalvolio.pna.LogIn;
import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;
import com.dalvolio.pna.db.DBShare;
import com.dalvolio.pna.db.SettingsInfoFiller;
import com.dalvolio.pna.services.GpsService;

import app.adapters.SettingsAdapter;
import app.alert.LicenceChecker;
import app.alert.ResourceStrings;
import app.alert.SettingsLoader;
import app.base.BaseFragment;
import net.mellalio.Setting;
import app.emergency.PnaStatus;
import host.AppHost;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment showing the basic PNA settings with buttons to reload the settings,
 * to log in again and to restart the app.
 */
@SuppressLint("NewApi")
public class PnaBasicSettingsFragment extends BaseFragment
{

	/** The list view. */
	private ListView listView = null;
	
	/**
	 * Disabled on each click so it cannot be pressed twice, and enabled again in onResume.
	 */
	private Button restartButton;

	/**
	 * Only one spinner exists at a time: each load click dismisses the old one before it makes a
	 * new one.
	 */
	ProgressDialog progressDialog = null;
	private Button updateButton;
	private Button getSetButton;
	
	/**
	 * Keeps this default only until setViewsByPnaState reads the stored status.
	 */
	public PnaStatus pnaState = PnaStatus.PNA_SCHARF;


	/**
	 * Holds the database entries, with the two generated rows put at index 0 and 1 by fillLists.
	 */
	public ArrayList settings = null;
	
	/**
	 * Registered for the result action in onStart and unregistered in onStop, so it only fires
	 * while the fragment is started.
	 */
	private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d("w4s:PNABasicSettings ", "w4s:PNABasicSettings  settings comes");
			// cancel() rather than dismiss() also runs the cancel listener set in onGetSetClicked,
			// so onProgressCancel asks the loader to cancel its download.
			progressDialog.cancel();
			
			((MainActivity) getActivity()).switchFragment(null);
			
		}
	};

	/**
	 * Host for adapter. Gives the adapter access to this fragment.
	 */
	 public class Host
	{
		/**
		 * Gets the host.
		 * 
		 * @return the host
		 */
		public PnaBasicSettingsFragment getHost()
		{
			return PnaBasicSettingsFragment.this;
		}

	}

	 /**
	  * When not null, a check is already scheduled; pause, stop and destroy cancel it and set it
	  * to null so that onResume can schedule a new one.
	  */
	 public TimerTask 	stateCheckTask = null;
	 /**
	  * One timer for the fragment's whole life; only onDestroy cancels it.
	  */
	 private Timer timer =  new java.util.Timer();
	 /**
	  * Set by each load click and read by onProgressCancel.
	  */
	 private SettingsLoader 	settingsLoader =  null;

	 
	 /**
	  * Runs only at the end of a successful fillLists, so the adapter and the two button listeners
	  * are attached only after the database is ready and the list is built.
	  */
	 private void bindListeners()
	{
		listView.setAdapter(new SettingsAdapter(new Host()));
		getSetButton.setOnClickListener(
				(v) -> { onGetSetClicked(v); }
        );

		updateButton.setOnClickListener(
				(v) -> { onUpdateClicked(v); }
        );
	}

	/**
	 * On db opened.
	 * do some config stuff after sqlite database file is ready 
	 */
	private void fillLists()
	{

		// Only logs; the next check and the catch blocks handle the missing database.
		if (getDb() == null)
		{
			Log.e("w4s:PNABasicSettings ", "w4s:PNABasicSettings  MainActivity.dhelp is null!");
		}

		try
		{
			if(getActivity()!=null&& getDb()!=null) //fehlerfall absichern
			{
					PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					// Writes the installed package's version name into the database before the
					// entries are read below.
					SettingsInfoFiller.fillOrOverwrite(getDb(), pinfo.versionName);
			} 
			else Log.w("w4s:PNABasicSettings ", "w4s:PNABasicSettings  fillLists fails due to no db or no activity");
			
		}
		catch (Throwable e)
		{
			Log.e("w4s:PNABasicSettings ", "w4s:PNABasicSettings  exception on getPackageManager or FillSettingsInfo.fillOrOverwrite");
			e.printStackTrace();
		}
		
		try
		{
			// If the database is null, this throws; the catch returns early, so no adapter or
			// listeners are attached.
			settings = (ArrayList) getDb().getEntries();
			if (settings.isEmpty())
			{
				Log.d("w4s:PNABasicSettings ", "w4s:PNABasicSettings  warning: empty list from getAllVisibleSettings");
			}
			Setting deviceIdSetting = new Setting(3);
			
			deviceIdSetting.key = getString(R.string.settingskey_device_id);
			deviceIdSetting.description = "Field IMEI of Device in Controlcenter";
			deviceIdSetting.displayName = getString(R.string.settingskey_device_id);
			
			Setting app_version_setting = new Setting(3);
			// Shown as the version value if the package lookup fails.
			String versionRead = "Fehler beim Auslesen";
			try
			{
				versionRead = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			
			// The device id row ends up with the licence id, plus an extra line when the stored
			// long holds that exact value; or the not-authed text when account or auth is missing
			// or empty; otherwise null.
			String lizenzId = LicenceChecker.getLicenceDeviceId(getActivity(),getDb());
			if(lizenzId!=null)
			{
				// The default of -1 is used when the key is missing and never matches.
				if ( getDb().getLong("w4f_last_gate_incoming", -1)==-19751227)
				{
					lizenzId = lizenzId+"\n"+getString(R.string.settingskey_device_incoming_mobile);
				}
				
			}
			else
			{
				
				String auth = "";
				String account = "";
				try	{	account = getDb().getString(LogIn.licenseePrefKey, "");	}
				catch (Throwable e1)
				{	e1.printStackTrace();	}
					
				try	{	auth = getDb().getString(LogIn.authPrefKey, "");	}
				catch (Throwable e1)
				{	e1.printStackTrace();	}
				
				// Example: account "x" with auth "" gives the not-authed text, but when both
				// strings are non-empty the value stays null.
				if(auth==null || account==null || auth.length()==0 || account.length()==0)
					lizenzId= getString(R.string.settingskey_device_not_authed);

				
			}
			deviceIdSetting.value = lizenzId;
			// Index 0 and then index 1 put the two generated rows ahead of all database entries.
			settings.add(0, deviceIdSetting);
			
			app_version_setting.value = versionRead;
			app_version_setting.key = getString(R.string.app_name)+" Version";
			app_version_setting.description = "Version Name of way4safety app";
			app_version_setting.displayName = getString(R.string.app_name)+" Version";
			settings.add(1, app_version_setting);
			
			Log.d("w4s:PNABasicSettings ", "w4s:PNABasicSettings  got "+settings.size()+" Settings from DB");
			setViewsByPnaState();

		}
		catch (Throwable e1)
		{
			Log.e("w4s:PNABasicSettings ", "w4s:PNABasicSettings  Exception on reading visible Settings from DB");
			e1.printStackTrace();
			// Skips the name lookup and bindListeners, so the buttons stay without listeners.
			return;
		}

		// Also runs on the two generated rows, so their keys are looked up as resource names too.
		for (Iterator iterator = settings.iterator(); iterator.hasNext();)
		{
			Setting s = (Setting) iterator.next();
			try
			{
				// The lookup is given the key as its last argument, and the description lookup
				// uses the key plus "_description" and passes the current description.
				s.displayName = ResourceStrings.getSettingDisplayName(getActivity(), s.key, s.key);
				s.description = ResourceStrings.getStringByResourceName(getActivity(), s.key + "_description", s.description);
				Log.d("w4s:PNABasicSettings ", "w4s:PNABasicSettings  adding displayName and description for Setting "+ s.key);
				
			}
			catch (Throwable e)
			{
				// A failure on one setting is logged, and the loop goes on with the next one.
				Log.e("w4s:PNABasicSettings ", "w4s:PNABasicSettings  error in ");
			}
			
		}
		
		
		
		bindListeners();
	}
	
	/**
	 * Runs when the spinner is cancelled, by the user or by the receiver. With no loader it
	 * returns without dismissing.
	 */
	private void onProgressCancel(DialogInterface dialog)
	{

		if (settingsLoader == null)
		{
			return;
		}
		try
		{
			settingsLoader.cancelDownload();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		progressDialog.dismiss();
	}

	/**
	 * @return host giving the settings loader access to context and settings store
	 */
	public AppHost createAppHost()
	{
		// Gives the loader the current activity as context and this fragment's database, and no
		// GPS binder.
		return new AppHost()
		{

			@Override
			public Context getContext()
			{
				return getActivity();
			}

			@Override
			public DBShare.ShareBinder getDatabase()
			{
				return getDb();
			}

			@Override
			public GpsService.GpsBinder getGpsBinder()
			{
				//this is the settings window, no current gps position needed
				return null;
			}
		};
	}

	/**
	 * On get set click.
	 * 
	 * @param arg0 the view
	 */
	private void onGetSetClicked(View arg0)
	{
		// These values are passed as defaults to the stored reads below and are kept if those
		// reads throw.
		String lizenznehmer = "Teststellung";
		String auth = "Mustermann";
			
			if(progressDialog!=null)
			{
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getActivity().getResources().getString(R.string.action_whole_settings_loading));
			progressDialog.setOnCancelListener(
					(dialog) -> { onProgressCancel(dialog); }
			);
			progressDialog.show(); //it is dismissed from broadc recv

			try
			{
				lizenznehmer = getDb().getString("pna_lizenz_lizenznehmer", lizenznehmer);
				auth = getDb().getString("pna_lizenz_auth", auth);
			}
			catch (Throwable e1)
			{
				e1.printStackTrace();
			}
			
			Log.w("w4s:PNABasicSettings ", "w4s:PNABasicSettings  onClick load new: new CallSettings"); 
			// Kept in the field so that cancelling the spinner can reach this loader.
			settingsLoader = new SettingsLoader(createAppHost(),lizenznehmer,auth, getImei(), true);

	}
	
	/**
	 * "update"-button onClick.
	 * Go back to login for new settings
	 * @param arg0 the view
	 */
	private void onUpdateClicked(View arg0)
	{
		try
		{
			Log.d("w4s:PNABasicSettings ", "w4s:PNABasicSettings  onClick update startActivity LogIn"); 
			// LogIn is started and this activity is finished, so going back does not return to it.
			Intent o = new Intent(getActivity(), LogIn.class);
			getActivity().startActivity(o); 
			getActivity().finish();	
		} catch (Throwable t)
		{
			Log.e("w4s:PNABasicSettings ", "w4s:PNABasicSettings  exception on update button click (starting LogIn activity): "+t.getMessage()); 
			t.printStackTrace();
		}
	}
	 
	 
	 private IntentFilter intentFilter;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(stateCheckTask!=null)
		 stateCheckTask.cancel();
		stateCheckTask = null;
		// Stops the timer thread itself, which is done only here, because pause and resume reuse
		// the same timer.
		timer.cancel();
		Log.d("w4s:PNABasicSettings ", "w4s:PNABasicSettings  onDestroy finished");
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if(stateCheckTask!=null)
			 stateCheckTask.cancel();
			// This line runs whether or not a task existed, as it is outside the if.
			stateCheckTask = null;
	}
	
	/**
	 * on Activity ready and visible for user
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		restartButton.setEnabled(true);
		// The null guard stops a second schedule when onDbReady has already started the checker.
		startCyclicStateChecker();

	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Failures here, such as a missing activity or a receiver that is already
			// unregistered, are logged and ignored.
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(settingsReceiver);
			
		} catch (Throwable e) {
			Log.d("w4s:PNABasicSettings ", "w4s:PNABasicSettings schon unregistert");
		}
		if(stateCheckTask!=null) stateCheckTask.cancel();
		stateCheckTask = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Only finds the views here; the list and the two button listeners wait for onDbReady.
		View view = inflater.inflate(R.layout.settings_plus_update_button, container, false);
		 listView = (ListView) view.findViewById(R.id.settingsListView);
		 getSetButton = (Button) view.findViewById(R.id.action_whole_settings);
		 updateButton = (Button) view.findViewById(R.id.btnToUpdate);

		restartButton = (Button) view.findViewById(R.id.btnRestart);
		restartButton.setOnClickListener(restartClickListener);
		Log.d("w4s:PNABasicSettings ", "w4s:PNABasicSettings  before fillLists" );
		
		return view;

	}


	@Override
	public void onDbReady() {
		// fillLists already updates the buttons when it succeeds; the call after it also runs when
		// fillLists returns early.
		fillLists();
		setViewsByPnaState();

		// reload DB periodic for GUI update when state change
		startCyclicStateChecker();
	}

	/**
	 * Gets called after Activity Attach to Context.
	 * Context is passed as parameter
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(settingsLoader==null)
		{
			Log.d("w4s:PNABasicSettings ", "w4s:PNABasicSettings  TODO settingsloader ist null");
		}
		// Built in onAttach, so the filter exists before onStart registers the receiver.
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.dalvolio.pna.KMP_RESULT");
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStop unregisters it: register it again each time the fragment starts
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver( settingsReceiver, intentFilter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("w4s:PNABasicSettings ", "w4s:PNABasicSettings  onCreate finished");
	}
	
	public void setViewsByPnaState()
	{
		if(getSetButton==null || updateButton==null)
		{
			// Finds the buttons again from the root view if onCreateView has not set the fields.
			getSetButton = (Button) getRootView().findViewById(R.id.action_whole_settings);
			updateButton = (Button) getRootView().findViewById(R.id.btnToUpdate);
		}
		
		if(getSetButton ==null || updateButton==null)
		{
			// Only logs; a null button then throws below, and the catch handles it.
			Log.d("w4s:PNABasicSettings ", "w4s:PNABasicSettings  setViewsByPnaState: "+(getSetButton==null?"getSet is null after findView. Do nothing." :"toUpdate is null after findView.Do nothing."));
		}
		
		try {
 
			int state =  getDb().getInt("pna_status", -1);
			// A missing status (default -1) or any negative value counts as disarmed by the user,
			// which enables both buttons.
			if(state>=0)
				pnaState = PnaStatus.fromCode(state);
			else  pnaState = PnaStatus.PNA_UNSCHARF_USER;
			Log.d("w4s:PNABasicSettings ", "w4s:PNABasicSettings  setViewsByPnaState: state="+pnaState+"("+state+")");
			
			if(pnaState==PnaStatus.PNA_UNSCHARF_USER
					|| pnaState==PnaStatus.PNA_UNSCHARF_DEVICE_OFF
					|| pnaState==PnaStatus.PNA_UNSCHARF_AUTO_24h
					|| pnaState==PnaStatus.PNA_UNSCHARF_SENSOR_MALFUNCTION
					|| pnaState.isPnaAlarm()
					)
			{
				getSetButton.setEnabled(true);
				// A null filter removes the grey tint set by the else branch.
				getSetButton.getBackground().setColorFilter(null);
				updateButton.setEnabled(true);
				updateButton.getBackground().setColorFilter(null);
			}
			else 
			{
				getSetButton.setEnabled(false);
				// SRC_IN paints grey over the shape of the button background.
				getSetButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
				updateButton.setEnabled(false);
				updateButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
			}
		} catch (Throwable e) {
			Log.e("w4s:PNABasicSettings ", "w4s:PNABasicSettings  error reading pna_status onDbReady: ",e);
			e.printStackTrace();
		}
		
	}
	
	public void startCyclicStateChecker()
	{
		if (stateCheckTask!=null)return;
		
		stateCheckTask = new TimerTask()
		{
			private void updateViews()
			{
				setViewsByPnaState();
			}
			
			@Override
			public void run() {
				try
				{
					// The timer runs on its own thread, so the views are updated on the UI thread;
					// if the fragment has no activity, the exception is logged.
					getActivity().runOnUiThread(()-> updateViews());
				} catch (Throwable e)
				{
					Log.e("w4s:PNABasicSettings ", "w4s:PNABasicSettings  error in cyclicStateChecker/setViewsByPnaState: ",e); 
					e.printStackTrace();
				}
			}};
			// Runs the first check at once and then every 2000 ms.
			timer.schedule(stateCheckTask, 0, 2000);
	}
	
	/**
	 * Restart button on click
	 */
	private View.OnClickListener restartClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Uses the application context, so the thread does not keep a reference to the
			// activity after the finish broadcast.
			final Context context = getActivity().getApplication();
			restartButton.setEnabled(false);
			// Runs on a separate thread because it sleeps between the broadcasts.
			restartThread = new Thread()
			{
				public void run()
				{
					// send finish broadcast
					Log.d("w4s:PNABasicSettings ", "w4s:PNABasicSettings  restart1: finish signal..");
					Intent intent = new Intent();
					intent.setAction("com.dalvolio.pna.FINISH"); 
					intent.putExtra("update",true);
					LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
					
					try
					{
						// Waits 500 ms between the finish broadcast and the relaunch.
						Thread.sleep(500);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					//start main activity
					Log.d("w4s:PNABasicSettings ", "w4s:PNABasicSettings  restart2: startActivity MainActivity");
					Intent intenta = new Intent(Intent.ACTION_MAIN);
					intenta.setComponent(new ComponentName("com.dalvolio.pna", "com.dalvolio.pna.MainActivity"));
					// NEW_TASK is needed to start an activity from a non-activity context, and
					// SINGLE_TOP reuses an instance already on top.
					intenta.addFlags(
					         Intent.FLAG_ACTIVITY_NEW_TASK |
					         Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(intenta);
					
					Log.d("w4s:PNABasicSettings ", "w4s:PNABasicSettings  restart3: START_ALL signal");
					Intent intent2 = new Intent();
					intent2.setAction("com.dalvolio.pna.START_ALL"); 
					intent2.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

					LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent2);

					
				}
			};
			restartThread.start();
			
		}
	};
	/**
	 * Set again on each restart click.
	 */
	private Thread restartThread = null;
	
}
