/*
 * Runs as a sticky foreground service that checks the foreground package every 500 ms. While the
 * kiosk state is HOT, it relaunches MainActivity whenever isForbidden rejects that package.
 * Settings come from a DBShare binder that getDb fetches lazily. Because binding is asynchronous,
 * onStartCommand starts monitoring only when the binder is already present; otherwise
 * onServiceConnected starts it after reading pna_kiosk_ishot. Local broadcasts flip shared flags
 * (sub-settings, Bluetooth coupling, finish), and one Timer thread runs both the polling task and
 * the task that revokes a temporary store allowance.
 */
package com.dalvolio.pna.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;
import com.dalvolio.pna.db.DBShare;

import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * BullyService
 *
 * This persistent service monitors the foreground app. If it's not whitelisted, the service
 * simply brings the main activity to the front. The kiosk mechanism
 * can send a temporary unlock request.
 * */
public class PNAKioskService extends Service
{
    /**
     * Switches the service to TEMP_OFF so the polling task stops checking apps. An int extra
     * sec_to_rearm sets the unlock length in seconds; otherwise a negative tempUnlockMillis falls
     * back to rearmSeconds. Example: sec_to_rearm=30 gives 30000 ms; with no extra and
     * tempUnlockMillis still -1 from startMonitoring, it becomes 1000*900 = 900000 ms. The
     * receiver works through its service field, so that field must point at the service before a
     * broadcast arrives.
     */
    public class BullyReceiver extends BroadcastReceiver
    {
        PNAKioskService service;
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("sec_to_rearm")) service.tempUnlockMillis = 1000*extras.getInt("sec_to_rearm");

            if (service.tempUnlockMillis<0) service.tempUnlockMillis = 1000*service.rearmSeconds;
            service.unlockWindowMillis = 60*1000; // start a 1-min grace period
            service.state = KioskState.TEMP_OFF;

