package app.alert;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dalvolio.pna.db.DBShare;

import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Licence state from the stored licence end date pna_lizenz_bis (saved by LogIn from the licence server's
 * answer "success;<bis>;…"), and the device id the licence is bound to.
 */
public class LicenceChecker {

	private static final String TAG = "w4s:LicenceChecker";

	/** -1 valid, -1718 first start (no licence stored), -2 stored licence unreadable, -2090 expired */
	public int licenceStatus;

	public LicenceChecker(Context context, DBShare.ShareBinder db) {
		String bis;
		try {
			bis = db.getString("pna_lizenz_bis", null);
		} catch (Throwable t) {
			Log.e(TAG, TAG + " error reading pna_lizenz_bis: " + t.getClass().getSimpleName());
			licenceStatus = -2;
			return;
		}
		if (bis == null || bis.trim().length() == 0) {
			Log.w(TAG, TAG + " no licence stored: first start");
			licenceStatus = -1718;
			return;
		}
		Date end = parseLicenceEnd(bis.trim());
		if (end == null) {
			Log.e(TAG, TAG + " licence end unreadable: " + bis);
			licenceStatus = -2;
		} else if (end.getTime() < System.currentTimeMillis()) {
			Log.e(TAG, TAG + " licence expired: " + bis);
			licenceStatus = -2090;
		} else {
			licenceStatus = -1;
		}
	}

	/**
	 * the server's date: dd.MM.yyyy (German) or yyyy-MM-dd, either optionally with HH:mm:ss.
	 * A date without time is valid to the end of that day.
	 * @return the end of the licence, null when unreadable
	 */
	private static Date parseLicenceEnd(String bis) {
		String[] patterns = {"dd.MM.yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "dd.MM.yyyy", "yyyy-MM-dd"};
		for (String pattern : patterns) {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = sdf.parse(bis, pos);
			if (date != null && pos.getIndex() == bis.length()) {
				if (!pattern.contains("HH")) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					cal.add(Calendar.DAY_OF_MONTH, 1);
					date = new Date(cal.getTimeInMillis() - 1);
				}
				return date;
			}
		}
		return null;
	}

	/**
	 * id the licence and the gate know this device by: the alt id from licensee and auth when
	 * pna_alt_imei is set or on API 29+ (no IMEI readable), else the IMEI.
	 * @return null when there is no DB or the phone-state permission is missing; "" when no id can be built yet
	 */
	public static String getLicenceDeviceId(Context context, DBShare.ShareBinder db) {
		if (db == null) {
			Log.e(TAG, TAG + " getLicenceDeviceId: db not ready");
			return null;
		}
		try {
			if (Build.VERSION.SDK_INT >= 29 || db.getBoolean("pna_alt_imei", false)) {
				return buildAltImei(db.getString("pna_lizenz_lizenznehmer", ""), db.getString("pna_lizenz_auth", ""));
			}
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				Log.e(TAG, TAG + " getLicenceDeviceId: READ_PHONE_STATE not granted");
				return null;
			}
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm == null ? null : tm.getImei();
			return imei == null ? "" : imei;
		} catch (SecurityException e) {
			Log.e(TAG, TAG + " getLicenceDeviceId: no permission: " + e.getMessage());
			return null;
		} catch (Throwable t) {
			Log.e(TAG, TAG + " getLicenceDeviceId error: " + t.getClass().getSimpleName());
			return null;
		}
	}

	/**
	 * IMEI-like id (15 digits, the last a Luhn check digit) from the MD5 of licensee and auth.
	 * @return "" when licensee or auth has fewer than 3 characters
	 */
	public static String buildAltImei(String licensee, String auth) {
		if (licensee == null || auth == null || licensee.length() < 3 || auth.length() < 3) {
			return "";
		}
		BigInteger hash = new BigInteger(DeviceUtils.md5Hex(licensee + ";" + auth), 16);
		String digits = String.format(Locale.ROOT, "%014d", hash.mod(BigInteger.TEN.pow(14)));
		int sum = 0;
		for (int i = 0; i < 14; i++) {
			int d = digits.charAt(i) - '0';
			if (i % 2 == 1) {
				d *= 2;
				if (d > 9) d -= 9;
			}
			sum += d;
		}
		return digits + ((10 - sum % 10) % 10);
	}
}
