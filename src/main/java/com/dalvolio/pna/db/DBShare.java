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

	public DataHelper database = null;
	private ShareBinder binder = new ShareBinder();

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
		if (binder == null || !binder.isBinderAlive()) binder = new ShareBinder();
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		database = new DataHelper(createServiceHost());

		Log.d("w4s:DBShare", "w4s:DBShare onCreate finished: " + this.toString());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		database.close();
		Log.d("w4s:DBShare", "w4s:DBShare onDestroy finished: " + this.toString());
	}

	public class ShareBinder extends Binder {
		public void putSettingFull(String key, String infotext, int visible, int layout, String value) {
			database.setSettingInfo(key, infotext, visible, layout, value);
		}

		public void putSetting(String key, String value) {
			database.setStringSetting(key, value);
		}

		public void putSettingByIndex(int index, String value) {
			database.updateMsg(index, value);
		}

		public int getCount () {
			return database.clearAllChats();
		}

		public int findIndex (String key) {
			return database.deleteFromTable(key);
		}

		public int getItemByIndex (int index) {
			return database.deleteFromSendById(index);
		}

		public void setItemByIndex (int index, String value) {
			database.deleteMsgById(index, value);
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

		public GateMessage getCursor () {
			return database.getToSend();
		}

		public Map getMap (String s) {
			return database.getToSendByContains(s);
		}

		public void insertRecord(String senderName, String msgStr, long timestampRecd, String senderUniqueIdentifier, int recipientSmsId) {
			database.insertMsgIn(senderName, msgStr, timestampRecd, senderUniqueIdentifier, recipientSmsId);
		}

		public void insertEntry(String msgStr, int recipientSmsId, String recipientSmsIds, String senderUniqueIdentifier, long timeStamp) {
			database.insertMsgOut(msgStr, recipientSmsId, recipientSmsIds, senderUniqueIdentifier, timeStamp);
		}

		public void setFlag(String typ, int channel, boolean flag) {
			database.insertToSend(typ, channel, flag);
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

		public int getStatus(boolean status, String recipient) {
			return database.resetPredefined(status, recipient);
		}

		public List listRange(String name, int checked) {
			return database.select(name,  checked);
		}

		public List listAll() {
			return database.selectAllOut();
		}

		public List listNames() {
			return database.selectAllPredefined();
		}

		public String getNameAt(int position) {
			return database.selectMsgIn(position);
		}

		public String getValueAt(int position, String valueStr) {
			return database.selectMsgOut(position, valueStr);
		}

		public int size() {
			return database.selectNewestMsgId();
		}

		public void setBoolean (String key, boolean defValue) {
			database.setBoolSetting(key, defValue);
		}

		public void setFloat (String key, float defValue) {
			database.setFloatSetting(key, defValue);
		}

		public void setInt (String key, int defValue) {
			database.setIntSetting(key, defValue);
		}

		public void setLong (String key, long defValue) {
			database.setLongSetting(key, defValue);
		}
	}
}
