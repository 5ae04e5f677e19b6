/*
 * Turns the stored emergency-alert settings into list-view rows, each with one label, one detail
 * text and one ok flag. loadItems reads every setting through the AppHost database. In certified
 * mode it also asks AllowedSettingsChecker for the keys that break the rules. Each row goes into
 * three parallel lists that must stay the same length. getCount and getItem read the label list,
 * and getView uses the same position to pick the detail and flag, drawing null labels as
 * separators, a "!" detail as a bare status line and a false flag in orange.
 */
package app.adapters;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import com.dalvolio.pna.R;
import host.AppHost;
import app.alert.SonimHelper;
import app.emergency.AllowedSettingsChecker;

/**
 * standard Adapter to show emergency status
 */
public class EmergencyAdapter extends BaseAdapter {

    /**
     * Detail text per row, parallel to labels and enabled; null for separators, and "!" for status
     * rows whose value text getView hides.
     */
    private ArrayList details = new ArrayList<>();
    /**
     * Row titles; its size is the row count that getCount reports, and a null entry marks a
     * separator row.
     */
    private ArrayList labels = new ArrayList<>();
    /**
     * One Boolean per row; false makes getView paint title and value orange. Every row must add
     * exactly one entry here, or the positions in getView fall out of step with labels.
     */
    private ArrayList enabled = new ArrayList<>();
    /**
     * Set at the start of each load; when true, hold times shown for the hardware button get 3000
     * ms added and the multi-press row is always flagged.
     */
    private boolean xp8800 = false;
    /**
     * Setting keys reported as invalid for certified work; it stays empty outside certified mode,
     * so every contains check on it is then false and leaves rows enabled.
     */
    private ArrayList invalidValues = new ArrayList<>();
    /**
     * Source of both the database and the Context; getView also needs it for inflating, so it must
     * be non-null while the list is shown.
     */
    AppHost callback = null;


    /**
     * @param c MUST have DB access
     */
    public EmergencyAdapter(AppHost c)
    {
        // Fail early, because loadItems below dereferences the host straight away.
        if (null==c)
            throw new IllegalArgumentException("ServiceCallback needs to be provided implementing DB and Context callbacks");
        callback = c;
        // Rows are built eagerly, so the adapter already has content when it is attached to a
        // list.
        loadItems();
    }


    /**
     * Returns the row's label, which is null for separator rows; getView relies on that to detect
     * separators and to choose the background.
     */
    @Override
    public String getItem(int position) {
        return (String) labels.get(position);
    }


