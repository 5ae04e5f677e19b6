/*
 * Seeds default settings through the binder once per version: it compares the stored
 * pna_settings_info_version with the given version and, only when they differ, writes each default
 * with putSettingFull and then records the new version. Stored values for these keys are
 * overwritten on every version change, and any failure is logged and reported as false.
 */
package com.dalvolio.pna.db;

import android.os.Build;
import android.util.Log;

public abstract class SettingsInfoFiller {
	/**
	 * Returns false for a null binder or any Throwable, and true both when the versions already
	 * match and when all writes succeed.
	 */
	public static boolean fillOrOverwrite(DBShare.ShareBinder db, String fleetversion) {
		if (db == null) return false;

		try {
			// With no stored version the default "1.0.1" is compared, so passing "1.0.1" as
			// fleetversion skips the fill even on a fresh database.
			String lastversion = db.getString("pna_settings_info_version","1.0.1");
			Log.d("w4s:FillSettingsInfo", "w4s:FillSettingsInfo Android Version:" + Build.VERSION.RELEASE);
			// Exact string equality: "1.0.1" and "1.0.01" count as different and trigger a full
			// refill.
			if (lastversion.equals(fleetversion)) {
				Log.d("w4s:FillSettingsInfo","w4s:FillSettingsInfo Settingsversion is current version, no need to insert values");
			} else {
				Log.d("w4s:FillSettingsInfo","w4s:FillSettingsInfo Settingsversion is " + lastversion + " way4fleet version is " + fleetversion + " filling shared_settings_info table");

				//******** SERVER SETTINGS ********
				db.putSettingFull("pna_server_url", null, 0x0801 , 1, "portal.example:30175");

				db.putSettingFull("pna_tel_btn", null, 0x0801, 1 , "1");
				db.putSettingFull("pna_start_fragment", null, 0x0801, 1 , "1");
				db.putSettingFull("pna_sos_tel", null, 0x0801, 1 , "none");
				db.putSettingFull("pna_sos_sms" , null, 0x0801, 1 , "none");
				db.putSettingFull("pna_gate_sms_tel", null, 0x0801, 1 , "+15550100000");
				db.putSettingFull("pna_sos_sms_text" , null, 0x0801, 1 , "auto");
				db.putSettingFull("pna_fullscreen", null, 0x0801, 1 , "0");
				db.putSettingFull("pna_permanent_services", null, 0x0801, 1 , "1");
				db.putSettingFull("pna_home_show", null, 0x0801, 1 , "0");
				db.putSettingFull("pna_call_retry_ms", null, 0x0801, 1, "5000");
				db.putSettingFull("pna_dl_retries", "LogURL", 0x0801, 1, "50");
				db.putSettingFull("pna_predef", null, 0x0801, 1, "auto");

				db.putSettingFull("pna_quick_answers", "MsgButtons", 0x0000 , 1, "0");

				//******** PERIODIC SETTINGS ********

				// ***** layout = 1
				db.putSettingFull("pna_ping_sec", null, 2049 , 1 , "62");
				// 2049 is the decimal form of 0x0801 used above, so these rows carry the same
				// visible value.
				db.putSettingFull("pna_pos_sec", null, 2049 , 1 , "60");
				db.putSettingFull("pna_tel_btn", "TEL", 2049 , 1 , "1");
				db.putSettingFull("pna_gps_test", "TimerGpsStart", 2049 , 1 , "1");
				db.putSettingFull("pna_prealert_sound_percent", null, 2049 , 1 , "100");


				// ***** layout = 2
				db.putSettingFull("pna_kiosk_function", null, 2049 , 2 , "0");
				// The whole comma-separated package list is stored as one string value.
				db.putSettingFull("pna_allowed_csv", null, 2049 , 2 , "com.android.packageinstaller,com.android.systemui,com.teamviewer.quicksupport.market");


				// ******** Write Settings Info Version ********
				db.putSetting("pna_settings_info_version",fleetversion);
				Log.d("w4s:FillSettingsInfo","w4s:FillSettingsInfo shared_settings_info written. Setting w4n_settings_info_version to " + fleetversion + " OK.");
			}
		}
		catch (Throwable t) {
			Log.e("w4s:FillSettingsInfo","w4s:FillSettingsInfo error on SettingsInfo.fillOrOverwrite: " + t.getMessage());
			t.printStackTrace();
			return false;
		}
		return true;
	}


}
