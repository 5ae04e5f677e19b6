package com.dalvolio.pna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalvolio.pna.services.W4sMainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void host() {
        RobolectricHost.install();
    }

    @Test
    public void freshInstallOpensLogIn() throws Exception {
        RobolectricHost.launch(new Intent(RobolectricHost.app(), Splash.class));
        Activity next = RobolectricHost.nextActivity(5000);
        assertEquals(LogIn.class, next.getClass());
        assertTrue("W4sMainService runs", W4sMainService.active);
        assertTrue(RobolectricHost.db().getBoolean("pna_first_start", false));
    }

    @Test
    public void licensedAsksForPermissionsThenOpensMainActivity() throws Exception {
        RobolectricHost.licensed();
        Activity splash = RobolectricHost.launch(new Intent(RobolectricHost.app(), Splash.class));
        ShadowActivity shadow = shadowOf(splash);
        // after its delay Splash asks for what it lacks; the user grants it
        assertTrue(RobolectricHost.await(() -> shadow.getLastRequestedPermission() != null, 10000));
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(RobolectricHost.app()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        Intent[] started = new Intent[1];
        assertTrue(RobolectricHost.await(() -> (started[0] = shadowOf(RobolectricHost.app()).getNextStartedActivity()) != null
                && started[0].getComponent() != null, 10000));
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void expiredShowsOldLicenceDialogThatLeadsToLogIn() throws Exception {
        RobolectricHost.licensed();
        RobolectricHost.db().putSetting("pna_lizenz_bis", "31.12.2020");
        RobolectricHost.launch(new Intent(RobolectricHost.app(), Splash.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(RobolectricHost.app().getString(R.string.alert_old_license), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LogIn.class, RobolectricHost.nextActivity(5000).getClass());
    }
}
