/*
 * Runs a bound Android service that scans for Bluetooth LE beacons and keeps those in range in a
 * list ordered nearest first, so clients can ask for the closest one. startRanging on the binder
 * posts work to the main thread. That work switches Bluetooth on or asks the user to, waits for
 * the LE scanner, then starts a filtered low-latency scan. Scan results are parsed into Beacon
 * objects and merged into the shared list by address, and entries unseen for longer than the age
 * cutoff are pruned on every update and query. Cutoffs and filters come from a separate settings
 * database service that is bound lazily; scanning starts only once that binding exists, and its
 * connection callback restarts the enable-and-scan path.
 */
package com.dalvolio.pna.services;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dalvolio.pna.db.DBShare;

import app.emergency.PnaStatus;

import java.util.ArrayList;
import java.util.List;

import beacon.Beacon;
import beacon.BeaconParser;
import beacon.EddystoneFilter;
import beacon.IBeaconFilter;

/**
 * Settings fields start with the defaults below, and onServiceConnected replaces them with values
 * read from the database.
 */
public class w4fBeaconService extends Service {

	/**
	 * Longest time since a beacon's last sighting before removeOldBeacons drops it. On DB bind it
	 * is replaced by pna_inhouse_age_cutoff seconds times 1000, so the default of 65 gives 65000
	 * ms.
	 */
	public long beaconAgeCutoffMs = 90000L;
    /**
     * A beacon is rejected unless its range is below this. The DB value is clamped on bind, and
     * 1000 serves as the "no limit" value.
     */
    public double distanceCutoffM = 1000.0;
    /**
     * In RSSI-only mode a beacon must be received stronger than this, in dB; for example -100
     * passes and -120 is rejected.
     */
    public double rssiThreshold = -115.0;
    /**
     * When true, beacons without a usable txPower are kept and switch ordering to RSSI only; when
     * false they are dropped.
     */
    public boolean allowMissingTxPower = true;

    /**
     * Filter settings are loaded lazily, and null means not read yet. Once read they stay cached
     * for the life of the service, so later DB changes are not picked up.
     */
    private String eddystoneNamespaceFilter = null;
    private String eddystoneInstanceFilter = null;
    private String ibeaconUuidFilter = null;
    private String ibeaconMajorFilter = null;
    private String ibeaconMinorFilter = null;
	

    private BluetoothManager bluetoothManager = null;
    /**
     * Thread that polls for the user to switch Bluetooth on; kept so that startBtActivationCheck
     * runs at most one at a time.
     */
    private Thread bluetoothThread = null;


    /**
     * Non-null while a scan is running or about to start. startBleScan refuses a second scan while
     * it is set, and stopRanging clears it.
     */
    ScanCallback scanCallback = null;
    /**
     * Time the current scan was set up, -1 before the first one; the binder treats a value of zero
     * or less as "scanner not running".
     */
    public long scanStartMillis = -1;
    /**
     * Set once a beacon without a usable txPower has been accepted; read by usesRssiOnly.
     */
    private boolean txPowerMissing = false;
    /**
     * Beacons in range, ordered by ascending getRange so that index 0 is the nearest; each address
     * occurs once.
     */
    private ArrayList<Beacon> beacons = new ArrayList<>();
    BeaconBinder binder = null;
    /**
     * True between a bind request and onServiceConnected, so repeated connectDb calls don't issue
     * further bind requests.
     */
    private boolean dbBindPending = false;


    /**
     * Handle returned by onBind; its methods act on the enclosing service's list and scan state.
     */
    public class BeaconBinder extends Binder {
        /**
         * Returns the head of the list after pruning stale entries, or null when the list is
         * empty. If no scan was ever set up, it also posts a start of Bluetooth and scanning and
         * returns null, so a later call can succeed.
         */
        public Beacon getNearestBeacon() {
            if (scanStartMillis <= 0L ) {
                Log.e("w4s:BeaconLocation", "w4s:BeaconLocation getNearestBeacon: beacon scanner not running?! timestampScanStarted not set!");
                postEnableBluetooth();
                return null;
            } else {
                removeOldBeacons();
                if (beacons.size() > 0) {
                    return beacons.get(0);
                } else {
                    return null;
                }
            }
        }
        /**
         * Works like getNearestBeacon but also returns null during the first 50 s after scan
         * start, giving the scan time to hear the nearest beacon. For example, 30000 ms after
         * start it yields null even when beacons are listed.
         */
        public Beacon getNearestBeaconWhenReady() {
            if (scanStartMillis <= 0L ) {
                Log.e("w4s:BeaconLocation", "w4s:BeaconLocation getNearestBeacon: beacon scanner not running?! timestampScanStarted not set!");
                postEnableBluetooth();
                return null;
            } else {
                long ageScanMs = System.currentTimeMillis() - scanStartMillis;
                if (ageScanMs < 50000) {
                    Log.w("w4s:BeaconLocation", "w4s:BeaconLocation getNearestBeacon: ble scan just started! Do not deliver beacons as nearest might not have been scanned yet..");
                    return null;
                } else {
                    removeOldBeacons();
                    Log.d("w4s:BeaconLocation", "w4s:BeaconLocation getNearestBeacon. List has " + beacons.size() + " beacons. Deliver first.");
                    if (beacons.size() > 0) {
                        return beacons.get(0);
                    } else {
                        return null;
                    }
                }
            }
        }

