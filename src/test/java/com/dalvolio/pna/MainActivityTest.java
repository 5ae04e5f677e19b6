package com.dalvolio.pna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

import app.alert.LicenceChecker;
import app.emergency.EmergencyFragment;
import app.emergency.PnaStatus;
import app.gpstest.GpsTestFragment;
import app.kiosk.KioskFragment;
import app.messages.IncomingMsgFragment;
import app.settings.PnaBasicSettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** the phone's call log: rows of (type, is_read) */
    public static class CallLogProvider extends ContentProvider {
        static final List<int[]> calls = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{CallLog.Calls._ID, CallLog.Calls.TYPE, CallLog.Calls.IS_READ});
            for (int i = 0; i < calls.size(); i++) c.addRow(new Object[]{i + 1, calls.get(i)[0], calls.get(i)[1]});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void licensedDevice() {
        RobolectricHost.install();
        RobolectricHost.licensed();
        // a phone has its own launcher as HOME; this app only becomes HOME when the kiosk is locked
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher3";
        home.activityInfo.name = "com.android.launcher3.Launcher";
        shadowOf(RobolectricHost.app().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    private static FragmentActivity main(Intent intent) throws InterruptedException {
        FragmentActivity a = (FragmentActivity) RobolectricHost.launch(intent);
        assertTrue(RobolectricHost.await(() -> shown(a) != null
                && ((LinearLayout) a.findViewById(R.id.buttonContainer)).getChildCount() > 0, 10000));
        RobolectricHost.pump();
        return a;
    }

    private static FragmentActivity main() throws InterruptedException {
        return main(new Intent(RobolectricHost.app(), MainActivity.class));
    }

    private static Class<?> shown(FragmentActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.container);
        return f == null ? null : f.getClass();
    }

    /** the bottom buttons, by content description; the marked one gets a leading '*' */
    private static List<String> buttons(FragmentActivity a) {
        LinearLayout bar = a.findViewById(R.id.buttonContainer);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            View b = bar.getChildAt(i);
            names.add((b.isSelected() ? "*" : "") + b.getContentDescription());
        }
        return names;
    }

    private static void tap(FragmentActivity a, Class<?> tab) {
        LinearLayout bar = a.findViewById(R.id.buttonContainer);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (tab.getName().contentEquals(bar.getChildAt(i).getContentDescription())) {
                bar.getChildAt(i).performClick();
                RobolectricHost.pump();
                return;
            }
        }
        throw new AssertionError("no button for " + tab);
    }

    @Test
    public void tapOnATabShowsItsFragmentAndMarksItsButton() throws Exception {
        RobolectricHost.db().setBoolean("pna_kiosk_function", true);
        FragmentActivity a = main();
        assertEquals(EmergencyFragment.class, shown(a));
        assertEquals(List.of("*" + EmergencyFragment.class.getName(), IncomingMsgFragment.class.getName(),
                KioskFragment.class.getName(), PnaBasicSettingsFragment.class.getName(), "LOCK_KIOSK"), buttons(a));

        tap(a, PnaBasicSettingsFragment.class);
        assertEquals(PnaBasicSettingsFragment.class, shown(a));
        assertEquals(List.of(EmergencyFragment.class.getName(), IncomingMsgFragment.class.getName(),
                KioskFragment.class.getName(), "*" + PnaBasicSettingsFragment.class.getName(), "LOCK_KIOSK"), buttons(a));

        tap(a, KioskFragment.class);
        tap(a, EmergencyFragment.class);
        tap(a, EmergencyFragment.class);
        assertEquals(EmergencyFragment.class, shown(a));
        assertEquals("*" + EmergencyFragment.class.getName(), buttons(a).get(0));
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void withoutChatAndKioskOnlyEmergencyAndSettings() throws Exception {
        RobolectricHost.db().setBoolean("pna_hide_chat", true);
        FragmentActivity a = main();
        assertEquals(List.of("*" + EmergencyFragment.class.getName(), PnaBasicSettingsFragment.class.getName()), buttons(a));
    }

    @Test
    public void startSettingAndGotoChooseTheFirstFragment() throws Exception {
        RobolectricHost.db().putSetting("pna_start_fragment", PnaBasicSettingsFragment.class.getName());
        FragmentActivity a = main();
        assertEquals(PnaBasicSettingsFragment.class, shown(a));
        assertTrue(buttons(a).contains("*" + PnaBasicSettingsFragment.class.getName()));

        a = main(new Intent(RobolectricHost.app(), MainActivity.class).putExtra("goto", "fragment:GpsTestFragment"));
        assertEquals(GpsTestFragment.class, shown(a));

        RobolectricHost.db().putSetting("pna_start_fragment", "1");
        a = main(new Intent(RobolectricHost.app(), MainActivity.class).putExtra("goto", "fragment:Quatsch"));
        assertEquals(EmergencyFragment.class, shown(a));
    }

    @Test
    public void fullscreenSettingTakesEffectFromTheNextStart() throws Exception {
        RobolectricHost.db().setBoolean("pna_fullscreen", true);
        assertFalse(fullscreen(main()));
        assertTrue(fullscreen(main()));
        RobolectricHost.db().setBoolean("pna_fullscreen", false);
        // ##setset## and the settings screen end the running MainActivity with FINISH before its restart
        LocalBroadcastManager.getInstance(RobolectricHost.app()).sendBroadcastSync(new Intent("com.dalvolio.pna.FINISH"));
        assertFalse(fullscreen(main()));
    }

    private static boolean fullscreen(FragmentActivity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void terminateSendsTheUnscharfSmsAndFinishes() throws Exception {
        RobolectricHost.db().putSetting("pna_gate_sms_tel", "+491701234567");
        List<Intent> finish = new ArrayList<>();
        LocalBroadcastManager.getInstance(RobolectricHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { finish.add(i); }
        }, new IntentFilter("com.dalvolio.pna.FINISH"));
        FragmentActivity a = main();

        a.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals(a.getString(R.string.dialog_exit_title), shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RobolectricHost.pump();

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+491701234567", sms.getDestinationAddress());
        String imei = LicenceChecker.getLicenceDeviceId(a, RobolectricHost.db());
        assertTrue(sms.getText(), sms.getText().startsWith("$FRCMD," + imei + ",W4FSOS,,"));
        assertTrue(sms.getText(), sms.getText().contains("," + PnaStatus.PNA_UNSCHARF_USER.getCode() + "*"));
        assertEquals(1, finish.size());
        assertTrue(finish.get(0).getBooleanExtra("shutdown", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backDuringASelfTestStopsTheTestAndBackWhileArmedDoesNothing() throws Exception {
        List<Intent> actions = new ArrayList<>();
        LocalBroadcastManager.getInstance(RobolectricHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { actions.add(i); }
        }, new IntentFilter("com.dalvolio.pna.emergency.UI_ACTION"));
        FragmentActivity a = main();
        RobolectricHost.db().setInt("pna_status", PnaStatus.TEST_HW_BTN_RUNNING.getCode());

        a.getOnBackPressedDispatcher().onBackPressed();
        RobolectricHost.pump();
        assertEquals(PnaStatus.PNA_UNSCHARF_USER.getCode(), RobolectricHost.db().getInt("pna_status", -1));
        assertEquals(7, actions.get(0).getIntExtra("acttion_what", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(a.isFinishing());

        RobolectricHost.db().setInt("pna_status", PnaStatus.PNA_SCHARF.getCode());
        a.getOnBackPressedDispatcher().onBackPressed();
        RobolectricHost.pump();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(PnaStatus.PNA_SCHARF.getCode(), RobolectricHost.db().getInt("pna_status", -1));
        assertFalse(a.isFinishing());
    }

    @Test
    public void telButtonShowsMissedCallsAndOpensCallLogOrDialer() throws Exception {
        RobolectricHost.db().setBoolean("pna_tel_btn", true);
        shadowOf(RobolectricHost.app()).grantPermissions("android.permission.READ_CALL_LOG");
        shadowOf(RobolectricHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
        CallLogProvider.calls.clear();
        CallLogProvider.calls.add(new int[]{CallLog.Calls.MISSED_TYPE, 0});
        CallLogProvider.calls.add(new int[]{CallLog.Calls.MISSED_TYPE, 0});
        CallLogProvider.calls.add(new int[]{CallLog.Calls.MISSED_TYPE, 1});
        CallLogProvider.calls.add(new int[]{CallLog.Calls.INCOMING_TYPE, 0});

        FragmentActivity a = main();
        TextView tel = a.findViewById(R.id.tel_button);
        assertEquals(View.VISIBLE, tel.getVisibility());
        assertEquals("2", tel.getText().toString());
        while (shadowOf(RobolectricHost.app()).getNextStartedActivity() != null) { }
        tel.performClick();
        Intent opened = shadowOf(RobolectricHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("vnd.android.cursor.dir/calls", opened.getType());
        tel.performLongClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(RobolectricHost.app()).getNextStartedActivity().getAction());

        CallLogProvider.calls.clear();
        a = main();
        tel = a.findViewById(R.id.tel_button);
        assertEquals("", tel.getText().toString());
        while (shadowOf(RobolectricHost.app()).getNextStartedActivity() != null) { }
        tel.performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(RobolectricHost.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void incomingChatShowsTheRedBarAndATapOpensTheMessages() throws Exception {
        FragmentActivity a = main();
        TextView bar = a.findViewById(R.id.incoming_chat_bar);
        assertEquals(View.GONE, bar.getVisibility());

        LocalBroadcastManager.getInstance(RobolectricHost.app()).sendBroadcast(
                new Intent("com.dalvolio.pna.gate.incoming_msg").putExtra("chat_msg", "[1499779427207]Bitte Zentrale anrufen"));
        RobolectricHost.pump();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Bitte Zentrale anrufen", bar.getText().toString());

        bar.performClick();
        RobolectricHost.pump();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(IncomingMsgFragment.class, shown(a));
        assertTrue(buttons(a).contains("*" + IncomingMsgFragment.class.getName()));
    }
}
