/*
 * Builds a kiosk screen of launcher buttons for the packages the stored settings allow, and starts
 * the chosen app when one is tapped. fillAllowedApps reads flags and the comma-separated allowed
 * list from getDb(). It adds fixed entries for reset home, a device launcher, the store package,
 * and phone and contacts. It collects one grid cell per entry in a TreeMap keyed by label, then
 * swaps them into the l_root container. onResume, onDbReady, the local lock/unlock broadcast and
 * failed launches all rebuild the grid. The receiver is registered in onResume and dropped in
 * onPause or onStop, and several flags are cached in nullable fields where null means not read
 * yet.
 */
package app.kiosk;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.alert.DeviceUtils;
import app.emergency.PnaStatus;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.base.BaseFragment;
import com.dalvolio.pna.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint("NewApi")
public class KioskFragment extends BaseFragment {

	private final String logTag = "w4s:Extra";
	/**
	 * Null until fillAllowedApps first reads it, and kept from then on until onDestroy clears it;
	 * it is set to false without a read when the kiosk function is off.
	 */
	Boolean playstoreAllowed = null;
	/**
	 * Re-read from pna_kiosk_ishot on every fill and on every reset-home click, so unlike the
	 * other flags it follows changes to that setting.
	 */
	Boolean kioskHot = null;
	/**
	 * Read from pna_kiosk_function only while still null, so a later change to that setting does
	 * not show in this instance.
	 */
	Boolean kioskEnabled = null;
	/**
	 * Holds the default home package from DeviceUtils, with "android" turned into an empty string;
	 * here it only feeds log output.
	 */
	String homePackage = null;
	/**
	 * Cached result of hasTelephone; once set it is not read again from the database.
	 */
	public Boolean telephoneEnabled = null;
	/**
	 * Re-entry guard for fillAllowedApps, for example when a broadcast or a failed launch asks for
	 * a rebuild; each early return clears it again.
	 */
	boolean fillingApps = false;
	/**
	 * Set by registerLockReceiver and cleared after unregistering, so a register call while it is
	 * set does nothing.
	 */
	BroadcastReceiver lockUnlockReceiver = null;

