package app.emergency;

import android.content.pm.PackageManager;
import android.util.Log;

import com.dalvolio.pna.db.DBShare;

import java.util.ArrayList;

public abstract class AllowedSettingsChecker {

    public static String TAG = "w4s:AllowedSettings";

    /**
     * checks the protection settings for certified work and returns the keys of invalid settings
     * ("no_auto_alert" if no automatic alert is active)
     */
    public static ArrayList checkCertifiedSettings(DBShare.ShareBinder db) {
        ArrayList errorParams = new ArrayList();

        int cntAlert = 0;

        try {
            //load latest value from db
            if (! db.getBoolean("pna_certified", true)) {
                Log.d(TAG, TAG + " pna_certified is false, all setting values are allowed");
                return errorParams;
            }

            // A default of -1 marks a setting that was never initialised. A value of 0 switches
            // the timed, bearing and still alerts off.
            int emg_timed_alert = db.getInt("pna_timed_alert_sec", -1);
            int emg_timed_alert_hold = db.getInt("pna_prealert_timed_sec", -1);
            int emg_bearing_sec = db.getInt("pna_bearing_sec", -1);
            int emg_bearing_alert_hold = db.getInt("pna_prealert_bearing_sec", -1);
            int emg_bearing_threshold   = db.getInt("pna_bearing_threshold", -1);

            int emg_still_alert_sec = db.getInt("pna_still_alert_sec", -1);
            int emg_still_alert_hold = db.getInt("pna_prealert_still_sec", -1);
            boolean emg_loss_alert_watchdog = db.getBoolean("pna_bat_diconnect_alert", true);
            int emg_loss_alert_watchdog_hold = db.getInt("pna_prealert_loss_sec", -1);
            int emg_btn_time_ms = db.getInt("pna_hw_btn_time_ms", -1);
            int emg_btn_presses       = db.getInt("pna_hw_btn_presses", -1);


            int emg_btn_prealert_hold = db.getInt("pna_prealert_btn_sec", -1);
            //escape values are read but not checked
            int emg_ecape_prealert_hold = db.getInt("pna_prealert_escape_sec", -1);
            db.getInt("pna_accel", -1);
            db.getInt("pna_ecape_spike_count", -1);

            /**
             * ====== PRIMARY SOS NUMBER ==========
             */
            String emg_pna_sos_tel   = db.getString("pna_sos_tel", null);
            if (emg_pna_sos_tel == null  || emg_pna_sos_tel.trim().length()==0 || emg_pna_sos_tel.trim().equalsIgnoreCase("none")) {
                errorParams.add("pna_sos_tel");
            }

            /**
             * ====== TIMED ALERT ==========
             * if the timed alert is disabled the hold is ignored!
             */
            if (emg_timed_alert != 0) {
                //alert is enabled, check hold
                if (emg_timed_alert < 0) {//setting has never been initialised
                    errorParams.add("pna_timed_alert_sec");

                    if (emg_timed_alert_hold < 5 ) {
                        errorParams.add("pna_prealert_timed_sec");
                    }
                } else if (emg_timed_alert_hold < 5 || emg_timed_alert_hold > 45) {
                    errorParams.add("pna_timed_alert_sec");
                }else{
                    // The interval must be at least 60 s, and interval plus hold at most 1800 s.
                    // For example, 1780 + 30 = 1810 is rejected.
                    if (emg_timed_alert + emg_timed_alert_hold  > 30*60) {
                        errorParams.add("pna_timed_alert_sec");
                    } else if (emg_timed_alert < 60) {
                        errorParams.add("pna_timed_alert_sec");
                    } else {
                        //active! counted
                        cntAlert++;
                    }
                }
            }

            /**
             * ====== BEARING ==========
             */
            if (emg_bearing_sec != 0) {
                //alert is enabled, check hold
                if (emg_bearing_sec < 0) {//setting has never been initialised
                    errorParams.add("pna_bearing_sec");

                    //check the prealert too!
                    if (emg_bearing_alert_hold < 0
                        || emg_bearing_alert_hold > 45 ) {
                        errorParams.add("pna_bearing_sec");
                    }
                } else {//check if prealert is valid
                    if (emg_bearing_alert_hold < 0 || emg_bearing_alert_hold > 45) {
                        errorParams.add("pna_bearing_sec");
                    }else {
                        //alert and hold together must not exceed 90 sec
                        if ((emg_bearing_sec + emg_bearing_alert_hold) > 90) {
                            errorParams.add("pna_bearing_sec");
                        } else {
                            //active! counted
                            cntAlert++;
                        }
                    }
                }
                // The threshold is checked whenever bearing is not 0, including the uninitialised
                // case. The same key can be added more than once, as with pna_bearing_sec.
                if (emg_bearing_threshold < 10 || emg_bearing_threshold > 80) {
                    errorParams.add("pna_bearing_threshold");
                }
            }

            /**
             * ====== STILL ==========
             */
            if (emg_still_alert_sec != 0) {
                //alert is enabled, check hold
                if (emg_still_alert_sec < 0) {//setting has never been initialised
                    errorParams.add("pna_still_alert_sec");

                    if (emg_still_alert_hold < 0 ||
                                    emg_still_alert_hold > 45) {
                        errorParams.add("pna_prealert_still_sec");
                    }
                } else  {
                    if ( emg_still_alert_hold < 0 || emg_still_alert_hold > 45) {//settings has never been initialised or is out of range
                        errorParams.add("pna_prealert_still_sec");
                    }else{
                        //alert and hold together must not exceed 90 sec
                        if (emg_still_alert_sec + emg_still_alert_hold > 90) {
                            errorParams.add("pna_still_alert_sec");
                        } else {
                            //active! counted
                            cntAlert++;
                        }
                    }

                }
            }

            /**
             * ====== LOSS ==========
             */
            if (emg_loss_alert_watchdog) {
                // The loss alert counts as active only with a hold of 0..45 s.
                if (emg_loss_alert_watchdog_hold >= 0 && emg_loss_alert_watchdog_hold <= 45) {
                    //active! counted
                    cntAlert++;
                } else {
                    errorParams.add("pna_prealert_loss_sec");
                }
            }

            /**
             * ====== BUTTON ==========
             */
            if( emg_btn_prealert_hold < 0 ||
                    emg_btn_prealert_hold > 45) {
                errorParams.add("pna_prealert_btn_sec");
            }

            if (emg_btn_presses <= 0) {
                errorParams.add("pna_hw_btn_presses");
            } else if (emg_btn_time_ms >= 0 && (emg_btn_time_ms > 500 || emg_btn_presses <= 1)) {
                // Gives the average gap between presses: 3 presses in 700 ms gives 700/2 = 350 ms,
                // which is rejected; 3 presses in 1000 ms gives 500 ms, which passes. With one
                // press the divisor is 0, so the result is Infinity (NaN for 0 ms) and the check
                // below never adds keys.
                double btnTime = (double)emg_btn_time_ms / (double)(emg_btn_presses-1);
                if (btnTime < 400) {//hw button can never reach that speed
                    errorParams.add("pna_hw_btn_presses");
                    errorParams.add("pna_prealert_btn_sec");

                }
            } else {
                errorParams.add("pna_hw_btn_time_ms");
            }

            // check the count of active alerts
            if (cntAlert==0 && errorParams.isEmpty()) {
                errorParams.add("no_auto_alert");
            }

        }catch(Throwable tt) {
            Log.e(TAG,TAG+" error in testAllSettingsForCertifiedWork: "+
                    tt.getClass().getSimpleName()+":"+tt.getMessage());
            tt.printStackTrace();
            // Keys collected before the exception stay in the list.
            errorParams.add("settings_read_error"); //settings that could not be read are not valid
        }

        return errorParams;
    }

    /**
     * checks if the device supports the configured inhouse positioning
     */
    public static ArrayList checkDeviceSupport(DBShare.ShareBinder db,PackageManager pm) {
        ArrayList errorParams = new ArrayList();
        // Returns an empty list, meaning no error, when db or pm is null.
        if (db!=null && pm!=null) {
            try {
                String emg_inhouse_position = db.getString("pna_inhouse_position", "none");
                // Matches "mixed", "both" or any value containing "ble", ignoring case.
                if (emg_inhouse_position.toLowerCase().equals("mixed") ||
                        emg_inhouse_position.toLowerCase().equals("both") ||
                        emg_inhouse_position.toLowerCase().contains("ble")) {
                    //ble inhouse positioning is set, it needs to be supported by the current device!
                    if(! pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
                        Log.e(TAG,TAG+" testSettingsDevicePossible: ble inhouse setting is active but device does not support ble!");
                        errorParams.add("ble not supported");
                    }
                }
            }catch(Throwable t){
                Log.e(TAG,TAG+" testSettingsDevicePossible db error. Cannot check if ble inhouse setting is active and supported..");
                errorParams.add("settings_read_error");
            }
        }
        return errorParams;
    }
}