        /**
         * Starting is asynchronous: this only posts the enable-and-scan path to the main thread
         * and returns at once.
         */
        public void startRanging() {
            Log.d("w4s:BeaconLocation", "w4s:BeaconLocation onScharf called: start BLE ranging");
            postEnableBluetooth();
        }


        /**
         * Stops the running scan with the same callback it was started with, then clears it so
         * startBleScan can begin a new one; an error also clears it.
         */
        public void stopRanging() {
            Log.w("w4s:BeaconLocation", "w4s:BeaconLocation onUnscharf: turn off beacon scanner");
            try {
                if (scanCallback != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On Android 12 (S) and later stopScan needs BLUETOOTH_SCAN; without it
                        // the method returns and scanCallback stays set.
                        if (ContextCompat.checkSelfPermission(w4fBeaconService.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                            Log.e("w4s:BeaconLocation", "w4s:BeaconLocation no permission to stop bt le scans.. who enabled it then?!");
                            return;
                        }
                    }
                    getBluetoothManager().getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
                    scanCallback = null;
                }

            } catch (Throwable e) {
                Log.e("w4s:BeaconLocation", "w4s:BeaconLocation error onUnscharf unbinding service and removeAllRangeNotifiers: " + e.getMessage());
                scanCallback = null;
            }
        }
    }




    /**
     * Runs on the main thread, posted by postEnableBluetooth. If Bluetooth is on and the LE
     * scanner exists, it scans at once. Otherwise it tries to switch the adapter on itself; if
     * that fails, it starts a 15 s polling thread and opens the system request dialog. When the
     * adapter is on but its scanner is not yet available, a background thread waits for the
     * scanner.
     */
    private void enableBluetoothAndScan() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The LE scanner can be null while the adapter is still switching on, so both are checked
        // rather than relying on isEnabled alone.
        boolean adapterAndScannerNotYetReady = null == getBluetoothManager().getAdapter() || null == getBluetoothManager().getAdapter().getBluetoothLeScanner();

