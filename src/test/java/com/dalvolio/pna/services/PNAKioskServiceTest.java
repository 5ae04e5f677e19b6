package com.dalvolio.pna.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.RobolectricHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** the hot kiosk: a foreground app that is not allowed brings MainActivity back */
@RunWith(RobolectricTestRunner.class)
public class PNAKioskServiceTest {

    private Application app;
    private PNAKioskService kiosk;
    private long used = System.currentTimeMillis();

    @Before
    public void hotKiosk() throws Exception {
        RobolectricHost.install();
        app = RobolectricHost.app();
        RobolectricHost.db().setBoolean("pna_kiosk_ishot", true);
        RobolectricHost.db().setBoolean("pna_tel_btn", false);
        RobolectricHost.db().putSetting("pna_allowed_csv", "com.example.maps");
        RobolectricHost.db().setInt("kiosk_playstore_sec", 60);
        foreground("com.example.maps");
        // as MainActivity locks the device
        app.startForegroundService(new Intent(app, PNAKioskService.class).setAction("com.dalvolio.pna.kiosk.START_KIOSK"));
        RobolectricHost.pump();
        kiosk = RobolectricHost.service(PNAKioskService.class);
        RobolectricHost.await(() -> false, 1500);
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    @After
    public void stop() {
        kiosk.onDestroy();
    }

    @Test
    public void aForbiddenForegroundAppBringsMainActivityBack() throws Exception {
        assertFalse(RobolectricHost.await(this::mainActivityStarted, 1500));
        foreground("com.example.game");
        assertTrue(RobolectricHost.await(this::mainActivityStarted, 5000));
    }

    @Test
    public void allowSubSettingsLetsTheSettingsAppThroughOnce() throws Exception {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("KIOSK_ALLOW_SUBSETTINGS"));
        foreground("com.android.settings");
        assertFalse(RobolectricHost.await(this::mainActivityStarted, 1500));
        foreground(app.getPackageName());
        assertTrue(RobolectricHost.await(() -> !kiosk.subSettingsAllowed, 5000));
        foreground("com.android.settings");
        assertTrue(RobolectricHost.await(this::mainActivityStarted, 5000));
    }

    @Test
    public void theTemporarilyAllowedPlayStoreStaysInFront() throws Exception {
        app.startForegroundService(new Intent(app, PNAKioskService.class).putExtra("allow_playstore", true));
        RobolectricHost.pump();
        foreground("com.android.vending");
        assertFalse(RobolectricHost.await(this::mainActivityStarted, 1500));
    }

    @Test
    public void allowPlayStoreOnTheFirstStartIsCarriedOutOnceTheDbIsThere() throws Exception {
        ServiceController<PNAKioskService> first = Robolectric.buildService(PNAKioskService.class,
                new Intent(app, PNAKioskService.class).putExtra("allow_playstore", true));
        try {
            first.create().startCommand(0, 1);
            assertTrue(RobolectricHost.await(() -> {
                Intent started = shadowOf(app).getNextStartedActivity();
                return started != null && started.hasCategory(Intent.CATEGORY_HOME);
            }, 5000));
        } finally {
            first.get().onDestroy();
        }
    }

    private boolean mainActivityStarted() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_MAIN.equals(started.getAction()) && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void foreground(String pkg) {
        long now = System.currentTimeMillis();
        used = Math.max(used + 1, now);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(now - 10000).setLastTimeStamp(now).setLastTimeUsed(used).build());
    }
}
