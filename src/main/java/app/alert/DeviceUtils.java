package app.alert;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.util.Log;

import com.dalvolio.pna.services.PNAKioskService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

public abstract class DeviceUtils {

	/** MD5 of the UTF-8 bytes as 32 lower-case hex digits (compared with pna_unlock_pw) */
	public static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 255));
			}
			return sb.toString();
		} catch (Throwable t) {
			Log.e("w4s:DeviceUtils", "w4s:DeviceUtils md5 error: " + t.getMessage());
			return "";
		}
	}

	/** package of the default HOME app; "android" (the resolver) when there is no default */
	public static String getDefaultLauncherPackage(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (info != null && info.activityInfo != null && info.activityInfo.packageName != null) {
				return info.activityInfo.packageName;
			}
		} catch (Throwable t) {
			Log.e("w4s:DeviceUtils", "w4s:DeviceUtils error resolving default launcher: " + t.getMessage());
		}
		return "android";
	}

	public static boolean isKioskServiceRunning(Context context) {
		List<ActivityManager.RunningServiceInfo> services = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(99);
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service.getClassName().equals(PNAKioskService.class.getName())) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasUsageStatsPermission(Context context) {
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
		return mode == AppOpsManager.MODE_ALLOWED;
	}
}
