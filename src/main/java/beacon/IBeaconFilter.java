package beacon;

import android.bluetooth.le.ScanFilter;

/**
 * scan filter for iBeacons (Apple manufacturer data 02 15), optionally of one uuid, major and minor.
 */
public class IBeaconFilter {

    /**
     * @param uuidHex proximity uuid (16 bytes as hex, dashes allowed), "" = any
     * @param majorHex major (2 bytes as hex), "" = any
     * @param minorHex minor (2 bytes as hex), "" = any
     */
    public static ScanFilter create(String uuidHex, String majorHex, String minorHex) {
        // 02 15, uuid 16, major 2, minor 2 (the tx power byte is not filtered)
        byte[] data = new byte[22];
        byte[] mask = new byte[22];
        data[0] = 0x02;
        data[1] = 0x15;
        mask[0] = (byte) 0xff;
        mask[1] = (byte) 0xff;
        BeaconParser.putHex(uuidHex, data, mask, 2, 16);
        BeaconParser.putHex(majorHex, data, mask, 18, 2);
        BeaconParser.putHex(minorHex, data, mask, 20, 2);
        return new ScanFilter.Builder().setManufacturerData(BeaconParser.APPLE, data, mask).build();
    }
}
