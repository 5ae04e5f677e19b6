package com.dalvolio.pna.services;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dalvolio.pna.RobolectricHost;
import com.dalvolio.pna.db.DBShare;

import net.mellalio.GateMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.emergency.PnaStatus;

/** positions for the gate: GpsService as W4sMainService starts it, fed by the GPS provider */
@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {

    private DBShare.ShareBinder db;
    private LocationManager lm;

    @Before
    public void device() {
        RobolectricHost.install();
        db = RobolectricHost.db();
        db.setInt("pna_pos_sec", 30);
        shadowOf(RobolectricHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = RobolectricHost.app().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stop() {
        RobolectricHost.service(GpsService.class).onDestroy();
        RobolectricHost.service(W4sMainService.class).onDestroy();
    }

    /** pumps for ms while the receiver reports a fix every 50 ms; the queued position or null */
    private GateMessage positionWithin(long ms) throws InterruptedException {
        RobolectricHost.await(() -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.137154);
            fix.setLongitude(-11.576124);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
            return db.getToSend() != null;
        }, ms);
        return db.getToSend();
    }

    @Test
    public void armedDeviceQueuesItsPosition() throws Exception {
        db.setInt("pna_status", PnaStatus.PNA_SCHARF.getCode());
        RobolectricHost.service(W4sMainService.class); // it starts GpsService

        GateMessage pos = positionWithin(10000);
        assertTrue(pos.text, pos.text.startsWith("$FRCMD,_#gateid#_,_SendMessage,,4808.229240,N,1134.567440,W,"));
        assertTrue(pos.needsAnswer());
    }

    @Test
    public void disarmedDeviceQueuesNone() throws Exception {
        db.setInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode());
        RobolectricHost.service(W4sMainService.class);
        assertTrue(RobolectricHost.await(() -> RobolectricHost.service(GpsService.class).db != null, 5000));
        // the GPS test screen switches GPS on; the device is disarmed
        ((GpsService.GpsBinder) RobolectricHost.service(GpsService.class).onBind(new Intent())).enableGps();

        assertNull(positionWithin(3000));
    }
}
