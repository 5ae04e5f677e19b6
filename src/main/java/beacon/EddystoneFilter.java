package beacon;

import android.bluetooth.le.ScanFilter;

/**
 * scan filter for Eddystone beacons (service data 0xFEAA), optionally of one UID namespace and instance.
 */
public class EddystoneFilter {

    /**
     * @param nsHex namespace (10 bytes as hex), "" = any
     * @param instHex instance (6 bytes as hex), "" = any
     */
    public static ScanFilter create(String nsHex, String instHex) {
        byte[] data = new byte[0];
        byte[] mask = new byte[0];
        if ((nsHex != null && nsHex.length() > 0) || (instHex != null && instHex.length() > 0)) {
            // UID frame: type 0x00, tx power (any), namespace 10, instance 6
            data = new byte[18];
            mask = new byte[18];
            mask[0] = (byte) 0xff;
            BeaconParser.putHex(nsHex, data, mask, 2, 10);
            BeaconParser.putHex(instHex, data, mask, 12, 6);
        }
        return new ScanFilter.Builder().setServiceData(BeaconParser.EDDYSTONE, data, mask).build();
    }
}
