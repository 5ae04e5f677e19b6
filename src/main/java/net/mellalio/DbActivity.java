/*
 * Base activity that binds on demand to three bound services (a database share, a GPS service and
 * a connection service) and caches the binder each one returns. Each getter returns the cached
 * binder. If there is none, it starts a bind and returns null until the asynchronous
 * onServiceConnected callback stores the binder; a bind left unanswered for more than 3000 ms is
 * started again. onStart binds only the database service, and onStop unbinds all three and clears
 * their binders. getImei reads a device ID through the database binder and, when none is found,
 * asks for a permission or opens the login screen.
 */
package net.mellalio;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import app.alert.LicenceChecker;

import com.dalvolio.pna.LogIn;
import com.dalvolio.pna.db.DBShare;
import com.dalvolio.pna.services.ConnectionService;
import com.dalvolio.pna.services.GpsService;

public abstract class DbActivity extends FragmentActivity {

    /**
     * Binder from DBShare: null until onServiceConnected stores it, and null again after a
     * disconnect or onStop.
     */
    private DBShare.ShareBinder dbService = null;
    /**
     * True while a bind request is outstanding, so that repeated getter calls do not issue a
     * second bindService; cleared by the callback or by the 3000 ms timeout.
     */
    private boolean dbBinding = false;
    /**
     * Wall-clock time of the last DB bind request, 0 before the first one; the getter compares it
     * against 3000 ms to decide on a rebind.
     */
    private long dbBindStart = 0L;
    /**
     * The same binder, flag and timestamp trio, first for GpsService and then for
     * ConnectionService.
     */
    private GpsService.GpsBinder gpsService = null;

    private boolean gpsBinding = false;
    private long gpsBindStart = 0L;
    private ConnectionService.LocalBinder commuService = null;
    private boolean commuBinding = false;
    private long commuBindStart = 0L;
    /**
     * Connections currently registered with bindService, kept so the next rebind and onStop can
     * unbind them; null when nothing is bound.
     */
    private ServiceConnection dbConnection = null;
    private ServiceConnection gpsConnection = null;
    private ServiceConnection commuConnection = null;

    /**
     * These static setters let the anonymous ServiceConnection callbacks write the private state
     * of the enclosing activity.
     */
    static void setCommuService(DbActivity activity, ConnectionService.LocalBinder binder) {
        activity.commuService = binder;
    }

    static void setCommuBinding(DbActivity activity, boolean v) {
        activity.commuBinding = v;
    }

    static void setDbBinding(DbActivity activity, boolean v) {
        activity.dbBinding = v;
    }

    static void setDbService(DbActivity activity, DBShare.ShareBinder service) {
        activity.dbService = service;
    }

    static void setGpsService(DbActivity activity, GpsService.GpsBinder service) {
        activity.gpsService = service;
    }

    static void setGpsBinding(DbActivity activity, boolean v) {
        activity.gpsBinding = v;
    }

    /**
     * Lazily binds ConnectionService and returns its binder, which is null until the asynchronous
     * connection arrives, so callers must handle null and call again later.
     */
    public ConnectionService.LocalBinder getCommuService() {
        // Example: a bind started at t=10000 and still unanswered at t=13500 is 3500 ms old, more
        // than 3000, so the flag is cleared and the block below rebinds in this same call; at
        // t=12000 the bind would still be awaited.
        if (commuService == null && commuBindStart != 0L && System.currentTimeMillis() - commuBindStart > 3000L) {
            Log.e("w4s:ThemedActivity", "w4s:ThemedActivity dhelp has not been bound after " + (System.currentTimeMillis() - commuBindStart) + "ms. Rebind!");
            commuBinding = false;
        }
        if (commuService == null && !commuBinding) {
            Log.v("w4s:ThemedActivity", "w4s:ThemedActivity initCommu..");
            commuBindStart = System.currentTimeMillis();
            // Explicit intent naming the service class, with the caller class name added as an
            // extra.
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), ConnectionService.class);
            intent.putExtra("caller", DbActivity.class.getName());
            try {
                // A failure to unbind is only logged, so a connection that was already released
                // does not stop the rebind.
                if (commuConnection != null) { try { unbindService(commuConnection); } catch (Throwable e) { Log.e("w4s:ThemedActivity", "w4s:ThemedActivity error unbinding COMMU"); } }
                commuConnection = new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        Log.d("w4s:ThemedActivity", "w4s:ThemedActivity GPS onServiceConnect");
                        // Storing the binder and clearing the flag ends the pending state, so the
                        // next getter call returns the binder directly.
                        DbActivity.setCommuService(DbActivity.this, (ConnectionService.LocalBinder) binder);
                        DbActivity.setCommuBinding(DbActivity.this, false);
                    }

