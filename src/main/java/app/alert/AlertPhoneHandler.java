package app.alert;

import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

public abstract class AlertPhoneHandler {

	/** state of the SOS auto-call: -1 don't call, 0 idle, 1 trying, 2 offhook, 3 finished */
	public static int alertState = 0;

	public static boolean isCallActive(Context context) {
		try {
			TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
			if (telecom != null && telecom.isInCall()) {
				return true;
			}
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephony != null && telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		} catch (SecurityException e) {
			android.util.Log.w("w4s:AlertPhoneHandler", "w4s:AlertPhoneHandler no permission to read the call state: " + e.getMessage());
			return false;
		}
	}
}
