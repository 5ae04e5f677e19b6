// Stand-in for the Sonim device SDK (a device, not rebuilt here): no Sonim key manager is present,
// so every key request is refused, as on a phone that is not a Sonim.
package device;

import android.content.Context;

import keys.IPhysicalKeyManager;

public class DeviceServices {

    private static DeviceServices instance;

    public static synchronized DeviceServices getInstance(Context ctx) {
        if (instance == null) {
            instance = new DeviceServices();
        }
        return instance;
    }

    /** service 7 is the physical key manager */
    public Object getService(int id) {
        return id == 7 ? (IPhysicalKeyManager) (pkg, key) -> false : null;
    }
}