        if (bluetoothAdapter.isEnabled() && !adapterAndScannerNotYetReady) {
            Log.d("w4s:BeaconLocation", "w4s:BeaconLocation bt already on.. startScan");
            startBleScan();
		} else {
		    // Stays true when the adapter is already enabled and only the scanner is missing,
		    // which leads to the wait thread below.
		    boolean btActivatedNow = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Enabling the adapter on Android 12 and later needs BLUETOOTH_CONNECT; without it
                // nothing is started here.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("w4s:BeaconLocation", "w4s:BeaconLocation no permission to activate Bluetooth (BLUETOOTH_CONNECT)! UI should have requested the permission");
                    Log.e("w4s:BeaconLocation", "w4s:BeaconLocation no permission to switch bluetooth on/off!");
                    return;
                }
            }
            if (!bluetoothAdapter.isEnabled()) {
                btActivatedNow = bluetoothAdapter.enable();
                Log.d("w4s:BeaconLocation", "w4s:BeaconLocation bt auto turn on worked. startScan");
            }
    		if (!btActivatedNow) {
                Log.w("w4s:BeaconLocation", "w4s:BeaconLocation bluetooth activation failed. Asking user for activation. Background thread will startScan when bt works. startActivity REQUEST_ENABLE");

                // Polling starts before the dialog, so scanning begins as soon as the user agrees,
                // without any result callback from the activity.
                startBtActivationCheck(15);
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            // Required because the activity is started from a Service context rather than from
	            // an activity.
	            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(enableBtIntent);
            } else {
                // The wait runs off the main thread so its sleeps don't block it.
                new Thread(() -> waitForLeScanner()).start();
            }
		}
    }

    /**
     * Every entry into enableBluetoothAndScan goes through here, so it runs on the main looper
     * whatever thread calls the binder or a callback.
     */
    private void postEnableBluetooth() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(()-> {
            enableBluetoothAndScan();
        });
    }



    /**
     * Polls every 200 ms, for up to 50 rounds or about 10 s, for the adapter's LE scanner, then
     * posts startBleScan to the main thread. An interruption or any other error ends the wait
     * without a scan.
     */
    private void waitForLeScanner() {
        int waitRounds = 0;
        while (waitRounds < 50) {
            try {
                boolean adapterAndScannerNotYetReady = null == getBluetoothManager().getAdapter() || null == getBluetoothManager().getAdapter().getBluetoothLeScanner();
                if (!adapterAndScannerNotYetReady) {
                    break;
                }
                Thread.sleep(200);
                waitRounds++;
            } catch (Throwable e) {
                return;
            }
        }
        if (waitRounds < 50) {
            // Each round is 200 ms, so rounds divided by 5 gives seconds; for example, 7 rounds
            // logs "1.40 sec".
            Log.d("w4s:BeaconLocation", "w4s:BeaconLocation bluetooth LE scanner has become available after " + String.format("%.2f", waitRounds / 5.0f) + " sec");
            new Handler(Looper.getMainLooper()).post(() -> startBleScan());
        } else {
            Log.e("w4s:BeaconLocation", "w4s:BeaconLocation waiting for 10 Seconds but getBluetoothLeScanner still yields null! Serious Bluetooth error!");
        }
    }



    /**
     * Starts checkBtEnabledLoop on a new thread unless one is still alive, and a timeout of zero
     * or less becomes 1000 s. The adapter and a main-thread handler are taken here and handed to
     * that thread.
     */
    public void startBtActivationCheck(int timeoutSeconds) {
        if (bluetoothThread != null && bluetoothThread.isAlive()) {
            return;
        }
        if (timeoutSeconds <= 0) {
            timeoutSeconds = 1000;
        }
        final int finalTimeoutSeconds = timeoutSeconds;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        bluetoothThread  = new Thread(() -> {
            checkBtEnabledLoop(finalTimeoutSeconds, bluetoothAdapter, mainHandler);
        });
        Log.w("w4s:BeaconLocation", "w4s:BeaconLocation cyclic check for user bt activation");
        bluetoothThread.start();
    }

    private void startScanAfterBt() {
        startBleScan();
    }



    /**
     * Checks once per second whether the adapter is on and its LE scanner exists; if so, it posts
     * the scan start and ends. With a timeout of 15 it allows 15 one-second sleeps; when the count
     * reaches 0 the stored status is read once, and the final decrement to -1 ends the loop. Any
     * exception breaks the loop, including a null DB binder at that point.
     */
    private void checkBtEnabledLoop(int timeoutSeconds, BluetoothAdapter bluetoothAdapter, Handler mainHandler) {
        while (timeoutSeconds >= 0) {
            try {
                if (bluetoothAdapter.isEnabled() && getBluetoothManager().getAdapter() != null && getBluetoothManager().getAdapter().getBluetoothLeScanner() != null) {
                    Log.w("w4s:BeaconLocation", "w4s:BeaconLocation user enabled bt. Start scanning.");
                    mainHandler.post(()-> {
                        startScanAfterBt();
                    });
                    return;
                }
                // wait a second per round: the status is handled once the time is up
                if (timeoutSeconds > 0) {
                    Thread.sleep(1000);
                    timeoutSeconds--;
                    continue;
                }
                // Defaults to PNA_UNSCHARF_USER when no status is stored. Only a running self-test
                // is set back to that state; an armed state is only logged.
                PnaStatus pnaStatus = PnaStatus.fromCode(connectDb().getInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode()));
                if (pnaStatus.isTestAlarm()) {
                    Log.w("w4s:BeaconLocation", "w4s:BeaconLocation user did NOT turn bluetooth on for inhouse location. Abort selftest. Unscharf.");
                    connectDb().setInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode());
                } else if (pnaStatus.isPnaAlarm()) {
                    Log.e("w4s:BeaconLocation", "w4s:BeaconLocation bt ausfall bei scharfer app! TODO: Spezieller Voralarm wo nur ein Ton kommt und statt einem eigenen Overlay kommt android bt enable Anzeige. Wenn nicht best\u00ef\u00bf\u00bdtigt wird Unscharf!");
                } else {
                    Log.d("w4s:BeaconLocation", "w4s:BeaconLocation timeout bt enable. App ist aber unscharf und auch nicht im test: nix tun.");
                }
                timeoutSeconds--;
            } catch (Throwable e) {
                Log.e("w4s:BeaconLocation", "w4s:BeaconLocation error in checkBtEnabled thread: " + e.getMessage());
                e.printStackTrace();
                break;
            }
        }
    }



    /**
     * iBeacons are blocked when the UUID filter equals the all-f value, compared ignoring case.
     * That value is also the default when nothing is stored, so iBeacon scanning stays off unless
     * a UUID or "none"/"off" is configured.
     */
    private boolean isIbeaconBlocked() {
        return getIbeaconUuidFilter().equalsIgnoreCase("ffffffffffffffffffffffffffffffff");
    }

    /**
     * Same rule for Eddystone, based on the namespace filter and its own all-f default.
     */
    public boolean isEddystoneBlocked() {
        return getEddystoneNamespaceFilter().equalsIgnoreCase("ffffffffffffffffffff");
    }


    /**
     * Static, so the binding is shared by every instance of this service in the process. It is
     * null until onServiceConnected and again after a disconnect.
     */
    public static DBShare.ShareBinder dbBinder = null;


    /**
     * Fetched from the system on first use and reused afterwards.
     */
    public BluetoothManager getBluetoothManager() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return bluetoothManager;
    }


    /**
     * Kept so that the same connection object is handed to bindService.
     */
    public ServiceConnection dbServiceConnection = null;



    /**
     * Returns the bound settings service, or null while it is not yet bound. The first call starts
     * a bind by explicit class name, and dbBindPending stops later calls from binding again until
     * the connection arrives. Callers must handle null: startBleScan aborts on it and relies on
     * onServiceConnected to start again.
     */
    public DBShare.ShareBinder connectDb() {
        if (dbBinder == null && !dbBindPending) {
            dbBindPending = true;
            final Intent backgroundServiceIntentDB = new Intent();
            backgroundServiceIntentDB.setClassName("com.dalvolio.pna", "com.dalvolio.pna.db.DBShare");
            try {
                dbServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName cn, IBinder iBinder) {
                        // The cast relies on the settings service handing back its ShareBinder
                        // object directly within this process.
                        dbBinder = (DBShare.ShareBinder) iBinder;
                        Log.w("w4s:BeaconLocation", "w4s:BeaconLocation main DB is bound.");
                        dbBindPending = false;

                        try {
                            // The setting is stored in seconds and converted to ms here; a read
                            // error falls back to 65 s.
                            beaconAgeCutoffMs = (dbBinder.getInt("pna_inhouse_age_cutoff", 65)) * 1000L;
                        } catch (Throwable e) {
                            e.printStackTrace();
                            beaconAgeCutoffMs = 65 * 1000L;
                        }
                        try {
                            // Clamped to at least 5 m, and values at or near zero or at 99 and
                            // above mean 1000. For example, 0.0 becomes 1000, 3.0 becomes 5.0,
                            // 20.0 stays 20.0 and the default 99.0 becomes 1000.
                            distanceCutoffM = dbBinder.getFloat("pna_inhouse_dist_cutoff", 99.0f);
                            if (distanceCutoffM <= 0.1) {
                                distanceCutoffM = 1000.0;
                            }
                            if (distanceCutoffM < 5) {
                                distanceCutoffM = 5.0;
                            }
                            if (distanceCutoffM >= 99) {
                                distanceCutoffM = 1000.0;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            distanceCutoffM = 1000.0;
                        }
                        try {
                            // The stored flag is inverted: true means beacons without txPower are
                            // ignored. Below Android 8 (O) txPower can't be read, so the flag is
                            // forced back to true there, and a read error makes it false.
                            allowMissingTxPower = !dbBinder.getBoolean("pna_ignore_no_txpower", true);
                            if (allowMissingTxPower == false && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                Log.e("w4s:BeaconLocation", "w4s:BeaconLocation device has android api " + Build.VERSION.SDK_INT + " and is NOT able to read txPower. Ignoring pna_ignore_no_txpower. Nearest device will be done by rssi only.");
                                allowMissingTxPower = true;
                            }
                        } catch (Throwable e) {
                            allowMissingTxPower = false;
                        }


                        Log.d("w4s:BeaconLocation", "w4s:BeaconLocation onDb bind: starting scan..");
                        // Settings are now available, so the enable-and-scan path that
                        // startBleScan refused before the DB was bound is started here.
                        postEnableBluetooth();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName cn) {
                        // dbBindPending is already false after the connect, so the next connectDb
                        // call binds again.
                        dbBinder = null;
                    }

                };
                bindService(backgroundServiceIntentDB, dbServiceConnection, Context.BIND_AUTO_CREATE);
                Log.w("w4s:BeaconLocation", "w4s:BeaconLocation dDataBase is null. Calling intent to start DbService");
            } catch (Throwable e) {
                Log.e("w4s:BeaconLocation", "w4s:BeaconLocation "+ "dDataBase is null. " +
                        "Exception on intent to bind DbService.");
                e.printStackTrace();
                try {
                    bindService(backgroundServiceIntentDB, dbServiceConnection, Context.BIND_AUTO_CREATE);
                } catch (Throwable e2) {
                    dbBindPending = false;
                    Log.e("w4s:BeaconLocation", "w4s:BeaconLocation dDataBase is null. " +
                            "Exception2 (2nd try) on intent to bind DeliveryDbService.");

                }
            }
        }
        return dbBinder;
    }



    /**
     * Reads the setting once, on first use. null, "none" or "off" in any letter case are cached as
     * an empty string, and anything else is kept as given. A failed read leaves the field null, so
     * it is cached as empty too.
     */
    public String getEddystoneInstanceFilter() {
        if (eddystoneInstanceFilter == null) {
            try {
                eddystoneInstanceFilter = connectDb().getString("pna_eddy_instance_filter", "none");
            } catch (Throwable e) {
                Log.e("w4s:BeaconLocation", "w4s:BeaconLocation db not ready when reading eddystone namespace filter setting? " + e.getMessage());
            }
            if (eddystoneInstanceFilter == null || eddystoneInstanceFilter.toLowerCase().equals("none") || eddystoneInstanceFilter.toLowerCase().equals("off")) {
                eddystoneInstanceFilter = "";
            } else {
                Log.w("w4s:BeaconLocation", "w4s:BeaconLocation eddystone instance filter set to 0x" + eddystoneInstanceFilter);
            }
        }
        return eddystoneInstanceFilter;
    }


    /**
     * Same lazy rule as the instance filter, but the default is the all-f value that
     * isEddystoneBlocked treats as blocked.
     */
    public String getEddystoneNamespaceFilter() {
        if (eddystoneNamespaceFilter == null) {
            try {
                eddystoneNamespaceFilter = connectDb().getString("pna_eddy_namespace_filter", "ffffffffffffffffffff");
            } catch (Throwable e) {
                Log.e("w4s:BeaconLocation", "w4s:BeaconLocation db not ready when reading eddystone namespace filter setting? " + e.getMessage());
            }
            if (eddystoneNamespaceFilter == null || eddystoneNamespaceFilter.toLowerCase().equals("none") || eddystoneNamespaceFilter.toLowerCase().equals("off")) {
                eddystoneNamespaceFilter = "";
            } else {
                Log.w("w4s:BeaconLocation", "w4s:BeaconLocation eddystone namespace filter set to 0x" + eddystoneNamespaceFilter);
            }
        }
        return eddystoneNamespaceFilter;
    }

    /**
     * Returns the single binder instance, creating it on the first bind. If the DB is already
     * bound and the stored status is armed or in self-test, scanning starts right away. If the DB
     * is not bound, connectDb starts the bind and onServiceConnected starts scanning later. An
     * error while reading the status is rethrown unchecked.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = new BeaconBinder();
        }
        boolean isScharfOrSelfTest = false;
        if (connectDb() != null) {
            try {
                PnaStatus pnaStatus = PnaStatus.fromCode(connectDb().getInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode()));
                isScharfOrSelfTest = pnaStatus.isPnaAlarm() || pnaStatus.isTestAlarm();
                Log.d("w4s:BeaconLocation", "w4s:BeaconLocation onBind mit db: status scharf oder selbstest? " + isScharfOrSelfTest);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            Log.d("w4s:BeaconLocation", "w4s:BeaconLocation onBind wait 4 db bind..");
        }

        if (isScharfOrSelfTest) {
            Log.w("w4s:BeaconLocation", "w4s:BeaconLocation onBind warnung: app ist schon scharf! Normalerweise m\u00c3\u00bcsste dieser Service schon am Start des selbsttest gebunden werden!");
            postEnableBluetooth();
        }

        return binder;
    }



    /**
     * Lazy read of the iBeacon major filter with the same none/off handling; its default "none" is
     * cached as empty.
     */
    public String getIbeaconMajorFilter() {
        if (ibeaconMajorFilter == null) {
            try {
                ibeaconMajorFilter = connectDb().getString("pna_ibeacon_major_filter", "none");
            } catch (Throwable e) {
                Log.e("w4s:BeaconLocation", "w4s:BeaconLocation db not ready when reading eddystone namespace filter setting? " + e.getMessage());
            }
            if (ibeaconMajorFilter == null || ibeaconMajorFilter.toLowerCase().equals("none") || ibeaconMajorFilter.toLowerCase().equals("off")) {
                ibeaconMajorFilter = "";
            } else {
                Log.w("w4s:BeaconLocation", "w4s:BeaconLocation iBeacon Major filter set to 0x" + ibeaconMajorFilter);
            }
        }
        return ibeaconMajorFilter;
    }

    /**
     * Same lazy rule and "none" default for the minor filter.
     */
    public String getIbeaconMinorFilter() {
        if (ibeaconMinorFilter == null) {
            try {
                ibeaconMinorFilter = connectDb().getString("pna_ibeacon_minor_filter", "none");
            } catch (Throwable e) {
                Log.e("w4s:BeaconLocation", "w4s:BeaconLocation db not ready when reading eddystone namespace filter setting? " + e.getMessage());
            }
            if (ibeaconMinorFilter == null || ibeaconMinorFilter.toLowerCase().equals("none") || ibeaconMinorFilter.toLowerCase().equals("off")) {
                ibeaconMinorFilter = "";
            } else {
                Log.w("w4s:BeaconLocation", "w4s:BeaconLocation iBeacon Major filter set to 0x" + ibeaconMinorFilter);
            }
        }
        return ibeaconMinorFilter;
    }


    /**
     * Same lazy rule; its default is the all-f value that isIbeaconBlocked treats as blocked.
     */
    public String getIbeaconUuidFilter() {
        if (ibeaconUuidFilter == null) {
            try {
                ibeaconUuidFilter = connectDb().getString("pna_ibeacon_uuid_filter", "ffffffffffffffffffffffffffffffff");
            } catch (Throwable e) {
                Log.e("w4s:BeaconLocation", "w4s:BeaconLocation db not ready when reading eddystone namespace filter setting? " + e.getMessage());
            }
            if (ibeaconUuidFilter == null || ibeaconUuidFilter.toLowerCase().equals("none") || ibeaconUuidFilter.toLowerCase().equals("off")) {
                ibeaconUuidFilter = "";
            } else {
                Log.w("w4s:BeaconLocation", "w4s:BeaconLocation iBeacon UUID filter set to 0x" + ibeaconUuidFilter);
            }
        }
        return ibeaconUuidFilter;
    }


    /**
     * Below Android 8 beacons are always ranked by RSSI only. On later versions this holds only
     * while missing txPower is allowed and a beacon without it has been accepted.
     */
    public boolean usesRssiOnly() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            return true;
        } else {
            if (allowMissingTxPower) {
                return txPowerMissing;
            } else {
                return false;
            }
        }
    }




    /**
     * Does nothing while a scan callback exists or the DB is not bound. Otherwise it builds a
     * callback that parses each result and merges it into the list, low-latency settings, and one
     * filter per beacon family that is not blocked. It then records the start time and starts the
     * scan 100 ms later on the main thread.
     */
    public void startBleScan() {
        if (scanCallback != null) {
            Log.w("w4s:BeaconLocation", "w4s:BeaconLocation bt le scan seems to already running..");
            return;
        }
        if (connectDb() == null) {
            Log.e("w4s:BeaconLocation", "w4s:BeaconLocation onAfterBtActiveAkaStartScan: db not yet ready. Cannot read Filter Settings. Abort until db onServiceConnect");
            return;
        }

        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                Log.w("w4s:BeaconLocation", "w4s:BeaconLocation onBatchScanResults #" + results.size() + " results");
                // Each non-null result that has a scan record is parsed and merged like a single
                // result; a result the parser can't read is logged and skipped.
                for (int i = 0; i< results.size(); i++) {
                    Beacon inRangeBeacon = new Beacon();
                    ScanResult scanResult = results.get(i);
                    if (scanResult != null) {
                        if (scanResult.getScanRecord() != null) {
                            inRangeBeacon = BeaconParser.parse(results.get(i), isEddystoneBlocked(), isIbeaconBlocked());
                            if (inRangeBeacon != null) {
                                insertOrUpdateBeacon(inRangeBeacon);
                            } else {
                                Log.e("w4s:BeaconLocation", "w4s:BeaconLocation scanRecord " + i + " could not be parsed:");
                            }
                        }
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.e("w4s:BeaconLocation", "w4s:BeaconLocation onScanFailed: code = " + errorCode);

            }

            @Override
            public void onScanResult(int callbackType, ScanResult scanResult) {
                super.onScanResult(callbackType, scanResult);
                Log.w("w4s:BeaconLocation", "w4s:BeaconLocation onScanResult ");
                Beacon inRangeBeacon = BeaconParser.parse(scanResult, isEddystoneBlocked(), isIbeaconBlocked());
                if (inRangeBeacon != null) {
                    insertOrUpdateBeacon(inRangeBeacon);
                } else {
                    Log.e("w4s:BeaconLocation", "w4s:BeaconLocation scanResult cound not be parsed");
                }
            }
        };

        ScanSettings.Builder builder = new ScanSettings.Builder();
        try {
            // Uses low latency with aggressive matching and all-match callbacks; the last two are
            // set only on Android 6 (M) and later.
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }
        } catch (Throwable e) {
            Log.e("w4s:BeaconLocation", "w4s:BeaconLocation error building ScanSettings: " + e.getMessage());
            return;
        }

        ArrayList<ScanFilter> filters = new ArrayList<>();
        try {

            // Each family that is not blocked adds one filter built from its cached filter
            // strings.
            if (!isEddystoneBlocked()) {
                filters.add(EddystoneFilter.create(getEddystoneNamespaceFilter(), getEddystoneInstanceFilter()));
                Log.d("w4s:BeaconLocation", "w4s:BeaconLocation eddystone filter set to namespace = " + getEddystoneNamespaceFilter() + " instance = " + getEddystoneInstanceFilter());
            } else {
                Log.d("w4s:BeaconLocation", "w4s:BeaconLocation eddystone is blocked by filter.");
            }



            if (!isIbeaconBlocked()) {
                filters.add(IBeaconFilter.create(getIbeaconUuidFilter(), getIbeaconMajorFilter(), getIbeaconMinorFilter()));
                Log.d("w4s:BeaconLocation", "w4s:BeaconLocation ibeacon filter set to UUID = " + getIbeaconUuidFilter() + " major = " + getIbeaconMajorFilter() + " minor = " + getIbeaconMinorFilter());
            } else {
                Log.d("w4s:BeaconLocation", "w4s:BeaconLocation ibeacon is blocked by filter.");
            }
        } catch (Throwable e) {
            Log.e("w4s:BeaconLocation", "w4s:BeaconLocation error building ScanFilter(s): " + e.getMessage());
            return;
        }
        // Set before the delayed start, so the 50 s warm-up in getNearestBeaconWhenReady counts
        // from here.
        scanStartMillis = System.currentTimeMillis();

        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Runs 100 ms later on the main looper. If startScan throws, scanCallback is cleared so
        // that a later startBleScan can try again.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On Android 12 and later a missing BLUETOOTH_SCAN permission skips the
                        // start.
                        if (ContextCompat.checkSelfPermission(w4fBeaconService.this,
                                Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                            Log.e("w4s:BeaconLocation", "w4s:BeaconLocation missing permission.BLUETOOTH_SCAN! Should have been checked on press start selftest");
                            return;
                        }
                    }
                    getBluetoothManager().getAdapter().getBluetoothLeScanner().startScan(filters, builder.build(), scanCallback);
                    Log.w("w4s:BeaconLocation", "w4s:BeaconLocation bt le scanning STARTS..");
                } catch (Throwable e) {
                    scanCallback = null;
                    Log.e("w4s:BeaconLocation", "w4s:BeaconLocation error on getBluetoothLeScanner().startScan: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, 100);
    }


    /**
     * Merges one parsed beacon into the list by address and returns its new index, or -1 when it
     * is rejected. An existing entry with the same address is taken out first, and the new reading
     * is inserted at its range position. This keeps the list sorted with each address listed once,
     * and stale entries are pruned during the merge.
     */
    private int insertOrUpdateBeacon(Beacon inRangeBeacon) {

        if (inRangeBeacon == null || inRangeBeacon.address == null || inRangeBeacon.address.length() == 0) {
            Log.e("w4s:BeaconLocation", "w4s:BeaconLocation insertOrUpdateBeacon: no address. Fuck off.");
            return -1;
        }

        // Stamped with the receive time; removeOldBeacons measures age from this value.
        inRangeBeacon.lastSeenMillis = System.currentTimeMillis();





        // Beacons without RSSI can't be ranked, so when the head of the list also lacks RSSI the
        // list is emptied.
        if (!inRangeBeacon.hasRssi()) {
            if (beacons.size() > 0) {
                Log.e("w4s:BeaconLocation", "w4s:BeaconLocation insertOrUpdateBeacon: there are other beacons present. Ignore new beacon without rssi!");
                if (!beacons.get(0).hasRssi()) {
                    Log.e("w4s:BeaconLocation", "w4s:BeaconLocation insertOrUpdateBeacon: only other beacon also had no rssi. Also removed. Under this conditions no inhouse positioning is feasable!");
                    beacons.clear();
                }
            }
        } else {

            // a txPower outside the signed byte range means the packet carried none
            if (inRangeBeacon.txPower < -127 || inRangeBeacon.txPower >= 127) {
                // When missing txPower is allowed, the beacon is kept and ranking switches to RSSI
                // through txPowerMissing; otherwise it is dropped. For example, a txPower of 127
                // is treated as missing.
                if (allowMissingTxPower) {
                    Log.w("w4s:BeaconLocation", "w4s:BeaconLocation insertOrUpdateBeacon: beacon " + inRangeBeacon.name + "(" + inRangeBeacon.address + ") does not have txPower. As long as any beacon without txPower is in range beacon ordering will not be done by distance calc but rssi only.");
                    txPowerMissing = true;
                } else {
                    Log.e("w4s:BeaconLocation", "w4s:BeaconLocation beacon " + inRangeBeacon.name + "(" + inRangeBeacon.address + ") is ignored for not having txPower");
                    return -1;
                }
            }
            // A lone entry without RSSI is replaced outright by this beacon at index 0, which
            // skips the range checks below.
            if (beacons.size() == 1) {
                if (!beacons.get(0).hasRssi()) {
                    Log.e("w4s:BeaconLocation", "w4s:BeaconLocation only other beacon did not have rssi and is thus replaced by new beacon.");
                    beacons.clear();
                    inRangeBeacon.lastSeenMillis = System.currentTimeMillis();
                    beacons.add(0, inRangeBeacon);
                    return 0;
                }
            }
        }



        // Linear search by address; at most one match exists, since every insert first removes the
        // old entry.
        int posBeaconExisting = -1;
        for (int i= 0; i < beacons.size(); i++) {
            if ( beacons.get(i).address.equals(inRangeBeacon.address)) {
                posBeaconExisting = i;
                break;
            }
        }
        Beacon renewedBeaconToRemove = null;
        if (posBeaconExisting >= 0) {
            renewedBeaconToRemove = beacons.remove(posBeaconExisting);
            // The flag passed to updateDistance tells whether this address was already listed.
            inRangeBeacon.updateDistance("w4s:BeaconLocation", false);
        } else {
            inRangeBeacon.updateDistance("w4s:BeaconLocation", true);
        }
        // Pruning happens after the old copy is taken out and before the insert position is
        // searched, so stale entries never affect the position.
        removeOldBeacons();
        // Java binds && before ||, so this reads as (RSSI-only and above the threshold) or range
        // below the cutoff. For example, in RSSI-only mode a beacon at -100 dB passes even when
        // its range is not below the cutoff.
        boolean distanceAcceptable = usesRssiOnly() && inRangeBeacon.rssi > rssiThreshold || inRangeBeacon.getRange() < distanceCutoffM;
        if (distanceAcceptable) {

            // Finds the first index whose range is greater than the new one, and the beacon goes
            // before it; -1 means append. For example, ranges 2.0, 5.0 and 9.0 with a new 4.0 give
            // index 1, and an equal range places the new beacon after the existing ones.
            int nearerListPosition = -1;
            for (int i= 0; i < beacons.size(); i++) {
                if ( beacons.get(i).getRange() > inRangeBeacon.getRange()) {
                    nearerListPosition = i;
                    break;
                }
            }

            // A new packet may lack the iBeacon UUID or Eddystone URL that an earlier packet from
            // the same address carried. Those values are copied over so the merged entry keeps
            // them.
            if (renewedBeaconToRemove != null) {
                if (renewedBeaconToRemove.ibeaconUuid != null && renewedBeaconToRemove.ibeaconUuid.length() > 0) {
                    if (inRangeBeacon.ibeaconUuid == null || inRangeBeacon.ibeaconUuid.length() == 0) {
                        Log.d("w4s:BeaconLocation", "w4s:BeaconLocation updating beacon " + inRangeBeacon.name + " . retaining iBeacon UUID from old beacon as this packet did not have it. Distance old(from uuid packet) = " + renewedBeaconToRemove.distance + " vs new distance = " + inRangeBeacon.distance);
                        inRangeBeacon.ibeaconUuid = renewedBeaconToRemove.ibeaconUuid;
                    }
                }
                if (renewedBeaconToRemove.eddystoneUrl != null && renewedBeaconToRemove.eddystoneUrl.length() > 0) {
                    if (inRangeBeacon.eddystoneUrl == null || inRangeBeacon.eddystoneUrl.length() == 0) {
                        Log.d("w4s:BeaconLocation", "w4s:BeaconLocation updating beacon " + inRangeBeacon.name + " . retaining eddystone URL from old beacon as this packet did not have it. Distance old(from url packet) = " + renewedBeaconToRemove.distance + " vs new distance = " + inRangeBeacon.distance);
                        inRangeBeacon.eddystoneUrl = renewedBeaconToRemove.eddystoneUrl;
                    }
                }
            }


            // Even in RSSI-only mode the position comes from getRange, computed above; only the
            // acceptance test uses the RSSI threshold.
            if (usesRssiOnly()) {
                Log.w("w4s:BeaconLocation", "w4s:BeaconLocation insertOrUpdateBeacon: WARNING: beacon has no tx power. Beacons can only be sorted by rssi power. Lets just hope they all have same sending power!");
                if (inRangeBeacon.rssi > rssiThreshold) {
                    if (nearerListPosition >= 0) {
                        beacons.add(nearerListPosition, inRangeBeacon);
                        return nearerListPosition;
                    } else {
                        beacons.add(inRangeBeacon);
                        return beacons.size() - 1;
                    }
                } else {
                    Log.w("w4s:BeaconLocation", "w4s:BeaconLocation insertOrUpdateBeacon: rssi only beacon is below threshhold " + rssiThreshold +" and is rejected.");
                    return -1;
                }
            } else {
                // This is the same range test as the acceptance check above, against
                // distanceCutoffM.
                if (inRangeBeacon.getRange() < distanceCutoffM) {
                    if (nearerListPosition >= 0) {
                        beacons.add(nearerListPosition, inRangeBeacon);
                        Log.w("w4s:BeaconLocation", "w4s:BeaconLocation" +(renewedBeaconToRemove == null ? " new beacon inserted at pos" : " beacon updated to pos") + nearerListPosition +": " + inRangeBeacon.name + (usesRssiOnly() ? " by received signal strength=" + inRangeBeacon.rssi + "dB" : " by range="+String.format("%.2f",inRangeBeacon.getRange()) + "m"));
                        return nearerListPosition;
                    } else {
                        beacons.add(inRangeBeacon);
                        Log.w("w4s:BeaconLocation", "w4s:BeaconLocation" + (renewedBeaconToRemove == null ? " new beacon inserted at last pos: " : " beacon updated to last pos: ") + inRangeBeacon.name + (usesRssiOnly() ? " by received signal strength=" + inRangeBeacon.rssi + "dB" : " by range=" + String.format("%.2f",inRangeBeacon.getRange()) + "m"));
                        return beacons.size() - 1;
                    }
                } else {
                    Log.w("w4s:BeaconLocation", "w4s:BeaconLocation insertOrUpdateBeacon: WARNING! Beacon is over range limit "+ distanceCutoffM + " and is rejected");
                    return -1;
                }
            }
        } else {
            Log.w("w4s:BeaconLocation", "w4s:BeaconLocation insertOrUpdateBeacon: beacon from scan is rejected. filterByDistM=" + distanceCutoffM);
            return -1;
        }
    }

    /**
     * Works in two passes: addresses older than beaconAgeCutoffMs are collected first, then one
     * match for each is removed, so the list isn't changed while the for-each loop walks it. For
     * example, with a cutoff of 65000 ms a beacon last seen 70 s ago is removed and one seen 60 s
     * ago stays.
     */
    public void removeOldBeacons() {
        ArrayList<String> addrObsoleteBeacons = new ArrayList<>();

        long nowMillis = System.currentTimeMillis();
        for (Beacon beacon : beacons) {
            long unscannedForMs = nowMillis - (beacon.lastSeenMillis);
            if (unscannedForMs > beaconAgeCutoffMs) {
                addrObsoleteBeacons.add(beacon.address);
            }
        }
        int countDeletions = 0;
        for (String keyAddrOfBeacon : addrObsoleteBeacons) {
            for (int i = 0; i < beacons.size(); i++) {
                if (beacons.get(i).address.equals(keyAddrOfBeacon)) {
                    beacons.remove(i);
                    countDeletions++;
                    break;
                }
            }
        }
        // Logs only when at least one entry was dropped.
        if (countDeletions > 0) {
            Log.w("w4s:BeaconLocation", "w4s:BeaconLocation removeOldBeacons: removed " + countDeletions +" beacons for age of scan data");
        }
    }


}
