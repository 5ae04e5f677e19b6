/*
 * Looks up Android string resources by name at runtime, returning a caller-given fallback when the
 * context or name is missing or no such resource exists. getSettingDisplayName builds the lookup
 * name by appending "_display" to a setting name.
 */
package app.alert;

import android.content.Context;

public abstract class ResourceStrings {

	public static String getStringByResourceName(Context ctx, String fullResourceName, String fallback) {
	    if (ctx == null) {
	        android.util.Log.e("getStringByResourceName", "getStringByResourceName error: context is null. returning fallback");
	        return fallback;
	    }
		if (fullResourceName == null || fullResourceName.trim().length() == 0) {
	        android.util.Log.e("getStringByResourceName", "getStringByResourceName error: fullResourceName is null/empty. returning fallback");
			return fallback;
		}

	    // getIdentifier returns 0 when no string resource has this name in the app's package.
	    int resId = ctx.getResources().getIdentifier(fullResourceName, "string", ctx.getPackageName());
	    if (resId <= 0) {
	        return fallback;
	    }

	    return ctx.getResources().getString(resId);
	}
	
	/**
	 * E.g. "volume" looks up "volume_display"; invalid input returns settingName itself, not the
	 * fallback.
	 */
	public static String getSettingDisplayName(Context ctx, String settingName, String fallback) {
		if(ctx==null || settingName==null || settingName.trim().length()==0) {
			android.util.Log.e("getSettingDisplayName", "getSettingDisplayName error: context is null. returning provided setting name");
			return settingName;
		} else {
			return getStringByResourceName(ctx, settingName+"_display", fallback);
		}
	}
}
