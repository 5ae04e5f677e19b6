/*
 * Picks the next protection state from the stored pna_status and the stored alert settings. A
 * state that is sending, testing or in SOS is returned unchanged. Otherwise the switch falls
 * through a chain of self-test stages in a fixed order: hardware button, bearing/still, prealert,
 * loss and GPS. Each stage returns its running state if its setting is active and otherwise drops
 * into the next case. A status that matches a later case label joins the chain at that stage, and
 * the chain ends in PNA_SCHARF.
 */
package app.emergency;

import android.util.Log;

import com.dalvolio.pna.db.DBShare;

public abstract class PnaStatusHelper {

    /**
     * A null db throws IllegalArgumentException. Every required read that fails is rethrown as a
     * RuntimeException, so a caller gets either a state or an exception.
     */
    public static PnaStatus getCurrentStatus(DBShare.ShareBinder db) {
        if (db == null)
            throw new IllegalArgumentException("DB must be provided to read current state and settings");

        //load latest value from db
        PnaStatus status;
        try {
            // A missing key counts as PNA_UNSCHARF_USER, which enters the chain at its first
            // stage.
            status = PnaStatus.fromCode(db.getInt("pna_status",
                    PnaStatus.PNA_UNSCHARF_USER.getCode()));
        }catch (Throwable tt){
            throw new RuntimeException("DB error readiong pna_status: "+tt.getMessage());
        }

        //NOT sending
        //NOT test
        //NOT sos active
        if (!status.isSending() && !status.isTestRunning() && !status.isSosActive()) {
            // The case blocks have no break on purpose. A stage whose test is off falls through
            // into the next stage.
            switch (status) {
                //PNA scharf
                case PNA_SCHARF: {
                    return PnaStatus.PNA_SCHARF;
                }
                case PNA_UNSCHARF_USER:
                case PNA_UNSCHARF_AUTO_24h:
                case PNA_UNSCHARF_DEVICE_OFF:
                case PNA_UNSCHARF_SOS_DISARM:
                case PNA_UNSCHARF_GPS_FAIL:
                case PNA_UNSCHARF_SENSOR_MALFUNCTION: {
                    //go to test hardwarebutton test case
                    int btnCounts;
                    try {
                        btnCounts = db.getInt("pna_hw_btn_presses", 0);
                    }catch (Throwable tt){
                        throw new RuntimeException("DB error readiong pna_status: "+tt.getMessage());
                    }
                    // Zero or fewer presses configured means there is no button test, so control
                    // drops into the bearing stage.
                    if (btnCounts > 0) {
                        return PnaStatus.TEST_HW_BTN_RUNNING;
                    }
                }
                //-------------------------TEST_BEARING_RUNNING----------
                case TEST_HW_BTN_SENDING:
                case UNUSED_TEST_HIGH_ACC_SENDING: {
                    //escape values are read but not evaluated
                    int escapeMs, spikes, maxAcc;
                    try {
                        escapeMs = db.getInt("pna_escape_ms", 0);
                        spikes = 0;
                        if (escapeMs > 0) {
                            spikes = db.getInt("pna_ecape_spike_count", 0);
                        }

                        maxAcc = 0;
                        if (spikes > 0) {
                            maxAcc = db.getInt("pna_accel", 0);
                        }
                    }catch (Throwable tt){
                        throw new RuntimeException("DB error readiong pna_status: "+tt.getMessage());
                    }


                    //go to bearing test case
                    int bearingSec, stillSec;
                    try {
                        bearingSec = db.getInt("pna_bearing_sec", 0);
                        stillSec = db.getInt("pna_still_alert_sec", 0);
                    }catch (Throwable tt){
                        throw new RuntimeException("DB error readiong pna_status: "+tt.getMessage());
                    }
                    // For example, bearing 0 and still 30 returns TEST_BEARING; both at 0 falls
                    // through to the prealert stage.
                    if (stillSec > 0 || bearingSec > 0) {
                        return PnaStatus.TEST_BEARING;
                    }
                }
                //-------------------------TEST_BEARING_SENDING----------
                case TEST_BEARING_SENDING: {
                    //go to prealert test case
                    int prealertSum, prealertTech;
                    try {
                        // Math.max turns unset values such as -1 into 0. For example, still -1 and
                        // timed 10 give a sum of 10, which starts the prealert test.
                        prealertSum = Math.max(0, db.getInt("pna_prealert_still_sec", 0)) +
                                Math.max(0, db.getInt("pna_prealert_timed_sec", 0)) +
                                Math.max(0, db.getInt("pna_prealert_bearing_sec", 0)) +
                                Math.max(0, db.getInt("pna_prealert_loss_sec", 0)) +
                                Math.max(0, db.getInt("pna_prealert_btn_sec", 0));
                        prealertTech = Math.max(0, db.getInt("pna_prealert_technical", 0));

                    }catch (Throwable tt){
                        throw new RuntimeException("DB error readiong pna_status: "+tt.getMessage());
                    }
                    if (prealertTech + prealertSum > 0) {
                        return PnaStatus.TEST_PREALERT_RUNNING;
                    }
                }
                //---------------------------TEST_PREALERT_SENDING----------
                case TEST_PREALERT_SENDING: {
                    boolean useAlertWatchdog;
                    try {
                        // The default is true, so a missing key runs the loss test.
                        useAlertWatchdog = db.getBoolean("pna_bat_diconnect_alert", true);
                    }catch (Throwable tt){
                        throw new RuntimeException("DB error readiong pna_status: "+tt.getMessage());
                    }
                    if (useAlertWatchdog) {
                        return PnaStatus.TEST_LOSS_RUNNING;
                    }
                }
                //---------------------------TEST_LOSS_SENDING----------
                case TEST_LOSS_SENDING: {
                    //check if last test_gps was 5 minutes ago outdated

                    //go to test gps test case
                    boolean gpsTestEnabled;
                    try {
                        gpsTestEnabled = db.getBoolean("pna_gps_test", true);
                    }catch (Throwable tt){
                        throw new RuntimeException("DB error readiong pna_gps_test: "+tt.getMessage());
                    }

                    if (gpsTestEnabled) {
                        long lastGpsPosTime = 0;
                        try {

                            // If this read fails, lastGpsPosTime stays 0, so the age check below
                            // forces a GPS test.
                            lastGpsPosTime = db.getLong("pna_good_pos_time", 0);
                        } catch (Throwable tt) {
                            tt.printStackTrace();
                        }


                        // The limit is 5 * 60000 = 300000 ms. A good fix 200 s old gives 200000
                        // and skips straight to PNA_SCHARF. Math.abs also treats a timestamp more
                        // than 5 minutes in the future as stale.
                        if (Math.abs(System.currentTimeMillis() - lastGpsPosTime) > 5 * 60000) {
                            return PnaStatus.TEST_GPS_RUNNING;
                        } else {
                            Log.w("w4s:GpsTest",
                                    "w4s:GpsTest (SelfTestHelper) GpsTest has been done successfully less than 5min ago. Skip and activate protection.");
                            return PnaStatus.PNA_SCHARF;
                        }
                    } else {
                        return PnaStatus.PNA_SCHARF;
                    }
                }
                case TEST_GPS_RUNNING: {
                    return PnaStatus.TEST_GPS_RUNNING;
                }

                // Any status not listed in the cases resets to PNA_UNSCHARF_USER.
                default: {
                    return PnaStatus.PNA_UNSCHARF_USER;
                }
            }

        } else {
            return status;
        }
    }
}
