package beacon;

import android.util.Log;

/**
 * one BLE beacon (iBeacon or Eddystone) as seen in a scan.
 */
public class Beacon {

    public String address;
    public String name;
    // dBm; 0 = no rssi received (a real rssi is always negative)
    public int rssi = 0;
    // calibrated power of the packet; outside [-127,126] = not present (ScanResult.TX_POWER_NOT_PRESENT)
    public int txPower = 127;
    public long lastSeenMillis;
    // wall-clock ms of the scan
    public long scanTime;
    // metres, set by updateDistance
    public double distance = -1;
    public String ibeaconUuid;
    public String eddystoneUrl;
    // iBeacon: uuid-major-minor, Eddystone: namespace+instance
    public String id;

    public Beacon() {
    }

    public boolean hasRssi() {
        return rssi < 0 && rssi >= -127;
    }

    /**
     * log-distance path loss with exponent 2: d = 10^((power at 1 m - rssi) / 20).
     * iBeacon measures its txPower at 1 m, Eddystone at 0 m (41 dB above the power at 1 m).
     * Without txPower a typical power at 1 m of -59 dBm is assumed.
     */
    public void updateDistance(String logTag, boolean isNew) {
        if (!hasRssi()) {
            distance = Double.MAX_VALUE;
            Log.w(logTag, logTag + " updateDistance: beacon " + address + " has no rssi. Distance unknown.");
            return;
        }
        boolean txKnown = txPower >= -127 && txPower <= 126;
        int powerAt1m = !txKnown ? -59 : (ibeaconUuid != null ? txPower : txPower - 41);
        distance = Math.pow(10.0, (powerAt1m - rssi) / 20.0);
        Log.v(logTag, logTag + (isNew ? " new" : " updated") + " beacon " + name + "(" + address + ") rssi=" + rssi
                + " txPower=" + (txKnown ? String.valueOf(txPower) : "none") + " distance=" + String.format("%.2f", distance) + "m");
    }

    /**
     * sort and cutoff key: the distance when txPower is known, otherwise an estimate from the rssi only
     */
    public double getRange() {
        if (!hasRssi()) {
            return Double.MAX_VALUE;
        }
        if (txPower >= -127 && txPower <= 126 && distance >= 0) {
            return distance;
        }
        return Math.pow(10.0, (-59 - rssi) / 20.0);
    }

    public double getDistance() {
        return distance;
    }
}
