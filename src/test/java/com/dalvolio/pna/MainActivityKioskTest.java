package com.dalvolio.pna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvolio.pna.services.PNAKioskService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.alert.DeviceUtils;

/** MainActivity's lock button: locking the kiosk and unlocking it with the password */
@RunWith(RobolectricTestRunner.class)
public class MainActivityKioskTest {

    private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    private Application app;
    private Activity main;
    private int lockChanges;

    @Before
    public void licensedWithKiosk() throws Exception {
        RobolectricHost.install();
        RobolectricHost.licensed();
        app = RobolectricHost.app();
        RobolectricHost.db().setBoolean("pna_kiosk_function", true);
        usageAccess(AppOpsManager.MODE_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lockChanges++;
            }
        }, new IntentFilter("com.dalvolio.pna.on_lock_unlock"));
        main = RobolectricHost.launch(new Intent(app, MainActivity.class));
        assertTrue(RobolectricHost.await(() -> lockButton() != null, 10000));
        while (shadowOf(app).getNextStartedActivity() != null) { }
        lockChanges = 0;
    }

    @After
    public void stopKiosk() {
        RobolectricHost.service(PNAKioskService.class).onDestroy();
    }

    @Test
    public void locksAsHomeAppAndUnlocksOnlyWithTheRightPassword() {
        RobolectricHost.db().putSetting("pna_unlock_pw", DeviceUtils.md5Hex("4711"));
        tapLock();
        assertEquals(app.getString(R.string.used_apps_permission_msg), shadowOf(latestDialog()).getMessage().toString());
        confirm();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        usageAccess(AppOpsManager.MODE_ALLOWED);
        tapLock();
        assertTrue(hot());
        assertNotNull(shadowOf(RobolectricHost.service(PNAKioskService.class)).getLastForegroundNotification());
        assertEquals(1, lockChanges);

        tapLock();
        enterPassword("0815");
        assertEquals(app.getString(R.string.wrong_unlock_pw), ShadowToast.getTextOfLatestToast());
        assertTrue(hot());

        tapLock();
        enterPassword("4711");
        assertFalse(hot());
        assertTrue(stopped(PNAKioskService.class));
        assertEquals(2, lockChanges);
    }

    @Test
    public void noPasswordNoLockAndArmedNoUnlock() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        tapLock();
        assertEquals(app.getString(R.string.kiosk_no_pw_no_lock), ShadowToast.getTextOfLatestToast());
        assertFalse(hot());

        RobolectricHost.db().putSetting("pna_unlock_pw", DeviceUtils.md5Hex("4711"));
        tapLock();
        RobolectricHost.db().setInt("pna_status", 60);
        tapLock();
        assertEquals(app.getString(R.string.toast_kiosk_can_not_unlock_armed), ShadowToast.getTextOfLatestToast());
        assertTrue(hot());
    }

    @Test
    public void anotherHomeAppLeadsToTheHomeSettingsAndNoneToTheChooser() {
        RobolectricHost.db().putSetting("pna_unlock_pw", DeviceUtils.md5Hex("4711"));
        usageAccess(AppOpsManager.MODE_ALLOWED);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.android.launcher3";
        launcher.activityInfo.name = "com.android.launcher3.Launcher";
        launcher.activityInfo.applicationInfo = new ApplicationInfo();
        launcher.activityInfo.applicationInfo.packageName = "com.android.launcher3";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(HOME, launcher);
        tapLock();
        assertEquals(app.getString(R.string.main_pw_press_home_message), shadowOf(latestDialog()).getMessage().toString());
        confirm();
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        RobolectricHost.db().setBoolean("pna_kiosk_ishot", false);
        shadowOf(app.getPackageManager()).setShouldShowActivityChooser(true);
        assertEquals("android", DeviceUtils.getDefaultLauncherPackage(app));
        tapLock();
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith(app.getString(R.string.dialog_lockdown_msg_start)));
        confirm();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(hot());
    }

    @Test
    public void theGateUnlockOfTheStartIsNotRepeatedOnResume() throws Exception {
        RobolectricHost.db().putSetting("pna_unlock_pw", DeviceUtils.md5Hex("4711"));
        usageAccess(AppOpsManager.MODE_ALLOWED);
        ActivityController<MainActivity> unlocked = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("GateUnlock", true)).setup();
        main = unlocked.get();
        assertTrue(RobolectricHost.await(() -> lockButton() != null, 10000));
        tapLock();
        assertTrue(hot());

        unlocked.pause().resume();
        RobolectricHost.pump();
        assertTrue(hot());
        unlocked.pause().stop().destroy();
    }

    private View lockButton() {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, "LOCK_KIOSK", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    private void tapLock() {
        lockButton().performClick();
        RobolectricHost.pump();
    }

    private static void confirm() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RobolectricHost.pump();
    }

    private void enterPassword(String password) {
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.kiosk_unlock_password)).setText(password);
        dialog.findViewById(R.id.btn_ok).performClick();
        RobolectricHost.pump();
    }

    private static AlertDialog latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private boolean stopped(Class<?> service) {
        Intent stop;
        while ((stop = shadowOf(app).getNextStoppedService()) != null) {
            if (stop.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    private boolean hot() {
        return RobolectricHost.db().getBoolean("pna_kiosk_ishot", false);
    }

    private void usageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }
}