	/**
	 * Scales by the display density via TypedValue: 48 dp on a screen with density 2.0 gives 96.0
	 * px.
	 */
	private float dpToPx(Context context, float dpValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float pxValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, metrics);
		return pxValue;
	}

	/**
	 * Entry point the lock/unlock receiver's anonymous class uses to rebuild the grid of the given
	 * fragment.
	 */
	static void refreshAllowedApps(KioskFragment f) { f.fillAllowedApps(); }

	/**
	 * Rebuilds the grid from scratch: reads the flags, builds the fixed buttons, walks the allowed
	 * packages, and only then replaces the children of l_root.
	 */
	private void fillAllowedApps()
	{
		if (fillingApps) return;
		fillingApps = true;

		PnaStatus pnaStatus = PnaStatus.UNDEFINED;

		try
		{
			// A failed settings read returns before the container is touched, so the previous
			// buttons stay on screen.
			if (kioskEnabled == null) kioskEnabled = getDb().getBoolean("pna_kiosk_function", false);
			int iPnaStatus = getDb().getInt("pna_status", 0);
			pnaStatus = PnaStatus.fromCode(iPnaStatus);
			Log.d(logTag, "w4s:Extra kiosk integriert? " + kioskEnabled);
		}
		catch (Throwable e)
		{
			Log.e(logTag, "w4s:Extra fillAllowedApps error reading pna_kiosk_function from db: ", e);
			fillingApps = false;
			return;
		}

		if (playstoreAllowed == null)
		{
			// Without the kiosk function the store is never offered, whatever
			// pna_kiosk_playstore_active holds.
			if (!kioskEnabled)
			{
				playstoreAllowed = false;
			}
			else
			{
				try
				{
					playstoreAllowed = getDb().getBoolean("pna_kiosk_playstore_active", false);
				}
				catch (Throwable e)
				{
					Log.e(logTag, "w4s:Extra fillAllowedApps error reading pna_kiosk_playstore_active from db: ", e);
					fillingApps = false;
					return;
				}
			}

			Log.d(logTag, "w4s:Extra playstore (zeitweise) frei? " + playstoreAllowed);
		}

		if (!kioskEnabled)
		{
			kioskHot = false;
		}
		else
		{
			try
			{
				kioskHot = getDb().getBoolean("pna_kiosk_ishot", false);
			}
			catch (Throwable e)
			{
				Log.e(logTag, "w4s:Extra fillAllowedApps error reading pna_kiosk_ishot from db: ", e);
				fillingApps = false;
				return;
			}
		}

		Log.d(logTag, "w4s:Extra" + "fillAllowedApps. isKioskFunction = " + kioskEnabled + " . isKioskHot = " + kioskHot);

		homePackage = DeviceUtils.getDefaultLauncherPackage(getActivity());
		if (homePackage.equals("android")) homePackage = "";

		if (homePackage != null && homePackage.length() != 0)
		{
			Log.d(logTag, "w4s:Extra fillAllowedApps. Home app is detected: " + homePackage);
		}
		else
		{
			Log.d(logTag, "w4s:Extra fillAllowedApps. No home is set, do not display reset home button.");
		}

		PackageManager mPackageManager = getActivity().getPackageManager();

		// Using the map with sorted keys to store new buttons ensures always the same order
		Map<String, View> buttonLinearLyouts = new TreeMap<>();

		float buttonHeight = getResources().getDimension(R.dimen.launcher_button_height);
		float buttonWidth = getResources().getDimension(R.dimen.launcher_button_width);

		// The container is looked up through the activity, so the fragment layout must already be
		// in the activity's view tree when this runs.
		ViewGroup ll = getActivity().findViewById(R.id.l_root);
		ApplicationInfo deviceLauncher = null;
		// The reset-home and device-launcher buttons appear only when the kiosk function is on,
		// the kiosk is not hot and the status is not restricted.
		if (kioskEnabled && !kioskHot && !pnaStatus.isRestricted())
		{
			final LinearLayout newLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.app_grid_cell, null, false);
			Button newAppButton = newLinearLayout.findViewById(R.id.app_button);
			int newHomeIconDimension = getResources().getDimensionPixelSize(R.dimen.launcher_home_icon_size);
			Drawable newDrawable = getResources().getDrawable(R.drawable.ic_home_white_48dp);
			newDrawable.setBounds(0,0,newHomeIconDimension,newHomeIconDimension);
			newAppButton.setCompoundDrawables(null,newDrawable,null, null);
			newAppButton.setText(getText(R.string.reset_button));
			newAppButton.setHint("reset_home");
			newAppButton.setOnClickListener((View v) -> this.onResetHomeClick(v));

			LinearLayout.LayoutParams newButtonLayoutParams = new LinearLayout.LayoutParams(
					(int) buttonWidth,
					(int) buttonHeight
			);
			int newAppButtonMargin = getResources().getDimensionPixelSize(R.dimen.button_margin);


			newButtonLayoutParams.height = (int) buttonHeight;
			newButtonLayoutParams.width = (int) buttonWidth;
			newButtonLayoutParams.setMargins(newAppButtonMargin, newAppButtonMargin, newAppButtonMargin, newAppButtonMargin);

			newAppButton.setLayoutParams(newButtonLayoutParams);
			// Keys are labels, so the reset button sorts by its localized text, and a later button
			// with the same label replaces an earlier one.
			buttonLinearLyouts.put(getString(R.string.reset_button), newLinearLayout);

			// Deviceabhängig deviceLauncher ermitteln
			String deviceLauncherPackage = "";
			String deviceLauncherName = null;
			// Two device families are recognised by model prefix or manufacturer. Each gets a
			// fixed launcher package and the class-name suffix that startLauncher searches for; on
			// any other device the package stays empty and no launcher button is made.
			if (Build.MODEL.startsWith("Myco 4") ||
				Build.MANUFACTURER.equalsIgnoreCase("Ascom"))
			{
				deviceLauncherPackage = "com.ascom.myco.launcher2";
				deviceLauncherName = "QuickstepLauncher";
				Log.d(logTag, "w4s:Extra ascom device detected. Set Launcher to " + deviceLauncherPackage);
			}
			else if (Build.MODEL.startsWith("CS22XA") ||
				Build.MANUFACTURER.equalsIgnoreCase("Cyrus"))
			{	deviceLauncherPackage = "com.android.launcher3";
				deviceLauncherName = "SearchLauncher";
				Log.d(logTag, "w4s:Extra ascom device detected. Set Launcher to " + deviceLauncherPackage);
			}

			try
			{	if (deviceLauncherPackage.length() > 0)
				{	deviceLauncher = mPackageManager.getApplicationInfo(deviceLauncherPackage, 0);
					if (deviceLauncher == null)
					{	Log.e(logTag, "w4s:Extra " + "fillAllowedApps: deviceLauncher error: got no appInfo for "+ deviceLauncherPackage);
					}
				}
			}
			catch (Throwable e)
			{	Log.e(logTag, "w4s:Extra " + "fillAllowedApps: deviceLauncher error on PackageManager.getApplicationInfo: " + e.getClass().getSimpleName() + " Msg=" + e.getMessage());
				e.printStackTrace();
			}

			if (deviceLauncher != null)
			{
				LinearLayout newLinearLayout2 = (LinearLayout) getLayoutInflater().inflate(R.layout.app_grid_cell, null, false);
				Button newAppButton2 = newLinearLayout2.findViewById(R.id.app_button);
				// The label prefix follows the locale language "de", and the newline puts the app
				// label on a second line; the whole text is also the sort key.
				boolean germanLang = getActivity().getResources().getConfiguration().locale.getLanguage().equals("de");
				String name2 = (germanLang ? "Start-App\n" : "Launcher\n") + mPackageManager.getApplicationLabel(deviceLauncher).toString();

				Drawable newDrawable2 = mPackageManager.getApplicationIcon(deviceLauncher);
				Log.d(logTag, "w4s:Extra icon für playstore: label: " + name2 + (newDrawable2 == null ? " NICHT gefunden" : " gefunden"));

				newDrawable2.setBounds(0,0,newHomeIconDimension,newHomeIconDimension);
				newAppButton2.setCompoundDrawables(null,newDrawable2,null, null);
				newAppButton2.setText(name2);
				// The lambda needs effectively final locals, and deviceLauncherPackage is
				// reassigned above, so it is copied.
				String finalDeviceLauncherPackage = deviceLauncherPackage;
				String finalDeviceLauncherName = deviceLauncherName;
				newAppButton2.setOnClickListener((View v) -> this.startLauncher(mPackageManager, finalDeviceLauncherPackage, finalDeviceLauncherName, v));
				LinearLayout.LayoutParams newButtonLayoutParams2 = new LinearLayout.LayoutParams(
						(int) buttonWidth,
						(int) buttonHeight
				);

				newButtonLayoutParams2.height = (int) buttonHeight;
				newButtonLayoutParams2.width = (int) buttonWidth;
				newButtonLayoutParams2.setMargins(newAppButtonMargin, newAppButtonMargin, newAppButtonMargin, newAppButtonMargin);

				newAppButton2.setLayoutParams(newButtonLayoutParams2);
				buttonLinearLyouts.put(name2, newLinearLayout2);
			}
		}

		String apps = "";
		if (this.kioskEnabled)
		{
			try
			{
				// A read failure leaves apps empty, so only the telephone packages added below can
				// still get buttons.
				apps = getDb().getString("pna_allowed_csv", "");
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}

		// Phone and contacts are prepended only in this local string and never written back. For
		// example "x" becomes "com.android.phone,com.android.contacts,x", so removing them from
		// pna_allowed_csv has no effect while telephony is on.
		if (hasTelephone()) {
			// Ensure basics are always allowed (not clearable with csv)
			if (apps == null) apps = "";
			if (!apps.contains("com.android.contacts")) {
				apps = "com.android.contacts" + "," + apps;
				Log.d(logTag, "w4s:Extra fillAllowedApps with Tel: " + " adding com.android.contacts to allowed apps");
			}
			if (!apps.contains("com.android.phone")) {
				apps = "com.android.phone" + "," + apps;
				Log.d(logTag, "w4s:Extra fillAllowedApps with Tel: " + " adding com.android.phone to allowed apps");

			}
		}

		Log.d(logTag, "w4s:Extra " + "pna_allowed_csv: " + apps);


		String[] allowedPackages = {};
		if (apps != null)
		{
			// An empty string splits into one empty entry, which then goes through the loop like
			// any other name.
			allowedPackages = apps.split(",");
		}

		// Add play store to allowed
		if (playstoreAllowed && this.kioskEnabled)
		{
			// When com.android.vending is already listed, the loop below makes its button instead;
			// deviceLauncher is reused here only as a holder for its ApplicationInfo.
			if (apps == null || !apps.contains("com.android.vending"))
			{
				deviceLauncher = null;
				try
				{
					deviceLauncher = mPackageManager.getApplicationInfo("com.android.vending", 0);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}

				if (deviceLauncher != null)
				{
					LinearLayout newLinearLayout2 = (LinearLayout) getLayoutInflater().inflate(R.layout.app_grid_cell, null, false);
					Button newAppButton2 = newLinearLayout2.findViewById(R.id.app_button);
					String name2 = mPackageManager.getApplicationLabel(deviceLauncher).toString();
					Drawable newDrawable2 = mPackageManager.getApplicationIcon(deviceLauncher);
					Log.d(logTag, "w4s:Extra icon für playstore: label: " + name2 + (newDrawable2 == null ? " NICHT gefunden" : " gefunden"));
					String packageName = deviceLauncher.packageName;
					// Listed apps get a fixed 48 dp icon, while the fixed home and launcher
					// buttons use launcher_home_icon_size.
					int newAppIconDimension = (int) dpToPx(getActivity().getApplicationContext(), 48f);
					newDrawable2.setBounds(0,0,newAppIconDimension,newAppIconDimension);
					newAppButton2.setCompoundDrawables(null,newDrawable2,null, null);
					newAppButton2.setText(name2);
					newAppButton2.setOnClickListener((View v) -> this.onPlaystoreClick(packageName, v));
					LinearLayout.LayoutParams newButtonLayoutParams2 = new LinearLayout.LayoutParams(
							(int) buttonWidth,
							(int) buttonHeight
					);

					int newAppButtonMargin2 = getResources().getDimensionPixelSize(R.dimen.button_margin);

					newButtonLayoutParams2.height = (int) buttonHeight;
					newButtonLayoutParams2.width = (int) buttonWidth;
					newButtonLayoutParams2.setMargins(newAppButtonMargin2, newAppButtonMargin2, newAppButtonMargin2, newAppButtonMargin2);

					newAppButton2.setLayoutParams(newButtonLayoutParams2);
					buttonLinearLyouts.put(name2, newLinearLayout2);
				}
			}
		}

		// Each entry needs a start intent from getPackageStartIntent; an entry without one, such
		// as com.sec.android.app.mobileprint, gets no button.
		for (int i = 0; i < allowedPackages.length; i++)
		{
			try
			{
				Intent i2 = getPackageStartIntent(allowedPackages[i]);
				if (i2 == null)
				{
					Log.w(logTag, "w4s:Extra " + "warning no start intent for " + allowedPackages[i] + " Ok if its a background service");
					continue;
				}

				ApplicationInfo newAppInfo = null;

				Drawable newDrawable2 = null;
				String name2 = null;

				// This name is not an installed package, so it gets a hand-made ApplicationInfo,
				// icon and label instead of a PackageManager lookup.
				if (allowedPackages[i].equals("com.dalvolio.pna.security.kiosk.BluetoothSettings"))
				{
					newAppInfo = new ApplicationInfo();
					newAppInfo.packageName = "com.dalvolio.pna.security.kiosk.BluetoothSettings";
					newDrawable2 = getResources().getDrawable(R.drawable.ic_bluetooth_large_white_24dp);
					name2 = "Bluetooth Settings";
				}

				// Throws NameNotFoundException for a package that has a start intent but is not
				// installed; that case is handled below.
				if (newAppInfo == null) newAppInfo = mPackageManager.getApplicationInfo(allowedPackages[i], 0);

				LinearLayout newLinearLayout2 = (LinearLayout) getLayoutInflater().inflate(R.layout.app_grid_cell, null, false);
				Button newAppButton2 = newLinearLayout2.findViewById(R.id.app_button);

				if (name2 == null) name2 = mPackageManager.getApplicationLabel(newAppInfo).toString();
				if (newDrawable2 == null) newDrawable2 = mPackageManager.getApplicationIcon(newAppInfo);
				Log.d(logTag, "w4s:Extra icon für app: " + allowedPackages[i] + " label: " + name2 + (newDrawable2 == null ? " NICHT gefunden" : " gefunden"));
				String packageName = newAppInfo.packageName;
				int newAppIconDimension = (int) dpToPx(getActivity().getApplicationContext(), 48f);
				newDrawable2.setBounds(0,0,newAppIconDimension,newAppIconDimension);
				newAppButton2.setCompoundDrawables(null,newDrawable2,null, null);
				newAppButton2.setText(name2);
				newAppButton2.setOnClickListener(view -> this.onAppClick(packageName, view));
				LinearLayout.LayoutParams newButtonLayoutParams2 = new LinearLayout.LayoutParams(
						(int) buttonWidth,
						(int) buttonHeight
				);

				int newAppButtonMargin2 = getResources().getDimensionPixelSize(R.dimen.button_margin);

				newButtonLayoutParams2.height = (int) buttonHeight;
				newButtonLayoutParams2.width = (int) buttonWidth;
				newButtonLayoutParams2.setMargins(newAppButtonMargin2, newAppButtonMargin2, newAppButtonMargin2, newAppButtonMargin2);

				newAppButton2.setLayoutParams(newButtonLayoutParams2);
				buttonLinearLyouts.put(name2, newLinearLayout2);
			}

			catch (PackageManager.NameNotFoundException e)
			{
				// The missing package is deleted from the stored list so later fills stop trying
				// it; the Bluetooth entry is exempt and only skipped.
				Log.e(logTag, "w4s:Extra " + "on App Button click: NameNotFoundException! Package: " + allowedPackages[i]);

				if (allowedPackages[i].equals("com.dalvolio.pna.security.kiosk.BluetoothSettings")) continue;

				// Mark as not allowde (remove from allowed apps)
				String allowed = "";
				try
				{
					allowed = getDb().getString("pna_allowed_csv", "");
				}
				catch (Throwable e2)
				{
					e2.printStackTrace();
				}
				// Remove the whole entry, wherever it stands in the stored list
				allowed = ("," + allowed + ",").replace("," + allowedPackages[i] + ",", ",");
				// Trims the added outer commas: removing b from "a,b,c" gives ",a,c," and then
				// "a,c". Math.max keeps the end at 1 or more, so removing a from "a" gives "," and
				// then an empty string.
				allowed = allowed.substring(1, Math.max(1, allowed.length() - 1));
				try
				{
					getDb()
							.putSetting("pna_allowed_csv", allowed);
				}
				catch (Throwable e2)
				{
					e2.printStackTrace();
				}
			}
		}

		// Old buttons are removed only after all new ones are built, and the new ones are added in
		// the TreeMap's alphabetical key order.
		ll.removeAllViews();

		for (Map.Entry<String, View> entry : buttonLinearLyouts.entrySet()) {
			ll.addView(entry.getValue());
		}

		fillingApps = false;
	}

	/**
	 * Maps an entry to its start Intent. The Bluetooth name opens an explicit activity, the print
	 * package yields null so it gets no button, and the phone package opens the dialer. Anything
	 * else uses the package's launch intent, which can be null.
	 */
	private Intent getPackageStartIntent (String packageName)
	{
		switch (packageName)
		{
			case "com.dalvolio.pna.security.kiosk.BluetoothSettings":
				return new Intent()
						.setComponent(new ComponentName("com.dalvolio.pna.security.kiosk", "com.dalvolio.pna.security.kiosk.BluetoothSettingsActivity"));

			case "com.sec.android.app.mobileprint":
				return null;

			case "com.android.phone":
				return new Intent().setAction(Intent.ACTION_DIAL);
		}
		return getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
	}

	/**
	 * Re-reads the hot flag at click time, since it may have changed after the grid was built;
	 * when hot, a toast replaces the system home-app settings screen.
	 */
	private void onResetHomeClick(View v)
	{
		if (!kioskEnabled)
		{
			kioskHot = false;
		}
		else
		{
			try
			{
				kioskHot = getDb().getBoolean("pna_kiosk_ishot", false);
			}
			catch (Throwable e)
			{
				Log.e(logTag, "w4s:Extra onClick reset launcher default error reading pna_kiosk_ishot from db: ", e);
			}
		}

		if (kioskHot)
		{
			Toast.makeText(getActivity(), getText(R.string.warning_device_locked), Toast.LENGTH_LONG).show();
			return;
		}

		Intent newIntent = new Intent(Settings.ACTION_HOME_SETTINGS);
		Log.d(logTag, "w4s:Extra " + "startActivity " + "android.settings.HOME_SETTINGS");
		getActivity().startActivity(newIntent);
	}

	/**
	 * Tries the package's launch intent when it carries an action. Otherwise it sends an explicit
	 * ACTION_MAIN intent to one of the package's activities, chosen by class name.
	 */
	private void startLauncher (PackageManager mPackageManager, String startingPackage, String searchCriteria, View v)
	{
		try
		{
			Intent startAppIntent = mPackageManager.getLaunchIntentForPackage(startingPackage);
			if (startAppIntent != null && startAppIntent.getAction() != null)
			{
				Log.d(logTag, "w4s:Extra starte launcher " + startingPackage);
				startActivity(startAppIntent);
			}
			else
			{
				// No usable launch intent: look for the launcher activity among the package's activities
				try
				{
					Intent launcherIntent = new Intent();
					launcherIntent.setPackage(startingPackage);
					PackageManager pm = getActivity().getPackageManager();
					// An intent with only the package set lists that package's activities; sorting
					// them by display name makes the pick among several matches repeatable.
					List<ResolveInfo> lAct = pm.queryIntentActivities(launcherIntent, 0);
					Collections.sort(lAct, new ResolveInfo.DisplayNameComparator(mPackageManager));
					if (lAct.size() > 0)
					{
						ActivityInfo activityInfo = null;
						for (int i = 0; i < lAct.size(); i++)
						{
							ActivityInfo candidate = lAct.get(i).activityInfo;
							Log.w(logTag, "w4s:Extra launcher app #" + i + ": " + candidate.name);
							// With a criterion such as "SearchLauncher" the first class name
							// ending in it wins; without one, the first name containing launcher
							// or quickstep in any case.
							if (
									(searchCriteria != null && candidate.name.endsWith(searchCriteria)) ||
									(searchCriteria == null && (candidate.name.toLowerCase().contains("launcher") || candidate.name.toLowerCase().contains("quickstep")))
							)
							{
								activityInfo = candidate;
								break;
							}
						}
						if (activityInfo != null)
						{
							ComponentName activityComponent = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
							Intent launchIntent = new Intent(Intent.ACTION_MAIN);
							launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							launchIntent.setComponent(activityComponent);
							startActivity(launchIntent);
						}
						// Returns without a toast when no activity matches, and an empty list also
						// ends the method without one.
						return;
					}
				}
				catch (Throwable t)
				{
					// This inner catch takes failures of the second launch path, so the outer
					// ActivityNotFoundException handler covers only the first startActivity.
					Log.d(logTag, "w4s:Extra kein startintent für launcher " + startingPackage + " gefunden!");
					Toast.makeText(getActivity().getBaseContext(), getText(R.string.toast_app_not_started),
							Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(getActivity().getBaseContext(), getText(R.string.toast_app_not_started),
					Toast.LENGTH_LONG).show();

			// The rebuild re-checks every entry, so a package that no longer resolves loses its
			// button or is removed from pna_allowed_csv.
			fillAllowedApps();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * The store package goes through getPackageStartIntent and so uses its launch intent; only
	 * ActivityNotFoundException leads to a toast and a rebuild, and other failures are just
	 * printed.
	 */
	private void onPlaystoreClick(String startingPackage, View v)
	{
		try
		{
			Log.d(logTag, "w4s:Extra " + "startActivity from getPackageStartIntent " + startingPackage);
			startActivity(getPackageStartIntent(startingPackage));
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(getActivity().getBaseContext(), getText(R.string.toast_app_not_started),
					Toast.LENGTH_LONG).show();

			fillAllowedApps();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Both a missing activity and a null intent end in a toast and a full rebuild of the grid.
	 */
	private void onAppClick(String startingPackage, View v)
	{
		try
		{
			Intent i = getPackageStartIntent(startingPackage);
			Log.d(logTag, "w4s:Extra " + "startActivity getPackageStartIntent " + startingPackage);
			startActivity(i);
		}
		catch (ActivityNotFoundException | NullPointerException e) // a package that is gone has no start intent
		{
			Toast.makeText(getActivity().getBaseContext(), getText(R.string.toast_app_not_started),
					Toast.LENGTH_LONG).show();

			fillAllowedApps();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();


		// Clearing the cache makes the next fill on this instance read pna_kiosk_playstore_active
		// again.
		playstoreAllowed = null;
		Log.d(logTag, "w4s:Extra" + "--- ON DESTROY ---");
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// onStop runs the same steps, so whichever of the two comes first unregisters and the
		// other finds the field null.
		if (lockUnlockReceiver != null)
		{
			try
			{
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(lockUnlockReceiver);
			}
			catch (Throwable t)
			{
				Log.e(logTag, "w4s:Extra " + "error unregisering lockunlock receiver: ", t);
			}
			finally
			{
				// Cleared even when unregistering fails, so the next onResume registers a fresh
				// receiver.
				lockUnlockReceiver = null;
			}
		}

		Log.d(logTag, "w4s:Extra" + "- ON PAUSE -");
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Without a database the grid is built later, when onDbReady runs.
		if (getDb() != null) fillAllowedApps();
		registerLockReceiver();
		Log.d(logTag, "w4s:Extra" + "+ ON RESUME +");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.d(logTag, "w4s:Extra" + "++ ON START ++");
	}

	@Override
	public void onStop()
	{
		super.onStop();


		if (lockUnlockReceiver != null)
		{
			try
			{
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(lockUnlockReceiver);
			}
			catch (Throwable t)
			{
				Log.e(logTag, "w4s:Extra error unregisering lockunlock receiver: ", t);
			}
			finally
			{
				lockUnlockReceiver = null;
			}
		}

		Log.d(logTag, "w4s:Extra" + "-- ON STOP --");
	}


	@Override
	public void onDbReady()
	{
		// Builds the grid once the database is available, covering a resume that happened before
		// it was ready.
		if (getDb() != null)
		{
			fillAllowedApps();
		}
		else
		{
			Log.e(logTag, "w4s:Extra onDbReady -> getDb() == null WOLLT IHR MICH VERARSCHEN?!");
		}
	}

	/**
	 * Decides once whether phone and contacts are forced into the grid. pna_tel_btn defaults to
	 * true, and a false value is overridden when pna_sos_tel holds anything that, trimmed, is
	 * non-empty and does not start with none; " none " trims to "none" and stays false.
	 */
	public boolean hasTelephone()
	{
		if (telephoneEnabled == null)
		{
			try
			{
				telephoneEnabled = getDb().getBoolean("pna_tel_btn", true);
				Log.d(logTag, "w4s:Extra withTelephone = pna_tel_btn = " + telephoneEnabled);
				if (!telephoneEnabled)
				{

					String sosTel = getDb().getString("pna_sos_tel", "none");
					if (sosTel != null && sosTel.trim().length() > 0 && !sosTel.trim().startsWith("none"))
					{
						telephoneEnabled = true;
						Log.d(logTag, "w4s:Extra withTelephone = true (pna_sos_tel != none)");
					}
				}
			}
			catch (Throwable e)
			{
				Log.e(logTag, "w4s:Extra error reading pna_tel_btn / pna_sos_tel: ", e);
			}

			// Still null only if the first read threw; a failure while reading pna_sos_tel keeps
			// the false already stored.
			if (telephoneEnabled == null)
			{
				Log.e(logTag, "w4s:Extra withTelephone returns null from db! Presume true and continue");
				telephoneEnabled = true;
			}
		}

		return telephoneEnabled;

	}

	public void registerLockReceiver()
	{
		if (lockUnlockReceiver != null) return;

		lockUnlockReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.d(logTag, "w4s:Extra onReceive com.dalvolio.pna.on_lock_unlock -> fillAllowedApps");
				KioskFragment.refreshAllowedApps(KioskFragment.this);
			}
		};

		// Listens on the app-local broadcast bus only; each com.dalvolio.pna.on_lock_unlock
		// broadcast triggers a full rebuild.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(lockUnlockReceiver, new IntentFilter("com.dalvolio.pna.on_lock_unlock"));

		Log.d(logTag, "w4s:Extra" + " (un)lock receiver started");

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Log.d(logTag, "w4s:Extra" + " onCreate() caled");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		int layout = R.layout.kiosk_fragment_layout;
		inflateLayout(layout, container);

		Log.d(logTag, "w4s:Extra" + " onCreateView()");
		// No buttons are built here; fillAllowedApps runs on resume or once the database is ready.
		return getRootView();
	}
}
