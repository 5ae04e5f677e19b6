package com.dalvolio.pna.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;
import com.dalvolio.pna.RobolectricHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** In-house position by BLE beacons: the nearest beacon in range is sent to the gate and shown as the location. */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest {

    private static final String LAGER_UUID = "e2c56db5dffb48d2b060d0f5a71096e0";
    private static final String FLUR_NAMESPACE = "edd1ebeac04e5defa017";

    private BluetoothAdapter bt;

    @Before
    public void armedWithBle() {
        RobolectricHost.install();
        RobolectricHost.licensed();
        shadowOf(RobolectricHost.app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        bt = ((BluetoothManager) RobolectricHost.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bt).setEnabled(true);
        RobolectricHost.db().putSetting("pna_inhouse_position", "ble");
        RobolectricHost.db().putSetting("pna_ibeacon_uuid_filter", "e2c56db5-dffb-48d2-b060-d0f5a71096e0");
        RobolectricHost.db().putSetting("pna_eddy_namespace_filter", FLUR_NAMESPACE);
        RobolectricHost.db().setInt("pna_status", 60);
    }

    private static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String name(String name) {
        StringBuilder ad = new StringBuilder(String.format("%02x09", name.length() + 1));
        for (char c : name.toCharArray()) {
            ad.append(String.format("%02x", (int) c));
        }
        return ad.toString();
    }

    /** iBeacon, measured power -59 dBm at 1 m */
    private ScanResult iBeacon(String mac, String uuid, String name, int rssi) {
        return result(mac, "020106 1aff4c000215" + uuid + "0001 0002 c5" + name(name), rssi);
    }

    /** Eddystone UID, power -20 dBm at 0 m (-61 dBm at 1 m) */
    private ScanResult eddystone(String mac, String namespace, String name, int rssi) {
        return result(mac, "020106 0303aafe 1716aafe 00ec" + namespace + "000000000001 0000" + name(name), rssi);
    }

    /** Eddystone TLM: telemetry only, no transmit power */
    private ScanResult telemetry(String mac, int rssi) {
        return result(mac, "020106 0303aafe 1116aafe 2000 0bb8 1400 00000010 00000020", rssi);
    }

    private ScanResult result(String mac, String advertisement, int rssi) {
        return new ScanResult(bt.getRemoteDevice(mac), ScanRecord.parseFromBytes(hex(advertisement)), rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    /** starts the beacon service as GpsService's binding does, and waits until it scans */
    private w4fBeaconService scanning() throws Exception {
        w4fBeaconService beacons = RobolectricHost.service(w4fBeaconService.class);
        RobolectricHost.service(GpsService.class);
        assertTrue(RobolectricHost.await(() -> beacons.scanStartMillis > 0, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the scan starts 100 ms later
        assertEquals(1, scanner().getActiveScans().size());
        return beacons;
    }

    private org.robolectric.shadows.ShadowBluetoothLeScanner scanner() {
        return shadowOf(bt.getBluetoothLeScanner());
    }

    /** a later advertisement, as the system hands it to the running scan */
    private void seen(ScanResult result) {
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Test
    public void theNearestBeaconGoesToTheGateAndOnTheScreen() throws Exception {
        RobolectricHost.db().setFloat("pna_inhouse_dist_cutoff", 20f);
        BluetoothLeScanner le = bt.getBluetoothLeScanner();
        shadowOf(le).addScanResult(iBeacon("C0:FF:EE:00:00:01", LAGER_UUID, "Lager", -65));                  // 2.0 m
        shadowOf(le).addScanResult(eddystone("C0:FF:EE:00:00:02", FLUR_NAMESPACE, "Flur", -75));            // 5.0 m
        shadowOf(le).addScanResult(iBeacon("C0:FF:EE:00:00:03", "11112222333344445555666677778888", "Fremd", -60)); // other uuid
        w4fBeaconService beacons = scanning();
        beacons.scanStartMillis -= 60000; // positions use beacons once the scan has run for 50 s

        MainActivity main = (MainActivity) RobolectricHost.launch(new Intent(RobolectricHost.app(), MainActivity.class));
        assertTrue(RobolectricHost.await(() -> RobolectricHost.db().getToSendByContains("%w4nIndoorCmd%StrongestBeaconID=C0FFEE000001%").size() == 1, 10000));
        TextView location = main.findViewById(R.id.update_text);
        assertTrue(RobolectricHost.await(() -> location.getText().toString().equals("Inhouse: Lager (2.0m)"), 5000));

        // the user walks to the corridor
        seen(eddystone("C0:FF:EE:00:00:02", FLUR_NAMESPACE, "Flur", -62));                                   // 1.1 m
        assertTrue(RobolectricHost.await(() -> location.getText().toString().equals("Inhouse: Flur (1.1m)"), 5000));
    }

    @Test
    public void aBeaconBeyondTheCutOffIsNotReported() throws Exception {
        RobolectricHost.db().setFloat("pna_inhouse_dist_cutoff", 10f);
        scanner().addScanResult(iBeacon("C0:FF:EE:00:00:01", LAGER_UUID, "Lager", -65));                     // 2.0 m
        scanning();
        GpsService.GpsBinder gps = (GpsService.GpsBinder) RobolectricHost.service(GpsService.class).onBind(new Intent());
        assertTrue(RobolectricHost.await(() -> gps.getNearestBeacon() != null, 10000));

        seen(iBeacon("C0:FF:EE:00:00:01", LAGER_UUID, "Lager", -89));                                       // 31.6 m
        assertNull(gps.getNearestBeacon());
    }

    /** Lager (iBeacon, 2.0 m) is the nearest; then a telemetry-only beacon at 0.4 m is seen: the nearest one after it */
    private String nearestAfterABeaconWithoutTxPower() throws Exception {
        scanner().addScanResult(iBeacon("C0:FF:EE:00:00:01", LAGER_UUID, "Lager", -65));
        scanning();
        GpsService.GpsBinder gps = (GpsService.GpsBinder) RobolectricHost.service(GpsService.class).onBind(new Intent());
        assertTrue(RobolectricHost.await(() -> gps.getNearestBeacon() != null, 10000));
        seen(telemetry("C0:FF:EE:00:00:04", -50));
        return gps.getNearestBeacon().address;
    }

    @Test
    public void aBeaconWithoutTxPowerIsIgnoredWhenThatIsNotAllowed() throws Exception {
        assertEquals("C0:FF:EE:00:00:01", nearestAfterABeaconWithoutTxPower());
    }

    @Test
    public void aStrongBeaconWithoutTxPowerIsKeptByRssiWhenThatIsAllowed() throws Exception {
        RobolectricHost.db().setBoolean("pna_ignore_no_txpower", false);
        assertEquals("C0:FF:EE:00:00:04", nearestAfterABeaconWithoutTxPower());
    }
}