            Log.d("w4s:KioskService", "w4s:KioskService Temporary Unlock for "+service.tempUnlockMillis+" sec");
        }
    }
    /**
     * Re-reads pna_allowed_csv into allowedCsv and allowedPackages on each broadcast, working
     * through its service field just like BullyReceiver.
     */
    public class AllowedAppChangeReceiver extends BroadcastReceiver
    {
        PNAKioskService service;
        @Override
        public void onReceive(Context context, Intent intent)
        {
            service.reloadAllowedPackages();
        }
    }
    /**
     * HOT means each poll enforces the allow list; TEMP_OFF makes each tick do nothing. In this
     * class only startMonitoring sets HOT and only BullyReceiver sets TEMP_OFF.
     */
    private enum KioskState { HOT, TEMP_OFF };

    // revokes the temporary play store permission when it fires
    private class PlaystoreRevokeTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Runs on the Timer thread rather than the main looper, so the revoke and its
            // startActivity call happen off the main thread.
            setPlaystoreAllowed(false);
        }
    }

    /**
     * Period of the monitoring TimerTask; a forbidden app is pushed back within about this long,
     * at the cost of one usage-stats query per tick.
     */
    private final int pollIntervalMillis = 500;

    private ActivityManager activityManager;

    private KioskState state;
    private final int unlockDurationMillis = 60*1000;
    int unlockWindowMillis;
    private int tempUnlockMillis;
    private TimerTask monitorTask;
    private boolean destroyed =false;
    /**
     * Default unlock length in seconds (15 minutes), used by BullyReceiver when no sec_to_rearm
     * extra supplied a value.
     */
    private int rearmSeconds =15*60;
    private TimerTask rearmTask;
    /**
     * Set when an allow_playstore command arrives before the binder or kiosk_playstore_sec is
     * known; onServiceConnected consumes it.
     */
    private boolean playstorePending=false;
    /**
     * While true, isForbidden lets the store packages through; it is cleared on revoke, on a fresh
     * HOT start, on FINISH with update, and in onDestroy.
     */
    private boolean playstoreActive=false;
    private DBShare.ShareBinder db=null;
    /**
     * Keeps getDb from issuing a second bindService while the first binding is pending; only
     * onServiceConnected resets it.
     */
    private boolean dbConnecting=false;
    private ServiceConnection dbConnection=null;
    /**
     * Set by the KIOSK_ALLOW_SUBSETTINGS broadcast; together with inSubSettings it is cleared once
     * the foreground leaves settings.
     */
    public boolean subSettingsAllowed =false;
    public boolean inSubSettings =false;
    BroadcastReceiver subSettingsReceiver =null;

    /**
     * A single Timer, so the poll task and the revoke task run one after another on the same
     * background thread.
     */
    private Timer timer = new Timer();
    /**
     * Null until read from the db; 0 or less means the store allowance is switched off.
     */
    private Integer playstoreSeconds=null;
    private TimerTask playstoreTask =null;
    private BroadcastReceiver finishReceiver =null;
    /**
     * The "init" sentinel marks the allow list as not loaded yet; isForbidden reloads while the
     * value is "init", null or empty.
     */
    private String allowedCsv = "init";
    /**
     * Null until withTelephone has read the db, then cached.
     */
    public Boolean telephoneEnabled=null;
    private String[] allowedPackages=null;
    private String stopSender ="";
    private Handler mainHandler = null;

    boolean btCoupling = false;
    BroadcastReceiver btCouplingReceiver=null;


    /**
     * Splits on commas without trimming, so entries keep surrounding spaces; csvContainsPackage
     * trims on its own. On any failure, including a null binder while binding is pending, both
     * fields keep their previous values.
     */
    private void reloadAllowedPackages()
    {
        try
        {
            allowedCsv = getDb().getString("pna_allowed_csv", "");
            allowedPackages = allowedCsv.split(",");
        }
        catch (Throwable t)
        {
            Log.e("w4s:KioskService", "w4s:KioskService exception on loadUserAllowedPackages: "+t.getClass().getSimpleName());
            t.printStackTrace();
        }
    }

    /**
     * With true, marks the store active, restarts the revoke countdown and brings MainActivity up
     * as a home-category activity. With false, cancels the countdown, writes
     * pna_kiosk_playstore_active=false and also brings MainActivity up. Only the false path writes
     * the db flag.
     */
    private void setPlaystoreAllowed(boolean allow)
    {
        Log.d("w4s:KioskService", "w4s:KioskService setPlayStoreAllowed = "+allow);
        if (allow)
        {
            try
            {
                playstoreActive = true;
                // schedulePlaystoreRevoke multiplies playstoreSeconds, so it must be non-null
                // here; both callers pass true only after checking playstoreSeconds > 0.
                schedulePlaystoreRevoke(); // cancel the old one and reschedule.

                Intent intent = new Intent();
                intent.setClassName("com.dalvolio.pna", MainActivity.class.getName());
                intent.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK is required when starting an activity from a Service context;
                // NO_HISTORY keeps this launch out of the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
                Log.w("w4s:KioskService", "w4s:KioskService setPlaystoreAllowed: startActivity MainActivity");
                startActivity(intent);
                Log.d("w4s:KioskService", "w4s:KioskService started activity MainActivity (ui)..WITH pna_kiosk_playstore_active true");

            }
            catch (Throwable t)
            {
                Log.e("w4s:KioskService", "w4s:KioskService error on setting pna_kiosk_playstore_active to true:"+t.getClass().getSimpleName());
                t.printStackTrace();
            }
        }
        else
        {
            try
            {
                // disable system flag
                playstoreActive = false;
                // Cancelled first so a running countdown cannot fire later and repeat the revoke.
                if (playstoreTask != null) playstoreTask.cancel();
                playstoreTask = null;
                getDb().setBoolean("pna_kiosk_playstore_active", false);

                Intent intent = new Intent();
                Log.w("w4s:KioskService", "w4s:KioskService setPlaystoreAllowed: startActivity MainActivity");
                intent.setClassName("com.dalvolio.pna", MainActivity.class.getName());
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.d("w4s:KioskService", "w4s:KioskService started activity MainActivity (ui)..WITH pna_playstore_active false");
            }
            catch (Throwable t)
            {
                Log.e("w4s:KioskService", "w4s:KioskService error on setting pna_kiosk_playstore_active to false:"+t.getClass().getSimpleName());
                t.printStackTrace();
            }
        }
    }

    /**
     * Channels exist only on API 26 and up; sound and vibration are turned off so the persistent
     * notification stays silent.
     */
    private void createNotificationChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel serviceChannel = new NotificationChannel("ConnectionServiceChannel","HomeShield kiosk bully service", NotificationManager.IMPORTANCE_DEFAULT);
            serviceChannel.setSound(null, null);
            serviceChannel.enableVibration(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Matches any class name containing "dialog" in any case; sClass must not be null. With the
     * empty class name that getForegroundApp supplies, it returns false.
     */
    private boolean isBluetoothPairingDialog(String sClass) {
        if (sClass.toLowerCase().contains("dialog")) return true;

        if (sClass.equals("com.android.settings.bluetooth.BluetoothPairingDialog")) return true;


        return false;
    }

    /**
     * Exact match after trimming each entry, so "a.b, com.x" matches "com.x", but "com.x" does not
     * match "com.x.y". A null csv or pkg gives false, and an empty csv splits to one empty entry
     * that matches no non-empty package.
     */
    private static boolean csvContainsPackage(String csv, String pkg)
    {
        if (csv == null || pkg == null) return false;
        for (String entry : csv.split(","))
        {
            if (entry.trim().equals(pkg)) return true;
        }
        return false;
    }

    /**
     * True means the kiosk must be relaunched. The checks run in order: fixed exceptions, the
     * sub-settings exit side effect, a lazy allow-list load, the settings rules, the telephone
     * rule, own packages, and finally the allow list. A null package counts as allowed.
     */
    private boolean isForbidden(String app, String sClass)
    {
        if (app == null) return false;
        if (app.equalsIgnoreCase("com.google.android.packageinstaller")) return false;
        if (app.equalsIgnoreCase("com.google.android.permissioncontroller")) return false;
        // Store packages pass only while playstoreActive is set by setPlaystoreAllowed(true).
        if (playstoreActive && (app.startsWith("com.google.android.finsky") || app.startsWith("com.android.vending")) )return false;

        // This reset runs before any allow check, so the first poll showing a non-settings package
        // ends the sub-settings allowance. The package installer and permission controller
        // returned above and keep it.
        if (inSubSettings && !app.startsWith("com.android.settings"))
        {
            Log.w("w4s:KioskService", "w4s:KioskService isForbidden: on leaving sub settings: disallow entering settings again.");
            subSettingsAllowed = false;
            inSubSettings = false;
        }

        // Lazy load. If the binder is not bound yet, getDb returns null and the exception is
        // caught, leaving allowedCsv as "" so the next poll tries again.
        if (allowedCsv == null || allowedCsv.length() == 0 || allowedCsv.equals("init"))
        {
            try
            {
                allowedCsv = getDb().getString("pna_allowed_csv", "");
            }
            catch (Throwable t)
            {
                Log.e("w4s:KioskService", "w4s:KioskService error reading pna_allowed_csv: ", t);
                allowedCsv = "";
            }
            Log.d("w4s:KioskService", "w4s:KioskService pna_allowed_csv = "+allowedCsv);
        }

        // Launcher and system UI prefixes are allowed regardless of the allow list.
        if (app.startsWith("com.android.launcher") || app.startsWith("com.android.systemui")) return false; // Super Permanent Allows (hardcoded)
        if (app.startsWith("com.android.settings"))
        {
            // subSettingsAllowed takes precedence over the other settings checks and sets
            // inSubSettings, so the reset above ends the allowance once the user leaves.
            if (subSettingsAllowed)
            {
                // MainActivity wants to step into the sub settings to request spec. permissions
                Log.w("w4s:KioskService", "w4s:KioskService allow sub settings for w4f permission handling.");
                inSubSettings = true;
                return false;
            }
            if (btCoupling) return false; // auto allow
            if (isBluetoothPairingDialog(sClass)) return false; // auto allow when pairing dialog is shown
            // Otherwise settings is blocked unless "com.android.settings" is an entry in the allow
            // list; every package with that prefix is judged by that one entry.
            return !csvContainsPackage(allowedCsv, "com.android.settings");
        }

        // Matches by suffix, so any package ending in dialer, phone or contacts, such as
        // "com.android.dialer", passes when withTelephone returns true.
        if (withTelephone() && (app.endsWith("dialer") || app.endsWith("phone") || app.endsWith("contacts"))) return false; // withTelephone requested: allow Dialer and others

        if (app.startsWith("com.android.settings"))
        {
            if (btCoupling) return false;  // auto allow
            if (isBluetoothPairingDialog(sClass)) return false;
            return !csvContainsPackage(allowedCsv, "com.android.settings");
        }
        // Packages with the app's own prefixes, and the "android" system package, are never
        // forbidden.
        if (app.startsWith("com.dalvolio") ||
            app.startsWith("de.dalvolio") ||
            app.equals("android") )
        {
            return false;
        }

        if (allowedCsv == null || allowedCsv.length() == 0 || allowedCsv.equals("init"))
        {
            try
            {
                allowedCsv = getDb().getString("pna_allowed_csv", "");
            }
            catch (Throwable t)
            {
                Log.e("w4s:KioskService", "w4s:KioskService error reading pna_allowed_csv: ", t);
                allowedCsv = "";
            }

        }

        // Remaining packages are forbidden unless they appear as an exact entry; allowedCsv
        // "com.a,com.b" permits "com.b" but not "com.b.c".
        return !csvContainsPackage(allowedCsv, app);
    }

    /**
     * Registers only once per service instance, since onStartCommand calls this on every start.
     * LocalBroadcastManager delivers only broadcasts sent within this process. The receiver sets
     * subSettingsAllowed, which isForbidden consumes.
     */
    public void registerSubSettingsReceiver()
    {
        if (subSettingsReceiver != null)
        {
            Log.d("w4s:KioskService", "w4s:KioskService registerSubSettingsReceiver already registered");
            return;
        }
        subSettingsReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                subSettingsAllowed = true;
                Log.w("w4s:KioskService", "w4s:KioskService onReceive KIOSK_ALLOW_SUBSETTINGS");
            }
        };
        IntentFilter intentFilter = new IntentFilter("KIOSK_ALLOW_SUBSETTINGS");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(subSettingsReceiver, intentFilter);

        Log.w("w4s:KioskService", "w4s:KioskService registerSubSettingsReceiver NOW registered");
    }

    /**
     * btCoupling stays true from bt_coupling_start until bt_coupling_end and lets every settings
     * screen through in isForbidden. The receiver is registered once and unregistered in
     * onDestroy.
     */
    public void registerBtCouplingReceiver()
    {
        if (btCouplingReceiver != null) return;

        btCouplingReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals("bt_coupling_start"))
                {
                    Log.d("w4s:KioskService", "w4s:KioskService receiving bt_coupling_start");
                    btCoupling = true;
                }
                if (intent.getAction().equals("bt_coupling_end"))
                {
                    Log.d("w4s:KioskService", "w4s:KioskService receiving bt_coupling_end");
                    btCoupling = false;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("bt_coupling_start");
        intentFilter.addAction("bt_coupling_end");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(btCouplingReceiver, intentFilter);
    }

    /**
     * Cancels any pending revoke so repeated allow commands restart the countdown instead of
     * stacking. A cancelled TimerTask cannot be scheduled again, so a new instance is made each
     * time. Example: playstoreSeconds 120 fires the revoke after 120000 ms.
     */
    public void schedulePlaystoreRevoke()
    {
        if (playstoreTask != null) playstoreTask.cancel();
        playstoreTask = new PlaystoreRevokeTask();
        timer.schedule(playstoreTask, playstoreSeconds*1000L); // ms
    }

    /**
     * The service is start-only; returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.e("w4s:KioskService", "w4s:KioskService onBind! Error?");
        return null;
    }
    /**
     * stopSender gets a placeholder when no stop intent filled it in. The store flag is written
     * only if the binder is still held, since calling getDb here would start a new binding. Poll,
     * revoke and rearm tasks are cancelled, the Bluetooth and finish receivers are unregistered,
     * and the db binding is released.
     */
    @Override
    public void onDestroy()
    {
        destroyed = true;
        if (stopSender == null || stopSender.equals("")) stopSender = "android OS (?)";

        if (monitorTask != null)
        {
            try { monitorTask.cancel();}
            catch (Throwable t) {}
            monitorTask = null;
        }
        if (playstoreTask != null)
        {
            try
            {
                playstoreTask.cancel();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        playstoreActive=false;

        if (playstoreTask != null) playstoreTask.cancel();
        playstoreTask = null;
        try
        {
            if (db != null) db.setBoolean("pna_kiosk_playstore_active", false);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        if (rearmTask != null)
        {
            try
            {
                rearmTask.cancel();
                rearmTask = null;
            }
            catch (Throwable t) {}
        }

        if (btCouplingReceiver != null)
        {
            try { LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(btCouplingReceiver); }
            catch (Throwable t) {}
        }
        btCouplingReceiver = null;

        Log.d("w4s:KioskService", "w4s:KioskService *onDestroy*");

        if (finishReceiver != null)
        {
            try { LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver); }
            catch (Throwable t) {}
        }
        finishReceiver =null;

        if (dbConnection != null)
        {
            try { unbindService(dbConnection); } catch (Throwable t) { t.printStackTrace(); }
        }
        dbConnection = null;
    }

    /**
     * Goes foreground first so the service may keep running. It then either handles an
     * allow_playstore command or, on a plain start with no poll task, clears any leftover store
     * allowance. START_STICKY lets the system recreate the service with a null intent, which takes
     * the plain-start branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("w4s:KioskService", "w4s:KioskService onStartCommand: waiting for db connection");
        Notification notification = buildForegroundNotification();
        startForeground(18061939, notification);
        registerSubSettingsReceiver();

        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());

        if (intent != null && intent.hasExtra("allow_playstore"))
        {
             // The first getDb call may only start binding and return null; the command is then
             // kept in playstorePending.
             if (getDb() != null)
             {
                 if (playstoreSeconds == null)
                 {
                     try
                     {
                         playstoreSeconds = getDb().getInt("kiosk_playstore_sec", 0);
                     }
                     catch (Throwable t)
                     {
                         Log.e("w4s:KioskService", "w4s:KioskService ");
                         t.printStackTrace();
                     }
                 }
                 if (playstoreSeconds != null)
                 {
                     // A kiosk_playstore_sec of 0 or less means the feature is off, so the command
                     // is dropped and the store is revoked.
                     if  (playstoreSeconds <= 0)
                     {
                         setPlaystoreAllowed(false);
                         playstorePending = false;
                         Log.w("w4s:KioskService", "w4s:KioskService onReceive allow playstore: funktion is disabled in KMP. Ignoring command!");
                     }
                     else
                     {
                         Log.d("w4s:KioskService", "w4s:KioskService allow playstore command received. starting countdown");
                         setPlaystoreAllowed(true);
                     }
                 }
                 else playstorePending = true; // process this when playstoresek was fetched from db connection
             }
             else playstorePending = true; // db not yet connected: process this in onServiceConnected
        }
        else
        {
            // No monitorTask means the kiosk is starting fresh, so a store allowance left in the
            // db from an earlier run is cleared.
            if (monitorTask == null)
            {
                if (getDb() != null)
                {
                    Log.d("w4s:KioskService", "w4s:KioskService kiosk gets hot! resetting playstore variable in db");
                    playstoreActive = false;
                    if (playstoreTask != null) playstoreTask.cancel();
                    playstoreTask = null;
                    try
                    {
                        getDb().setBoolean("pna_kiosk_playstore_active", false);
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
            }
        }
        // Without a binder, monitoring is left for onServiceConnected to start.
        if (getDb() != null) startMonitoring();

        return START_STICKY;
    }

    /**
     * Registers the Bluetooth and finish receivers once, loads the allow list if it is missing,
     * then resets tempUnlockMillis to -1 and the state to HOT, ending any temporary unlock. Called
     * from both onStartCommand and onServiceConnected.
     */
    public void startMonitoring()
    {
        Log.d("w4s:KioskService", "w4s:KioskService ***  BullyService started  ***");
        registerBtCouplingReceiver();

        if (activityManager == null) activityManager = (ActivityManager)getBaseContext().getSystemService(ACTIVITY_SERVICE);

        if (finishReceiver == null)
        {
            finishReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Only FINISH broadcasts with update=true act: they clear the store allowance
                    // and stop the service. All others are ignored.
                    if (intent.getBooleanExtra("update", false))
                    {
                        playstoreActive = false;
                        if (playstoreTask != null) playstoreTask.cancel();
                        playstoreTask = null;
                        try
                        {
                            getDb().setBoolean("pna_kiosk_playstore_active", false);
                        }
                        catch (Throwable t)
                        {
                            Log.e("w4s:KioskService", "w4s:KioskService updateBeginReceiver error setting pna_kiosk_playstore_active to false.");
                            t.printStackTrace();
                        }
                        stopSelf();
                    }
                }
            };

            IntentFilter finishFilter = new IntentFilter();
            finishFilter.addAction("com.dalvolio.pna.FINISH");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver, finishFilter);

            Log.d("w4s:KioskService", "w4s:KioskService FINISH receiver registered");
        }

        // A successful load always yields at least one element, because split returns one entry
        // even for "".
        if (allowedPackages == null || allowedPackages.length < 1) reloadAllowedPackages();

        tempUnlockMillis = -1;
        state = KioskState.HOT;

        if (monitorTask == null)
        {
            monitorTask = new TimerTask()
            {
                @Override
                public void run() {

                    // In TEMP_OFF each tick returns without querying usage stats until
                    // startMonitoring sets HOT again.
                    if (state == KioskState.HOT)
                    {
                        String[] result = getForegroundApp();
                        String sApp = result[0];
                        String sClass = result[1];
                        // sClass is always "" here, since getForegroundApp fills in only the
                        // package.
                        if (isForbidden(sApp, sClass))
                        {
                            Log.d("w4s:KioskService", "w4s:KioskService "+sApp+" class: "+sClass+" forbidden >> startActivity MainActivity");

                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_MAIN);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // An explicit component with NEW_TASK brings the kiosk UI to the front
                            // from the timer thread. This repeats every poll while the forbidden
                            // app remains the most recent usage entry.
                            i.setComponent(new ComponentName("com.dalvolio.pna", "com.dalvolio.pna.MainActivity"));

                            PNAKioskService.this.startActivity(i);
                        }

                    }
                }
            };
        }


        // A delay of 0 makes the first check run at once. Scheduling an already scheduled task
        // throws IllegalStateException, which the catch absorbs, so repeated calls keep a single
        // polling schedule.
        try { timer.schedule(monitorTask, 0, pollIntervalMillis); }
        catch (Throwable t) {}
    }

    /**
     * Overrides Context.stopService, so it runs only when code calls it on this instance. It
     * records the intent_sender extra for onDestroy's log, cancels the poll task, unregisters the
     * finish receiver and reports true.
     */
    @Override
    public boolean stopService(Intent intent)
    {
        destroyed = true;
        if (intent.hasExtra("intent_sender")) stopSender = intent.getExtras().getString("intent_sender");

        if (monitorTask != null)
        {
            monitorTask.cancel();
            monitorTask = null;
        }

        Log.d("w4s:KioskService", "w4s:KioskService *Service stopped*");

        if (finishReceiver != null)
        {
            try { LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver); }
            catch (Throwable t) {}
        }
        return true;
    }

    /**
     * Returns the cached binder or null. With no binder, the first call starts an asynchronous
     * bindService and returns null; later calls return null without rebinding until
     * onServiceConnected stores the binder. Every caller must therefore handle null.
     */
    public DBShare.ShareBinder getDb()
    {
        if (db == null && dbConnecting==false)
        {
            dbConnecting = true;
            dbConnection = new ServiceConnection()
            {
                @Override public void onServiceConnected(ComponentName name, IBinder service)
                {
                    // After connecting, this reads kiosk_playstore_sec, resolves any pending allow
                    // command, then checks pna_kiosk_ishot to either start monitoring or stop the
                    // service. So a service started while the kiosk is not marked hot ends itself
                    // once the db is reachable.
                    dbConnecting = false;
                    db = (DBShare.ShareBinder) service;
                    Log.d("w4s:KioskService", "w4s:KioskService db connected.");
                    try
                    {
                        playstoreSeconds = getDb().getInt("kiosk_playstore_sec", 0);
                        // Seconds above 0 with nothing pending change nothing; 0 or less revokes
                        // the store whether or not a command was pending.
                        if (playstoreSeconds > 0 && playstorePending)
                        {
                            Log.d("w4s:KioskService", "w4s:KioskService onDbConnect: allow playstore for "+playstoreSeconds+" seconds.");
                            playstorePending=false;
                            setPlaystoreAllowed(true);
                        }
                        else if (playstoreSeconds <= 0)
                        {
                            Log.d("w4s:KioskService", "w4s:KioskService onDbConnect: ignore allow playstore command: kiosk_playstore_sec <=0");
                            setPlaystoreAllowed(false);
                            playstorePending=false;
                        }
                    }
                    catch (Throwable t)
                    {
                        Log.w("w4s:KioskService", "w4s:KioskService unable to read iAllowPlaystoreSek from db. Deaktivating that function (use 0)");
                        playstoreSeconds = 0;
                    }

                    try
                    {
                        boolean bRestart = getDb().getBoolean("pna_kiosk_ishot", false);
                        if (bRestart == true) startMonitoring();
                        else
                        {
                            Log.d("w4s:KioskService", "w4s:KioskService db connection ready but pna_kiosk_ishot = false. Terminating self");
                            stopSelf();
                        }
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
                @Override public void onServiceDisconnected(ComponentName name)
                {
                    // db goes back to null while dbConnecting stays false, so the next getDb call
                    // binds again.
                    db = null;
                }
            };
            Intent intent = new Intent();
            intent.setClassName("com.dalvolio.pna", "com.dalvolio.pna.db.DBShare");

            try
            {
                bindService(intent, dbConnection, Context.BIND_AUTO_CREATE);
            }
            catch (Throwable t)
            {
                Log.e("w4s:KioskService", "w4s:KioskService exception in BINDER_RESTART handler.");
            }
        }
        return db;
    }

    /**
     * Treats the package with the latest lastTimeUsed among the last minute's stats as the
     * foreground app. Without usage-access permission the list comes back empty and the package is
     * "". Entries with equal timestamps overwrite earlier ones in the TreeMap. Example: A used at
     * t=100 and B at t=250 gives B.
     */
    public String[] getForegroundApp()
    {
        String currentApp = "";
        final UsageStatsManager usage = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -1);
        long start = cal.getTimeInMillis();
        Calendar cale = Calendar.getInstance();
        long end = cale.getTimeInMillis();
        List<UsageStats> usageStats = usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, end);

        if (usageStats != null  && !usageStats.isEmpty())
        {
            SortedMap<Long, UsageStats> ss = new TreeMap<>();
            for (UsageStats usageStat : usageStats)
            {
                ss.put(usageStat.getLastTimeUsed(), usageStat);
            }
            UsageStats last = ss.get(ss.lastKey());
            if (!ss.isEmpty())
            {
                currentApp = last.getPackageName();
            }
        }

        return new String[] {currentApp , ""};
    }


    /**
     * On API 26 and up the builder needs a channel id, and the channel is created before build.
     * Tapping the notification opens MainActivity through an immutable PendingIntent.
     */
    public Notification buildForegroundNotification()
    {
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder = new NotificationCompat.Builder(getApplicationContext(), "ConnectionServiceChannel");
            createNotificationChannel();
        }
        else builder = new NotificationCompat.Builder(getApplicationContext());

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        builder.setSmallIcon(R.drawable.ic_kiosk_notification);
        builder.setContentTitle("HomeShield Kiosk");
        builder.setContentText("HomeShield verdrängt unerwünschte Apps");
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }


    /**
     * Reads once and caches the result. Telephone is allowed when pna_tel_btn is true (default
     * true), or when it is false but pna_sos_tel is non-blank and does not start with "none". If
     * the first read throws, for example with a null binder, it returns true without caching, so
     * the next call retries. If only the second read throws, false stays cached.
     */
    public boolean withTelephone()
    {
        if (telephoneEnabled == null)
        {
            try
            {
                telephoneEnabled = getDb().getBoolean("pna_tel_btn", true);
                if (telephoneEnabled == false)
                {
                    String sSosTel = getDb().getString("pna_sos_tel", "none");
                    if (sSosTel != null && sSosTel.trim().length() > 0 && !sSosTel.trim().startsWith("none")) telephoneEnabled = true;
                }
            }
            catch (Throwable t)
            {
                Log.e("w4s:KioskService", "w4s:KioskService error reading pna_tel_btn / pna_sos_tel: ", t);
            }

            if (telephoneEnabled == null)
            {
                Log.e("w4s:KioskService", "w4s:KioskService withTelephone returns null from db! Presume true and continue");
                return true;
            }
            else
            {
                Log.d("w4s:KioskService", "w4s:KioskService tel function needed: allow all dialer/phone/contacts apps");
                return telephoneEnabled;
            }
        }
        return telephoneEnabled;
    }








}