                    public void onServiceDisconnected(ComponentName name) {
                        // Only the binder is cleared; since the flag is already false, the next
                        // getter call starts a fresh bind.
                        DbActivity.setCommuService(DbActivity.this, null);
                    }
                };
                // Android 14+ also allows the service to start activities
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? Service.BIND_AUTO_CREATE | Context.BIND_ALLOW_ACTIVITY_STARTS : Service.BIND_AUTO_CREATE;
                try {
                    // The boolean result of bindService is not checked; only a thrown exception
                    // clears the flag, so a refused bind is retried after the 3000 ms timeout.
                    bindService(intent, commuConnection, flags);
                    commuBinding = true;
                } catch (Throwable e) {
                    commuBinding = false;
                    Log.e("w4s:ThemedActivity", "w4s:ThemedActivity error binding gps: ", e);
                    e.printStackTrace();
                }
            } catch (Throwable outer) {
                Log.e("w4s:ThemedActivity", "w4s:ThemedActivity error binding gps (outer):", outer);
                outer.printStackTrace();
            }
        }
        return commuService;
    }

    /**
     * Same lazy bind scheme as getCommuService, but with plain BIND_AUTO_CREATE and an
     * onDbConnected call once the binder arrives.
     */
    public DBShare.ShareBinder getDbService() {
        if (dbService == null && dbBindStart != 0L && System.currentTimeMillis() - dbBindStart > 3000L) {
            Log.e("w4s:ThemedActivity", "w4s:ThemedActivity dhelp has not been bound after " + (System.currentTimeMillis() - dbBindStart) + "ms. Rebind!");
            dbBinding = false;
        }
        if (dbService == null && !dbBinding) {
            Log.v("w4s:ThemedActivity", "w4s:ThemedActivity initDB..");
            dbBindStart = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), DBShare.class);
            intent.putExtra("caller", DbActivity.class.getName());
            try {
                // a new connection replaces the earlier one: unbind that one first, or it stays bound
                if (dbConnection != null) { try { unbindService(dbConnection); } catch (Throwable e) { Log.e("w4s:ThemedActivity", "w4s:ThemedActivity error unbinding db"); } }
                dbConnection = new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        Log.d("w4s:ThemedActivity", "w4s:ThemedActivity DB onServiceConnect");
                        DbActivity.setDbService(DbActivity.this, (DBShare.ShareBinder) binder);
                        DbActivity.setDbBinding(DbActivity.this, false);
                        // Runs after the binder and flag are set, so an override can call
                        // getDbService and get the binder without triggering another bind.
                        DbActivity.this.onDbConnected();
                    }

                    public void onServiceDisconnected(ComponentName name) {
                        DbActivity.setDbService(DbActivity.this, null);
                    }
                };
                try {
                    bindService(intent, dbConnection, Service.BIND_AUTO_CREATE);
                    dbBinding = true;
                } catch (Throwable e) {
                    dbBinding = false;
                    Log.e("w4s:ThemedActivity", "w4s:ThemedActivity error binding db: ", e);
                    e.printStackTrace();
                }
            } catch (Throwable outer) {
                Log.e("w4s:ThemedActivity", "w4s:ThemedActivity error binding db (outer):", outer);
                outer.printStackTrace();
            }
        }
        return dbService;
    }

    /**
     * Same lazy bind scheme for GpsService, using the same Android 14 flag choice as the
     * connection service.
     */
    public GpsService.GpsBinder getGpsService() {
        if (gpsService == null && gpsBindStart != 0L && System.currentTimeMillis() - gpsBindStart > 3000L) {
            Log.e("w4s:ThemedActivity", "w4s:ThemedActivity dhelp has not been bound after " + (System.currentTimeMillis() - gpsBindStart) + "ms. Rebind!");
            gpsBinding = false;
        }
        if (gpsService == null && !gpsBinding) {
            Log.v("w4s:ThemedActivity", "w4s:ThemedActivity initGps..");
            gpsBindStart = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), GpsService.class);
            intent.putExtra("caller", DbActivity.class.getName());
            try {
                if (gpsConnection != null) { try { unbindService(gpsConnection); } catch (Throwable e) { Log.e("w4s:ThemedActivity", "w4s:ThemedActivity error unbinding GPS"); } }
                gpsConnection = new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        Log.d("w4s:ThemedActivity", "w4s:ThemedActivity GPS onServiceConnect");
                        DbActivity.setGpsService(DbActivity.this, (GpsService.GpsBinder) binder);
                        DbActivity.setGpsBinding(DbActivity.this, false);
                    }

                    public void onServiceDisconnected(ComponentName name) {
                        DbActivity.setGpsService(DbActivity.this, null);
                    }
                };
                try {
                    bindService(intent, gpsConnection, Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? Service.BIND_AUTO_CREATE | Context.BIND_ALLOW_ACTIVITY_STARTS : Service.BIND_AUTO_CREATE);
                    gpsBinding = true;
                } catch (Throwable e) {
                    gpsBinding = false;
                    Log.e("w4s:ThemedActivity", "w4s:ThemedActivity error binding gps: ", e);
                    e.printStackTrace();
                }
            } catch (Throwable outer) {
                Log.e("w4s:ThemedActivity", "w4s:ThemedActivity error binding gps (outer):", outer);
                outer.printStackTrace();
            }
        }
        return gpsService;
    }

    /**
     * Returns null while the DB binder is not yet available; a caller can retry from
     * onDbConnected.
     */
    public String getImei() {
        DBShare.ShareBinder db = this.getDbService();
        if (db == null) {
            Log.e("w4s:ThemedActivity", "w4s:ThemedActivity error getting imei/altID: db was not ready yet. Try again after bind");
            return null;
        } else {
            // Three outcomes follow: null asks for a permission, an empty string opens the login
            // screen, and any other value is simply returned.
            String deviceId = LicenceChecker.getLicenceDeviceId(this, db);
            if (deviceId == null) {
                // The result arrives in onRequestPermissionsResult with request code 7071; this
                // call still returns null.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.FOREGROUND_SERVICE"}, 7071);
            } else if (deviceId.length() == 0) {
                Log.w("w4s:ThemedActivity", "w4s:ThemedActivity no imei, no ID. startActivity LogIn");
                // The isfiststart extra is set to true; the empty ID is returned after the
                // activity is started.
                Intent intent = new Intent(this, LogIn.class);
                intent.putExtra("isfiststart", true);
                this.startActivity(intent);
            }

            return deviceId;
        }
    }

    /**
     * Empty hook, called on every successful DB connection; subclasses override it to use the
     * binder.
     */
    public void onDbConnected() {
    }

    protected void onStart() {
        super.onStart();
        // Only the DB service is bound eagerly; GPS and connection are bound on the first call to
        // their getters.
        getDbService();
    }

    /**
     * Unbinds each registered connection and clears its binder, so after a restart the getters
     * bind again. The binding flags and start times are left untouched, and a flag still true from
     * an unanswered bind is cleared later by the 3000 ms check.
     */
    protected void onStop() {
        super.onStop();
        if (dbConnection != null) {
            try {
                unbindService(dbConnection);
            } catch (Throwable e) {
                Log.e("w4s:ThemedActivity", "w4s:ThemedActivity error unbinding db");
            }
            dbConnection = null;
            dbService = null;
        }
        if (gpsConnection != null) {
            try {
                unbindService(gpsConnection);
                Log.d("w4s:ThemedActivity", "w4s:ThemedActivity Gps is unbound (onStop).");
            } catch (Throwable e) {
                Log.e("w4s:ThemedActivity", "w4s:ThemedActivity error unbinding GPS");
            }
            gpsConnection = null;
            gpsService = null;
        } else {
            Log.d("w4s:ThemedActivity", "w4s:ThemedActivity Gps was not bound (onStop).");
        }
        if (commuConnection != null) {
            try {
                unbindService(commuConnection);
            } catch (Throwable e) {
                Log.e("w4s:ThemedActivity", "w4s:ThemedActivity error unbinding COMMU");
            }
            commuConnection = null;
            commuService = null;
        }
    }
}