    /**
     * loads the alert settings from the DB in callback into the list rows.
     */
    public void loadItems() {

        xp8800 = SonimHelper.isXp8800();

        Log.w("w4s:EmgAdapter", "w4s:EmgAdapter initDataSelf: DB ready start getting settings..");

        // The lists are cleared first so a repeated call replaces the rows instead of appending a
        // second copy; invalidValues is reset too so keys from an earlier certified load don't
        // disable rows now.
        labels.clear();
        enabled.clear();
        details.clear();

        invalidValues.clear();

        // Boxed so a failed read leaves null, which is turned into false below; a missing key
        // reads as true because of the default passed here.
        Boolean certified = null;
        try {
            certified = callback.getDatabase().getBoolean("pna_certified", true);
        } catch (Throwable t) {
            Log.e("w4s:EmgAdapter", "w4s:EmgAdapter error reading pna_certified: " + t.getMessage());
            t.printStackTrace();
        }

        // Unit text appended directly to the second counts below, e.g. 30 followed by this string.
        final String sUnitsSec = callback.getContext().getString(R.string.screen_main_units_sec);
        if (null==certified) certified = false;

        // Certified mode puts a compliance block at the top. It holds one orange privacy row, plus
        // an orange auto-alert row if "no_auto_alert" is among the rejected keys, or else one
        // green compliant row.
        if (certified) {
            // run through list of obvious mismatching settings
            try {
                // If the checker throws, invalidValues keeps the empty list from the clear above,
                // and the compliant row is shown.
                invalidValues = AllowedSettingsChecker.checkCertifiedSettings(callback.getDatabase());
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (!invalidValues.isEmpty()) {
                Log.w("w4s:EmgAdapter", "w4s:EmgAdapter wrong values: " + invalidValues.size());
                for (Object v : invalidValues)
                    Log.e("w4s:EmgAdapter", "w4s:EmgAdapter value " + v + " is illegal in certified work");

                labels.add(callback.getContext().getString(R.string.screen_main_certified_privacy_noncompliance));
                // "!" hides the value column in getView, so the row shows only its title, orange
                // here since the flag is false.
                details.add("!");
                enabled.add(false);
                if (invalidValues.contains("no_auto_alert")) {
                    labels.add(callback.getContext().getString(R.string.screen_main_certified_alertatstart_noncompliance));
                    details.add("!");
                    enabled.add(false);
                }
            } else {
                labels.add(callback.getContext().getString(R.string.screen_main_certified_privacy_compliant));
                details.add("!");
                enabled.add(true);
            }
        }

        // methods to see where alerts can be triggered
        String inhousePNA = null;
        try {
            inhousePNA = callback.getDatabase().getString("pna_inhouse_position", "none");
        } catch (Throwable t) {
            Log.e("w4s:EmgAdapter", "w4s:EmgAdapter error reading pna_inhouse_position : " + t.getMessage());
            t.printStackTrace();
        }

        // A null result or a failed read counts as "none", so neither the BLE nor the NFC block is
        // added.
        if (null==inhousePNA) inhousePNA = "none";
        // Matching is case-insensitive. A value containing "ble" or equal to "both" or "mixed"
        // opens this section, and a value containing both "ble" and "nfc" opens the NFC section as
        // well.
        if (inhousePNA.toLowerCase().contains("ble") || inhousePNA.toLowerCase().equals("both") || inhousePNA.toLowerCase().equals("mixed")) {
            addSeparator();

            // Each of the two failure branches here adds exactly one row to every list, keeping
            // them aligned.
            if (!callback.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                labels.add(callback.getContext().getString(R.string.screen_main_bt_not_supported));
                enabled.add(false);
                details.add("!");
            } else {
                // Runtime Bluetooth connect and scan permissions exist only from Android 12 (API
                // S); on older releases the check is skipped and the enabled branch is taken.
                if ((Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) && (
                        (ContextCompat.checkSelfPermission(callback.getContext(), Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED)
                                ||(ContextCompat.checkSelfPermission(callback.getContext(),Manifest.permission.BLUETOOTH_SCAN)!= PackageManager.PERMISSION_GRANTED))) {
                    labels.add(callback.getContext().getString(R.string.screen_main_bt_permissions_required));
                    enabled.add(false);
                    details.add("!");
                } else {
                    enabled.add(true);
                    labels.add(callback.getContext().getString(R.string.screen_main_bt_enabled));
                    details.add(callback.getContext().getString(R.string.screen_main_alert_state_yes));

                    // loading filters
                    String eddyNS = "";
                    String iBeacon = "";
                    // Unlike the other reads, a failure here is rethrown unchecked, so it leaves
                    // loadItems, and the constructor, with the lists only partly filled.
                    try {
                        eddyNS = callback.getDatabase().getString("pna_eddy_namespace_filter", "");
                        iBeacon = callback.getDatabase().getString("pna_ibeacon_uuid_filter", "");
                    } catch (Throwable e) {
                        throw new RuntimeException(e);
                    }
                    // A null filter is treated like "none", meaning inactive.
                    if (null==eddyNS) eddyNS = "none";
                    if (null==iBeacon) iBeacon = "none";

                    // A filter counts as active unless it is empty, "none" or "off", ignoring
                    // case.
                    boolean eddy = !(eddyNS.length() == 0 ||
                            eddyNS.equalsIgnoreCase("none") ||
                            eddyNS.equalsIgnoreCase("off"));
                    boolean beacon = !(iBeacon.length() == 0 ||
                            iBeacon.equalsIgnoreCase("none") ||
                            iBeacon.equalsIgnoreCase("off"));
                    // The filters are listed only when both are active, and an all-f value is
                    // shown as "Blocked". If either one is inactive, a single orange status row
                    // replaces both.
                    if ( eddy && beacon ) {
                        enabled.add(true);
                        labels.add("Eddystone Namespace Filter");
                        if (eddyNS.equalsIgnoreCase("ffffffffffffffffffff"))
                            details.add("Blocked");
                        else
                            details.add(eddyNS);
                        enabled.add(true);
                        labels.add("Ibeacon Namespace Filter");
                        if (iBeacon.equalsIgnoreCase("ffffffffffffffffffffffffffffffff"))
                            details.add("Blocked");
                        else
                            details.add(iBeacon);
                    } else {
                        labels.add(callback.getContext().getString(R.string.screen_main_label_pna_filters_active));
                        enabled.add(false);
                        details.add("!");
                    }

                    // show distance cutoff in m; 99 and above is normalized to 1000 (no cutoff)
                    double fDist = 1000.0;
                    // Clamping traced: 0.05 becomes 1000, 3.0 becomes 5.0 and shows "< 5.0 m", 50
                    // shows "< 50.0 m", and 99 or more becomes 1000. If the read throws, fDist
                    // keeps its 1000.
                    try {
                        fDist = callback.getDatabase().getFloat("pna_inhouse_dist_cutoff", 99.0f);
                        if (fDist<=0.10) fDist = 1000.0;
                        if (fDist<5.0) fDist = 5.0;
                        if (fDist>=99.0) fDist = 1000.0;
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    // A value of 1000 means no cutoff, so no row is added.
                    if (fDist<99.0) {
                        enabled.add(true);
                        labels.add(callback.getContext().getString(R.string.screen_main_label_inhouse_dist_cutoff));
                        details.add(String.format("< %.1f m", fDist));
                    }
                }
            }
        }

        // Same pattern as the BLE block, keyed on "nfc"; here only the NFC permission is checked,
        // with no version test.
        if (inhousePNA.toLowerCase().contains("nfc") || inhousePNA.toLowerCase().equals("both") || inhousePNA.toLowerCase().equals("mixed")) {
            addSeparator();
            if (!callback.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                labels.add(callback.getContext().getString(R.string.screen_main_nfc_not_supported));
                enabled.add(false);
                details.add("!");
            } else {
                if (ContextCompat.checkSelfPermission(callback.getContext(), Manifest.permission.NFC)!= PackageManager.PERMISSION_GRANTED) {
                    labels.add(callback.getContext().getString(R.string.screen_main_nfc_permissions_required));
                    enabled.add(false);
                    details.add("!");
                } else {
                    enabled.add(true);
                    labels.add(callback.getContext().getString(R.string.screen_main_nfc_enabled));
                    details.add(callback.getContext().getString(R.string.screen_main_alert_state_yes));

                }
            }
        }


        // Each alert trigger below is preceded by a separator, so its first row gets the
        // highlighted background in getView.
        addSeparator();

        String emgPhone = null;
        try {
            // The null default sends a missing key into the "missing" branch.
            emgPhone = callback.getDatabase().getString("pna_sos_tel", null);
            // Blank text or "none", in any case, counts as no number and yields an orange row
            // showing "---".
            if ((null==emgPhone)||(0==emgPhone.trim().length())||(emgPhone.trim().equalsIgnoreCase("none"))) {
                labels.add(callback.getContext().getString(R.string.screen_main_label_btn_sos_missing));
                details.add("---");
                enabled.add(false);
            } else {
                labels.add(callback.getContext().getString(R.string.screen_main_label_sos_tel));
                details.add(emgPhone);
                // The number row turns orange only when the certified check listed "pna_sos_tel".
                enabled.add(! invalidValues.contains("pna_sos_tel"));
            }
        } catch (Throwable t) {
            // If the read throws, this section adds no row, so the separator above is followed
            // directly by the next separator.
            Log.e("w4s:EmgAdapter", "w4s:EmgAdapter error loading button alert settings" , t);
        }


        addSeparator();

        // -1 is what remains when the reads throw, and the check below treats it as a disabled
        // button.
        int btnPresses = -1;
        int btnTime = -1;
        int preAlertBtn = -1;
        try {
            btnPresses = callback.getDatabase().getInt("pna_hw_btn_presses", -1);
            btnTime = callback.getDatabase().getInt("pna_hw_btn_time_ms", -1);
            preAlertBtn = callback.getDatabase().getInt("pna_prealert_btn_sec", -1);
        } catch (Throwable t) {
            Log.e("w4s:EmgAdapter", "w4s:EmgAdapter error loading button alert settings" , t);
        }


        // The header's detail and flag are added in the branches below, so each path must add
        // exactly one of each.
        labels.add(callback.getContext().getString(R.string.screen_main_label_btn_sos));
        // One or more presses enables the button; exactly one means a hold, and more means a press
        // sequence.
        if (btnPresses>=1) {
            details.add(callback.getContext().getString(R.string.screen_main_alert_state_yes));
            // In certified mode the header turns orange when either the press count or the press
            // time was rejected; otherwise it is always ok.
            if (certified)
                enabled.add (! (invalidValues.contains("pna_hw_btn_presses") ||
                                invalidValues.contains("pna_hw_btn_time_ms") ));
            else enabled.add(true);

            if (btnPresses==1) {
                labels.add(callback.getContext().getString(R.string.screen_main_sos_label_hold));
                // Trace: a btnTime of 2000 shows as "5000ms" when xp8800 is set, and as "2000ms"
                // otherwise.
                if (xp8800)
                    details.add("" + (btnTime + 3000) + "ms");
                else
                    details.add("" + btnTime + "ms");
                enabled.add(true);
            } else {
                // With xp8800 the press-count row is orange whatever its value, and the
                // between-press time gets the same 3000 ms added.
                if (xp8800) {
                    labels.add(callback.getContext().getString(R.string.screen_main_xp_btn_presses));
                    details.add("" + btnPresses);
                    enabled.add(false);
                    labels.add(callback.getContext().getString(R.string.screen_main_sos_label_hold_between));
                    details.add("" + (btnTime + 3000) + "ms");
                    enabled.add(! invalidValues.contains("pna_hw_btn_time_ms"));
                } else {
                    labels.add(callback.getContext().getString(R.string.screen_main_sos_btn_presses));
                    details.add("" + btnPresses);
                    enabled.add(! invalidValues.contains("pna_hw_btn_presses"));
                    labels.add(callback.getContext().getString(R.string.screen_main_sos_label_hold_between));
                    details.add("" + btnTime + "ms");
                    enabled.add(! invalidValues.contains("pna_hw_btn_time_ms"));
                }
            }

            // 0 shows "no"; any other value, including the -1 left by a failed read, is shown as a
            // number of seconds.
            if (preAlertBtn==0) {
                labels.add(callback.getContext().getString(R.string.screen_main_preload_label_btn));
                details.add(callback.getContext().getString(R.string.screen_main_alert_state_no));
                enabled.add(true);
            } else {
                labels.add(callback.getContext().getString(R.string.screen_main_preload_label_btn));
                details.add(preAlertBtn+sUnitsSec);
                enabled.add(! invalidValues.contains("pna_prealert_btn_sec"));
            }

        } else {
            // A disabled button adds only the header with "no"; that header is orange in certified
            // mode and normal otherwise.
            Log.w("w4s:EmgAdapter", "w4s:EmgAdapter hardware sos btn disabled (button presses ="+btnPresses);
            details.add(callback.getContext().getString(R.string.screen_main_alert_state_no));
            // disabled is fine unless working certified
            enabled.add(! certified);
        }


        addSeparator();
        // Only an exact 0 in bearingSec counts as off below; any other value, -1 included, takes
        // the enabled branch.
        int preBearing = -1;
        int bearingSec = -1;
        int iTolerance = -1;
        try {
            preBearing = callback.getDatabase().getInt("pna_prealert_bearing_sec", -1);
            bearingSec = callback.getDatabase().getInt("pna_bearing_sec", -1);
            iTolerance = callback.getDatabase().getInt("pna_bearing_threshold", -1);
        } catch (Throwable t) {
            Log.e("w4s:EmgAdapter", "w4s:EmgAdapter error loading button alert settings" , t);
        }

        labels.add(callback.getContext().getString(R.string.screen_main_label_btn_bearing));
        // When on, the header is followed by time, pre-alert and tolerance rows, each orange if
        // its own key was rejected. When off, only the header with "no" is added.
        if (bearingSec!=0) {
            details.add(callback.getContext().getString(R.string.screen_main_alert_state_yes));

            if (certified)
                enabled.add (! (invalidValues.contains("pna_prealert_bearing_sec")||
                                invalidValues.contains("pna_bearing_sec") ));
            else
                enabled.add (true);

            labels.add(callback.getContext().getString(R.string.screen_main_preload_label_time));
            details.add(bearingSec + sUnitsSec);
            enabled.add(! invalidValues.contains("pna_bearing_sec"));
            labels.add(callback.getContext().getString(R.string.screen_main_preload_label_bearing));
            // A pre-alert of 0 or less is shown as "no" rather than as seconds.
            if (preBearing>0)
                details.add(preBearing+sUnitsSec);
            else
                details.add(callback.getContext().getString(R.string.screen_main_alert_state_no));
            enabled.add(! invalidValues.contains("pna_prealert_bearing_sec"));
            labels.add(callback.getContext().getString(R.string.screen_main_label_bearing_tolerance));
            // The tolerance is shown as a bare number with no unit.
            details.add(iTolerance + "");
            enabled.add(! invalidValues.contains("pna_bearing_threshold"));
        } else {
            details.add(callback.getContext().getString(R.string.screen_main_alert_state_no));
            enabled.add(true);

        }

        addSeparator();
        int preMove = -1;
        int noMove = -1;

        try {
            noMove = callback.getDatabase().getInt("pna_still_alert_sec", -1);
            preMove = callback.getDatabase().getInt("pna_prealert_still_sec", -1);
        } catch (Throwable t) {
            Log.e("w4s:EmgAdapter", "w4s:EmgAdapter error loading button alert settings" , t);
        }

        labels.add(callback.getContext().getString(R.string.screen_main_label_nomove));
        // Same layout as the bearing block without a tolerance row; only an exact 0 switches it
        // off.
        if (noMove!=0) {
            details.add(callback.getContext().getString(R.string.screen_main_alert_state_yes));
            if (certified)
                enabled.add (!(invalidValues.contains("pna_still_alert_sec") ||
                                invalidValues.contains("pna_prealert_still_sec") ));
            else
                enabled.add (true);

            labels.add(callback.getContext().getString(R.string.screen_main_preload_label_time));
            details.add(noMove+sUnitsSec);
            enabled.add(! invalidValues.contains("pna_still_alert_sec"));
            labels.add(callback.getContext().getString(R.string.screen_main_preload_label_nomove));
            if (preMove>0)
                details.add(preMove+sUnitsSec);
            else
                details.add(callback.getContext().getString(R.string.screen_main_alert_state_no));
            enabled.add(! invalidValues.contains("pna_prealert_still_sec"));
        } else {
            details.add(callback.getContext().getString(R.string.screen_main_alert_state_no));
            enabled.add(true);
        }

        addSeparator();

        int preTimer = -1;
        int tAlert = -1;

        try {
            tAlert = callback.getDatabase().getInt("pna_timed_alert_sec", -1);
            preTimer = callback.getDatabase().getInt("pna_prealert_timed_sec", -1);
        } catch (Throwable t) {
            Log.e("w4s:EmgAdapter", "w4s:EmgAdapter error loading button alert settings" , t);
        }

        labels.add(callback.getContext().getString(R.string.screen_main_label_timer));
        // Unlike the bearing and no-move blocks, the timer's pre-alert is always shown as a number
        // of seconds, even when it is 0 or negative.
        if (tAlert!=0) {
            details.add(callback.getContext().getString(R.string.screen_main_alert_state_yes));

            if (certified)
                enabled.add (! ((invalidValues.contains("pna_timed_alert_sec") )
                                || (invalidValues.contains("pna_prealert_timed_sec") )
                        ));
            else
                enabled.add (true);

            labels.add(callback.getContext().getString(R.string.screen_main_preload_label_time));
            details.add(tAlert+sUnitsSec);
            enabled.add(! invalidValues.contains("pna_timed_alert_sec"));
            labels.add(callback.getContext().getString(R.string.screen_main_preload_label_timer));
            details.add(preTimer+sUnitsSec);
            enabled.add(! invalidValues.contains("pna_prealert_timed_sec"));
        } else {
            details.add(callback.getContext().getString(R.string.screen_main_alert_state_no));
            enabled.add(true);
        }

        addSeparator();

        // Defaults to true both when the key is missing and when the read throws, so the section
        // is then shown as on.
        boolean lossAlert = true;
        int lossPrealertSec = -1;
        try {
            lossAlert = callback.getDatabase().getBoolean("pna_bat_diconnect_alert", true);
            lossPrealertSec = callback.getDatabase().getInt("pna_prealert_loss_sec", -1);
        } catch (Throwable t) {
            Log.e("w4s:EmgAdapter", "w4s:EmgAdapter error loading button alert settings" , t);
        }

        labels.add(callback.getContext().getString(R.string.screen_main_bt_disconnect));
        if (lossAlert) {
            details.add(callback.getContext().getString(R.string.screen_main_alert_state_yes));
            // In certified mode this header reflects only the pre-alert key.
            if (certified)
                enabled.add (!invalidValues.contains("pna_prealert_loss_sec") );
            else
                enabled.add (true);
            labels.add(callback.getContext().getString(R.string.screen_main_preload_bt_disconnect));
            details.add(lossPrealertSec+sUnitsSec);
            enabled.add(! invalidValues.contains("pna_prealert_loss_sec"));
        } else {
            details.add(callback.getContext().getString(R.string.screen_main_alert_state_no));
            enabled.add(true);
        }

        addSeparator();

        labels.add(callback.getContext().getString(R.string.screen_main_screen_yellow_btn));

        // If the read throws, 0 stays and the button is shown as off; a missing key reads as 1,
        // which means hold mode with 1500 ms.
        int yellPresses = 0; // disabled
        int yellBtnTime = 1500;
        try {
            yellPresses = callback.getDatabase().getInt("pna_yellow_btn_presses", 1);
            yellBtnTime = callback.getDatabase().getInt("pna_yellow_time_ms", 1500);
        } catch (Throwable t) {
            Log.e("w4s:EmgAdapter", "w4s:EmgAdapter error loading button alert settings" , t);
        }

        // The yellow button is never checked against invalidValues; only the timing rule below can
        // turn its rows orange.
        if (yellPresses>0) {
            details.add(callback.getContext().getString(R.string.screen_main_alert_state_yes));
            enabled.add(true);
            if (yellPresses==1) {
                labels.add(callback.getContext().getString(R.string.screen_main_sos_label_hold));
                details.add(yellBtnTime+"ms");
                enabled.add(true);
            } else {
                labels.add(callback.getContext().getString(R.string.screen_main_sos_btn_presses));
                details.add(yellPresses+"");
                // Integer division of the total time by the gaps between presses must give at
                // least 400 ms. For example, 3 presses in 1000 ms give 500 and stay white, while 3
                // presses in 700 ms give 350 and turn both rows orange.
                if (yellPresses>=2) {
                    enabled.add( (yellBtnTime/(yellPresses-1)) >= 400);
                } else
                    enabled.add(true);
                labels.add(callback.getContext().getString(R.string.screen_main_sos_label_hold_between));
                details.add(yellBtnTime+"ms");
                if (yellPresses>=2) {
                    enabled.add( (yellBtnTime/(yellPresses-1)) >= 400);
                } else
                    enabled.add(true);
            }

        } else {
            details.add(callback.getContext().getString(R.string.screen_main_alert_state_no));
            enabled.add(true);
        }

        // The trailing separator closes the last section.
        addSeparator();

    }

    /**
     * adds separator value to list
     */
    public void addSeparator() {
        // A null label and detail make getView hide the row and show the icon instead; the true
        // flag is added only so every list keeps one entry per row.
        labels.add(null);
        details.add(null);
        enabled.add(true);
    }

    /**
     * Drops the host reference; getView and loadItems both dereference it, so neither may run
     * afterwards.
     */
    public void release() {

        callback = null;
    }


    @Override
    public int getCount() {

        // The label list sets the count, relying on the three lists staying the same length.
        return labels.size();
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids shift whenever rows are rebuilt.
        return position;
    }

    /**
     * creates a row with title and value, or a separator for entries without title
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EmergencyAdapter.ViewHolder holder;
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            // Inflation uses the host's Context rather than the parent's.
            LayoutInflater inflater =  LayoutInflater.from(callback.getContext());
            convertView = inflater.inflate(R.layout.list_item, parent, false);
            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new EmergencyAdapter.ViewHolder();

            // The title and value views are looked up inside the row layout, while the icon is
            // looked up on the whole item.
            holder.row = (LinearLayout) convertView.findViewById(R.id.list_item);
            holder.title = (TextView) holder.row.findViewById(R.id.list_item_title);
            holder.value = (TextView) holder.row.findViewById(R.id.list_item_value);
            holder.icon = (ImageView) convertView.findViewById(R.id.list_item_icon);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (EmergencyAdapter.ViewHolder) convertView.getTag();
        }

        // Null here means a separator; the background choice below uses the previous label the
        // same way.
        String title = getItem(position);

        // first row after a separator gets a highlighted background
        if (position>0 && getItem(position - 1)!=null)
            holder.row.setBackgroundColor(Color.TRANSPARENT);
        else
            holder.row.setBackgroundColor(Color.argb(40, 255, 255, 255));

        // Casting to Boolean relies on every enabled entry being one, which loadItems and
        // addSeparator ensure.
        String value = (String) details.get(position);
        boolean ok = (Boolean) enabled.get(position);

        // Both branches set icon and row visibility explicitly, because a recycled view still
        // carries the previous row's state.
        if (null==title) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.row.setVisibility(View.GONE);
        }
        else {
            holder.icon.setVisibility(View.GONE);
            holder.row.setVisibility(View.VISIBLE);

            holder.title.setText(title);
            holder.value.setText(value);

            // A "!" detail marks a status-only row, so its value text is hidden.
            if ((null!=value)&&value.equals("!"))
                holder.value.setVisibility(View.GONE);
            else
                holder.value.setVisibility(View.VISIBLE);

            // Ok status rows are green, ok value rows white, and any row whose flag is false is
            // orange (opaque #FFA500).
            if (ok) {
                if ((null!=value)&&value.equals("!")) {
                    holder.title.setTextColor(Color.GREEN);
                    holder.value.setTextColor(Color.GREEN);
                } else {
                    holder.title.setTextColor(Color.WHITE);
                    holder.value.setTextColor(Color.WHITE);
                }
            } else {
                holder.title.setTextColor(Color.parseColor("#FFFFA500"));
                holder.value.setTextColor(Color.parseColor("#FFFFA500"));
            }
        }
        return convertView;
    }

    /**
     * General container for views.
     */
    static class ViewHolder {
        /**
         * Container that the separator case hides; title and value live inside it.
         */
        LinearLayout row;
        TextView title;
        ImageView icon;
        TextView value;
    }

}
