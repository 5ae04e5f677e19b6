/*
 * An Android service that owns one DataHelper and exposes its settings and message-table
 * operations to bound clients through an inner Binder. onCreate builds the DataHelper with a host
 * object whose getDatabase returns this service's binder, so the helper sees the same binder and
 * context that clients use, and onDestroy closes it. Each ShareBinder method forwards one-to-one
 * to the DataHelper field, so a call made before onCreate or after onDestroy reaches a null or
 * closed helper.
 */
package com.dalvolio.pna.db;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import app.data.DataHelper;
import host.AppHost;
import net.mellalio.GateMessage;
import com.dalvolio.pna.services.GpsService;

import java.util.List;
import java.util.Map;

public class DBShare extends Service {

	/**
	 * Public and null until onCreate; every binder method dereferences it at call time.
	 */
	public DataHelper database = null;
	/**
	 * Created with the service instance, so the host built in onCreate already finds a non-null
	 * binder.
	 */
	private ShareBinder binder = new ShareBinder();

	/**
	 * Host passed to DataHelper; getGpsBinder always returns null here, so the helper gets no GPS
	 * binder through this host.
	 */
	public AppHost createServiceHost() {
		return new AppHost() {
			@Override
			public Context getContext() {
				return DBShare.this;
			}

			@Override
			public DBShare.ShareBinder getDatabase() {
				return binder;
			}

			@Override
			public GpsService.GpsBinder getGpsBinder() {
				return null;
			}
		};
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Replaces a missing or dead binder; because the host's getDatabase reads the field on
		// each call, a new instance is also what the helper sees from then on.
		if (binder == null || !binder.isBinderAlive()) binder = new ShareBinder();
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs after super.onCreate so the service context is ready when DataHelper receives it
		// through the host.
		database = new DataHelper(createServiceHost());

		Log.d("w4s:DBShare", "w4s:DBShare onCreate finished: " + this.toString());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Ignores the intent; START_STICKY asks the system to recreate the service after its
		// process is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The helper is closed here, so any binder call that arrives afterwards works on a closed
		// DataHelper.
		database.close();
		Log.d("w4s:DBShare", "w4s:DBShare onDestroy finished: " + this.toString());
	}

	/**
	 * Inner, non-static class, so each method reads the enclosing service's current database field
	 * instead of holding its own reference.
	 */
	public class ShareBinder extends Binder {
		public void putSettingFull(String key, String infotext, int visible, int layout, String value) {
			database.setSettingInfo(key, infotext, visible, layout, value);
		}

		public void putSetting(String key, String value) {
			database.setStringSetting(key, value);
		}

		public void setReadStatus(int id, String read) {
			database.updateMsg(id, read);
		}

		public int clearAllChats () {
			return database.clearAllChats();
		}

		public int deleteFromTable (String table) {
			return database.deleteFromTable(table);
		}

		public int deleteFromSendById (int id) {
			return database.deleteFromSendById(id);
		}

		public void deleteMsgById (int id, String table) {
			database.deleteMsgById(id, table);
		}

		public List getEntries () {
			return database.getAllVisibleSettings();
		}

		public boolean getBoolean (String key, boolean defValue) {
			return database.getBoolSetting(key, defValue);
		}

		public float getFloat (String key, float defValue) {
			return database.getFloatSetting(key, defValue);
		}

		public int getInt (String key, int defValue) {
			return database.getIntSetting(key, defValue);
		}

		public long getLong (String key, long defValue) {
			return database.getLongSetting(key, defValue);
		}

		public String getString (String key, String defValue) {
			return database.getStringSetting(key, defValue);
		}

		public GateMessage getToSend () {
			return database.getToSend();
		}

		public Map getToSendByContains (String pattern) {
			return database.getToSendByContains(pattern);
		}

		public void insertMsgIn(String text, String pos, long timeInMilli, String read, int chatId) {
			database.insertMsgIn(text, pos, timeInMilli, read, chatId);
		}

		public void insertMsgOut(String table, int senderId, String text, String pos, long timeInMilli) {
			database.insertMsgOut(table, senderId, text, pos, timeInMilli);
		}

		public void insertToSend(String text, int prio, boolean useAlert) {
			database.insertToSend(text, prio, useAlert);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			try {
				return super.onTransact(code, data, reply, flags);
			} catch (Throwable t) {
				Log.e("DB STUB", "DB STRUB Unexpected exception", t);
				throw new RemoteException(t.getMessage());
			}
		}

		public int resetPredefined(boolean settingsOnly, String predefined) {
			return database.resetPredefined(settingsOnly, predefined);
		}

		public List selectAll(String msgType, int chatId) {
			return database.selectAll(msgType,  chatId);
		}

		public List selectAllOut() {
			return database.selectAllOut();
		}

		public List selectAllPredefined() {
			return database.selectAllPredefined();
		}

		public String selectMsgIn(int id) {
			return database.selectMsgIn(id);
		}

		public String selectMsgOut(int id, String table) {
			return database.selectMsgOut(id, table);
		}

		public int selectNewestMsgId() {
			return database.selectNewestMsgId();
		}

		public void setBoolean (String key, boolean value) {
			database.setBoolSetting(key, value);
		}

		public void setFloat (String key, float value) {
			database.setFloatSetting(key, value);
		}

		public void setInt (String key, int value) {
			database.setIntSetting(key, value);
		}

		public void setLong (String key, long value) {
			database.setLongSetting(key, value);
		}
	}
}
