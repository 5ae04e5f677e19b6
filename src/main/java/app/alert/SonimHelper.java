/*
 * Detects the device from the Build manufacturer and model prefixes. It also asks the device
 * services' key manager to reserve a key for this package, and reports any failure as false.
 */
package app.alert;

import android.content.Context;
import android.os.Build;

import device.DeviceServices;
import keys.IPhysicalKeyManager;

public abstract class SonimHelper {
	
	public static String LOG_TAG="w4s:SonimHelper";
	
	public static boolean acquireRedKey(Context ctx) {
		try {
			// service 7 is the physical key manager; request the key for this package
			IPhysicalKeyManager pkm = (IPhysicalKeyManager)DeviceServices.getInstance(ctx).getService(7);
			return pkm.acquireKey(ctx.getPackageName(), 2);
		} catch(Throwable t) {
			android.util.Log.e(LOG_TAG, LOG_TAG+" aquireRedKey error:"+t.getClass().getSimpleName()+";"+t.getMessage());
			t.printStackTrace();
			return false;
		}
		
	}
	
	public static boolean isSonim() {
		String mf = Build.MANUFACTURER;
		if(mf!=null) {
			// Both sides are lower-cased, so any capitalization of the manufacturer prefix
			// matches.
			return mf.toLowerCase().startsWith("sonim");
		} else {
			return false;
		}
	}
	
	public static boolean isXp8800() {
		// The model prefix is checked only after the manufacturer check passes.
		if(!isSonim()) {return false;}
		String m = Build.MODEL;
		if(m!=null) {
			return m.toLowerCase().startsWith("xp8800");
		}
		return false;
	}

}
