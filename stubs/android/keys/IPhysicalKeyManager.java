// Stand-in for the Sonim device SDK's physical key manager (see device.DeviceServices).
package keys;

public interface IPhysicalKeyManager {
    boolean acquireKey(String pkg, int key);
}
