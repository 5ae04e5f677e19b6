package com.dalvolio.pna.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;
import com.dalvolio.pna.db.DBShare;
import com.dalvolio.pna.emergency.AlertInfoActivity;
import com.dalvolio.pna.receiver.SmsReceiver;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.emergency.PnaStatus;
import app.emergency.PnaStatusHelper;
import net.mellalio.GateMessage;
import net.mellalio.MessageEncoder;

/**
 * Main foreground service: runs the self test, reports the pna status to the gate (through ConnectionService),
 * queues messages for the gate, plays the alarm tone, starts GpsService and receives the gate's SMS.
 */
public class W4sMainService extends Service {
    private static final String TAG = "w4s:MainService";

    public static boolean active = false;
    public static boolean alarmActive = false;
    public static boolean bootCompleted = false;

    private static PowerManager.WakeLock cpuWakeLock = null;
    private static View floatingChatView = null;
    private static View mainOverlayView = null;
    private static Ringtone alertTone = null;
    private static boolean alertMuted = false;
    private static GateMessage statusMessage = null;
    private static PnaStatus statusPending = null;

    private volatile DBShare.ShareBinder db = null;
    private ServiceConnection dbConnection = null;
    private SmsReceiver smsReceiver = null;
    private SensorManager sensorManager = null;
    private final Timer timer = new Timer();

    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                onLocalBroadcast(intent);
            } catch (Throwable t) {
                Log.e(TAG, TAG + " Fehler bei " + intent.getAction() + ": " + t.getClass().getSimpleName() + ":" + t.getMessage());
                t.printStackTrace();
            }
        }
    };

    // battery level and charger for the emergency screen, its start condition and the loss test
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (db == null) return;
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            if (level >= 0 && scale > 0) db.setInt("bat_level", level * 100 / scale);
            db.setBoolean("pna_bat_charging", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        }
    };

    private final SensorEventListener accelListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (db == null || db.getInt("pna_status", -1) != PnaStatus.TEST_BEARING.getCode()) {
                Log.d(TAG, TAG + " Lagetest vorbei: Beschleunigungssensor abgemeldet.");
                sensorManager.unregisterListener(this);
                return;
            }
            Intent intent = new Intent("com.dalvolio.pna.emergency.UPDATE_VIEW");
            intent.putExtra("values", event.values.clone());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * The status message for the gate that ConnectionService sends next, or null.
     */
    public static synchronized GateMessage getToGateSendStatus() {
        return statusMessage;
    }

    /**
     * Reports a new pna status to the gate: it stays pending until the gate answers it with $FRRET.
     */
    public static synchronized void updateStatus(PnaStatus status) {
        GateMessage msg = new GateMessage();
        msg.text = MessageEncoder.frameCommand("FRCMD,_#gateid#_,W4FSOS,," + (System.currentTimeMillis() / 1000) + "," + status.getCode());
        msg.id = -1;
        msg.priority = 1;
        msg.date = new Date();
        statusMessage = msg;
        statusPending = status;
        Log.d(TAG, TAG + " neuer Status für das Gate: " + status);
    }

    public static boolean setCpuWakeLock(boolean on, Context context) {
        try {
            if (cpuWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "w4s:MainService");
            }
            if (on && !cpuWakeLock.isHeld()) {
                cpuWakeLock.acquire();
            } else if (!on && cpuWakeLock.isHeld()) {
                cpuWakeLock.release();
            }
            return true;
        } catch (Throwable t) {
            Log.e(TAG, TAG + " Fehler beim WakeLock (" + on + "): " + t.getClass().getSimpleName());
            return false;
        }
    }

    public static void closeFloatingChatOverlay(WindowManager wm) {
        if (floatingChatView != null) {
            try {
                wm.removeView(floatingChatView);
            } catch (Throwable ignored) {
            }
            floatingChatView = null;
        }
    }

    public static void closeMainOverlay(WindowManager wm) {
        if (mainOverlayView != null) {
            try {
                wm.removeView(mainOverlayView);
            } catch (Throwable ignored) {
            }
            mainOverlayView = null;
        }
    }

    public static synchronized void muteAlertSound() {
        alertMuted = true;
        if (alertTone != null) {
            Log.d(TAG, TAG + " Alarmton aus.");
            alertTone.stop();
            alertTone = null;
        }
    }

    // plays the alarm tone while pna_status is an SOS alarm (until muted)
    private static synchronized void checkAlertSound(Context context, DBShare.ShareBinder db) {
        if (db == null) return;
        boolean sos = PnaStatus.fromCode(db.getInt("pna_status", -1)).isSosAlarm();
        if (sos && !alarmActive) {
            // the alert screen, over the lock screen, as long as the alarm runs
            Intent alertInfo = new Intent(context, AlertInfoActivity.class);
            alertInfo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alertInfo.putExtra("time_of_intent", System.currentTimeMillis());
            context.startActivity(alertInfo);
        }
        alarmActive = sos;
        if (!sos) {
            if (alertTone != null) alertTone.stop();
            alertTone = null;
            alertMuted = false;
        } else if (alertTone == null && !alertMuted) {
            Log.w(TAG, TAG + " SOS Alarm: Alarmton an.");
            alertTone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            if (alertTone != null) {
                if (Build.VERSION.SDK_INT >= 28) alertTone.setLooping(true);
                alertTone.play();
            }
        }
    }

    private void onLocalBroadcast(Intent intent) {
        String action = intent.getAction();
        if ("com.dalvolio.pna.FINISH".equals(action)) {
            Log.d(TAG, TAG + " FINISH: beenden.");
            stopSelf();
        } else if ("com.dalvolio.pna.tcpreceive".equals(action) || "com.dalvolio.pna.smsreceive".equals(action)) {
            String comes = intent.getStringExtra("comes");
            // the gate ends the SOS alarm (tcp or SMS): SOS_DONE keeps the protection on, SOS_DISARM switches it off
            if (comes != null && db != null && PnaStatus.fromCode(db.getInt("pna_status", -1)).isSosAlarm()) {
                if (comes.toUpperCase().contains("SOS_DONE")) setStatus(PnaStatus.SOS_RESET_OK_SENDING);
                else if (comes.toUpperCase().contains("SOS_DISARM")) setStatus(PnaStatus.PNA_UNSCHARF_SOS_DISARM);
            }
            if (comes == null || !comes.startsWith("$FRRET") || intent.getIntExtra("out_id", 0) != -1) return;
            PnaStatus answered;
            synchronized (W4sMainService.class) {
                if (statusMessage == null || !statusMessage.text.equals(intent.getStringExtra("out_text"))) return;
                answered = statusPending;
                statusMessage = null;
                statusPending = null;
            }
            Log.d(TAG, TAG + " Gate hat Status " + answered + " bestätigt.");
            if (db != null && answered.isWaitingForGate() && db.getInt("pna_status", -1) == answered.getCode()) {
                PnaStatus next = PnaStatusHelper.getCurrentStatus(db);
                if (next != answered) setStatus(next);
            }
        } else if ("com.dalvolio.pna.emergency.UI_ACTION".equals(action)) {
            if (db == null) {
                Log.e(TAG, TAG + " UI_ACTION: DB noch nicht verbunden.");
                return;
            }
            int what = intent.getIntExtra("acttion_what", -1);
            Log.d(TAG, TAG + " UI_ACTION " + what);
            switch (what) {
                case 3: // start self test
                    db.setInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode());
                    setStatus(PnaStatusHelper.getCurrentStatus(db));
                    break;
                case 4: // gps test passed
                    setStatus(PnaStatus.PNA_SCHARF);
                    break;
                case 7: // stop test / disarm
                    setStatus(PnaStatus.PNA_UNSCHARF_USER);
                    break;
                case 8: // timer test done
                    setStatus(PnaStatus.TEST_TOTMANN_SENDING);
                    break;
            }
        } else if ("com.dalvolio.pna.gate.SEND".equals(action)) {
            String dart = intent.getStringExtra("dart");
            String msg = intent.getBooleanExtra("langform", false) ? MessageEncoder.wrapChatText(dart) : MessageEncoder.frameCommand(dart);
            if (db != null && msg != null) {
                db.insertToSend(msg, 3, false);
                Log.d(TAG, TAG + " an das Gate eingereiht: " + msg.trim());
            } else {
                Log.e(TAG, TAG + " gate.SEND: nicht gesendet (DB nicht verbunden oder Text leer).");
            }
        }
    }

    private void setStatus(PnaStatus status) {
        Log.d(TAG, TAG + " pna_status = " + status);
        db.setInt("pna_status", status.getCode());
        updateStatus(status);
        if (status == PnaStatus.TEST_BEARING) {
            Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accel == null) {
                Log.e(TAG, TAG + " kein Beschleunigungssensor: Lagetest nicht möglich.");
            } else {
                sensorManager.registerListener(accelListener, accel, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.dalvolio.pna.emergency.UPDATE_VIEW"));
    }

    private void onDbConnected() {
        try {
            smsReceiver = new SmsReceiver(db);
            IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(smsReceiver, smsFilter, Context.RECEIVER_EXPORTED);
            else registerReceiver(smsReceiver, smsFilter);
        } catch (Throwable t) {
            Log.e(TAG, TAG + " Fehler beim Anmelden des SmsReceivers: " + t.getClass().getSimpleName());
            smsReceiver = null;
        }
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        try {
            startService(new Intent(this, GpsService.class));
        } catch (Throwable t) {
            Log.e(TAG, TAG + " Fehler beim Starten des GpsService: " + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    checkAlertSound(W4sMainService.this, db);
                } catch (Throwable t) {
                    Log.e(TAG, TAG + " Fehler beim Alarmton: " + t.getClass().getSimpleName());
                }
            }
        }, 0, 2000);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalvolio.pna.FINISH");
        filter.addAction("com.dalvolio.pna.tcpreceive");
        filter.addAction("com.dalvolio.pna.smsreceive");
        filter.addAction("com.dalvolio.pna.emergency.UI_ACTION");
        filter.addAction("com.dalvolio.pna.gate.SEND");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(localReceiver, filter);

        Intent intent = new Intent();
        intent.setClassName("com.dalvolio.pna", "com.dalvolio.pna.db.DBShare");
        dbConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                db = (DBShare.ShareBinder) iBinder;
                Log.d(TAG, TAG + " DB verbunden.");
                onDbConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                db = null;
            }
        };
        bindService(intent, dbConnection, Service.BIND_AUTO_CREATE);
        Log.d(TAG, TAG + " onCreate fertig.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("W4sMainChannel", "W4sMainChannel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("started_by", W4sMainService.class.getSimpleName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "W4sMainChannel");
        builder.setSmallIcon(R.drawable.launcher_icon);
        builder.setContentTitle("way4fleet Notruf-Dienst");
        builder.setContentText("Dienst läuft");
        builder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE));
        try {
            startForeground(26031975, builder.build());
        } catch (Throwable t) {
            Log.e(TAG, TAG + " Fehler bei startForeground: " + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        active = false;
        timer.cancel();
        muteAlertSound();
        alertMuted = false;
        sensorManager.unregisterListener(accelListener);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(localReceiver);
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Throwable ignored) {
        }
        if (smsReceiver != null) {
            try {
                unregisterReceiver(smsReceiver);
            } catch (Throwable ignored) {
            }
        }
        try {
            unbindService(dbConnection);
        } catch (Throwable ignored) {
        }
        stopService(new Intent(this, GpsService.class));
        Log.d(TAG, TAG + " onDestroy fertig.");
        super.onDestroy();
    }
}
