package beacon;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * turns a BLE scan result into a Beacon: iBeacon (Apple manufacturer data) or Eddystone (service data 0xFEAA).
 */
public class BeaconParser {

    static final int APPLE = 0x004C;
    static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");

    private static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] URL_CODES = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /**
     * @return the beacon, or null if the result is no beacon or its type is blocked
     */
    public static Beacon parse(ScanResult result, boolean eddystoneBlocked, boolean ibeaconBlocked) {
        ScanRecord record = result == null ? null : result.getScanRecord();
        if (record == null) {
            return null;
        }
        Beacon beacon = new Beacon();
        byte[] ib = record.getManufacturerSpecificData(APPLE);
        byte[] ed = record.getServiceData(EDDYSTONE);
        if (ib != null && ib.length >= 23 && ib[0] == 0x02 && ib[1] == 0x15) {
            if (ibeaconBlocked) {
                return null;
            }
            ByteBuffer buf = ByteBuffer.wrap(ib, 2, 16);
            beacon.ibeaconUuid = new UUID(buf.getLong(), buf.getLong()).toString();
            int major = ((ib[18] & 0xff) << 8) | (ib[19] & 0xff);
            int minor = ((ib[20] & 0xff) << 8) | (ib[21] & 0xff);
            beacon.id = beacon.ibeaconUuid + "-" + major + "-" + minor;
            beacon.txPower = ib[22];
        } else if (ed != null && ed.length >= 2) {
            if (eddystoneBlocked) {
                return null;
            }
            int frame = ed[0] & 0xff;
            if (frame == 0x00 && ed.length >= 18) {          // UID: tx, namespace 10, instance 6
                beacon.txPower = ed[1];
                beacon.id = toHex(ed, 2, 16);
            } else if (frame == 0x10 && ed.length >= 3) {    // URL: tx, scheme, encoded url
                beacon.txPower = ed[1];
                beacon.eddystoneUrl = decodeUrl(ed);
            } else if (frame != 0x20) {                      // TLM carries no tx power and no id
                return null;
            }
        } else {
            return null;
        }
        beacon.address = result.getDevice() == null ? null : result.getDevice().getAddress();
        beacon.name = record.getDeviceName();
        beacon.rssi = result.getRssi();
        beacon.lastSeenMillis = System.currentTimeMillis();
        // the scan timestamp counts from boot: convert it to wall-clock time
        beacon.scanTime = result.getTimestampNanos() > 0
                ? beacon.lastSeenMillis - SystemClock.elapsedRealtime() + result.getTimestampNanos() / 1000000L
                : beacon.lastSeenMillis;
        return beacon;
    }

    private static String decodeUrl(byte[] ed) {
        int scheme = ed[2] & 0xff;
        StringBuilder url = new StringBuilder(scheme < URL_SCHEMES.length ? URL_SCHEMES[scheme] : "");
        for (int i = 3; i < ed.length; i++) {
            int c = ed[i] & 0xff;
            if (c < URL_CODES.length) {
                url.append(URL_CODES[c]);
            } else if (c > 0x20 && c < 0x7f) {
                url.append((char) c);
            }
        }
        return url.toString();
    }

    static String toHex(byte[] data, int offset, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            hex.append(String.format("%02x", data[i] & 0xff));
        }
        return hex.toString();
    }

    /**
     * writes a hex filter value into data at offset and marks those bytes in mask.
     * An empty value is a wildcard (mask stays 0); a shorter value is padded with leading zeros.
     */
    static void putHex(String hex, byte[] data, byte[] mask, int offset, int length) {
        hex = hex == null ? "" : hex.replace("-", "").trim();
        if (hex.length() == 0) {
            return;
        }
        while (hex.length() < 2 * length) {
            hex = "0" + hex;
        }
        for (int i = 0; i < length; i++) {
            data[offset + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            mask[offset + i] = (byte) 0xff;
        }
    }
}
