package app.alert;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvolio.pna.db.DBShare;

import java.io.IOException;
import java.util.HashMap;

import host.AppHost;

/**
 * Loads this device's settings from the licence server (same form as LogIn's LoginTask, order=settings)
 * in a background thread. The answer "success" is followed by lines TYPE,KEY,VALUE (TYPE = S|I|F|B, as in
 * SmsReceiver's ##setset##); each is written to the settings. Afterwards the local broadcast
 * com.dalvolio.pna.KMP_RESULT carries set_what = "success" or the refusal.
 */
public class SettingsLoader {

	private static final String TAG = "w4s:SettingsLoader";
	private static final String URL = "http://admin.licensing.example/Login/DeviceLogin.ashx";

	private final AppHost host;
	private final Context context;
	private volatile boolean cancelled = false;
	private final Thread thread;

	public SettingsLoader(AppHost host, String licensee, String auth, String deviceId, boolean fromSettingsScreen) {
		this.host = host;
		Context ctx = host.getContext();
		this.context = ctx == null ? null : ctx.getApplicationContext();
		final HashMap<String, String> postParams = new HashMap<>();
		postParams.put("kdnr", licensee);
		postParams.put("fzg", auth);
		postParams.put("imei", deviceId);
		postParams.put("order", "settings");
		Log.d(TAG, TAG + " loading settings for kdnr=" + licensee + " fzg=" + auth + " ID=" + deviceId + " fromSettingsScreen=" + fromSettingsScreen);
		thread = new Thread(() -> load(postParams), "SettingsLoader");
		thread.start();
	}

	public void cancelDownload() {
		Log.w(TAG, TAG + " download cancelled");
		cancelled = true;
		thread.interrupt();
	}

	private void load(HashMap<String, String> postParams) {
		String result;
		try {
			String response = new FormPoster().postForm(URL, postParams);
			if (cancelled) return;
			response = response.trim();
			if (response.startsWith("success")) {
				result = applySettings(response);
			} else {
				Log.e(TAG, TAG + " settings refused: " + response);
				result = response;
			}
		} catch (IOException e) {
			Log.e(TAG, TAG + " no connection to the settings server: " + e.getClass().getSimpleName() + " " + e.getMessage());
			result = "no_server";
		} catch (Throwable t) {
			Log.e(TAG, TAG + " error loading settings: " + t.getClass().getSimpleName(), t);
			result = "error";
		}
		if (cancelled) return;
		if (context == null) {
			Log.e(TAG, TAG + " no context, result not sent: " + result);
			return;
		}
		Intent intent = new Intent("com.dalvolio.pna.KMP_RESULT");
		intent.putExtra("set_what", result);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/** writes the lines after "success"; returns "success" or "no_db" */
	private String applySettings(String response) {
		DBShare.ShareBinder db = host.getDatabase();
		if (db == null) {
			Log.e(TAG, TAG + " settings received but the database is not bound");
			return "no_db";
		}
		String[] lines = response.split("\r?\n");
		int count = 0;
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0) continue;
			String[] parts = line.split(",", 3);
			if (parts.length < 3 || parts[0].length() != 1 || parts[1].length() == 0) {
				Log.e(TAG, TAG + " ignoring malformed setting line: " + line);
				continue;
			}
			try {
				if (parts[0].equalsIgnoreCase("S")) {
					db.putSetting(parts[1], parts[2]);
				} else if (parts[0].equalsIgnoreCase("I")) {
					db.setInt(parts[1], Integer.parseInt(parts[2].trim()));
				} else if (parts[0].equalsIgnoreCase("F")) {
					db.setFloat(parts[1], Float.parseFloat(parts[2].trim()));
				} else if (parts[0].equalsIgnoreCase("B")) {
					String v = parts[2].trim();
					if (v.equals("0") || v.equals("false") || v.equals("off") || v.equals("aus")) {
						db.setBoolean(parts[1], false);
					} else if (v.equals("1") || v.equals("true") || v.equals("on") || v.equals("an")) {
						db.setBoolean(parts[1], true);
					} else {
						Log.e(TAG, TAG + " unknown bool value: " + line);
						continue;
					}
				} else {
					Log.e(TAG, TAG + " unknown setting type: " + line);
					continue;
				}
				count++;
			} catch (Throwable t) {
				Log.e(TAG, TAG + " error writing setting " + line + ": " + t.getClass().getSimpleName());
			}
		}
		Log.w(TAG, TAG + " settings written: " + count);
		return "success";
	}
}
