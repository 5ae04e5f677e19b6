/*
 * Runs as a sticky foreground Android service that collects GPS fixes, can ask a bound BLE beacon
 * scanner for a nearby beacon, and queues position commands for the gate in a bound DBShare
 * service. onStartCommand binds the db. When that binding arrives, settings are read, and if
 * pna_status reports an alarm or a test alarm, GPS updates and the periodic SendPosTask start.
 * Each fix lands in onLocationChanged, which updates lastLocation and the static position fields.
 * SendPosTask turns the last location into ten NMEA-like fields, chooses between GPS and a beacon,
 * and hands a framed command string to the db. A minute-tick receiver restarts sending when too
 * long has passed since the last send, and clients drive the service through GpsBinder.
 */
package com.dalvolio.pna.services;

import android.Manifest;
import android.app.Notification;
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
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;
import com.dalvolio.pna.db.DBShare;

import app.emergency.PnaStatus;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import beacon.Beacon;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.mellalio.DbActivity;
import net.mellalio.MessageEncoder;

/**
 * The service is its own LocationListener, so the same instance is passed to
 * requestLocationUpdates and to removeUpdates. Several fields are static, so every instance shares
 * them and they can be read without a binding.
 */
public class GpsService extends Service implements LocationListener {

    /**
     * Overwritten on every onStartCommand call.
     */
    static int startId;

    /**
     * Cleared to false in onDestroy.
     */
    public static boolean isActive = false;

    /**
     * for log messages
     */
    static final String TAG = "w4s:GpsService";

    /**
     * Seconds between position sends. It is -1 until the db binding reads pna_pos_sec, and any
     * value of zero or less turns periodic sending off (startSendPos then stops the timer).
     */
    static int sendIntervalSeconds = -1;

    /**
     * Reset to the GPS provider at the start of each enable in enableGps.
     */
    static String providerName = LocationManager.GPS_PROVIDER;


    /**
     * Created lazily by getLocationManager.
     */
    private LocationManager locationManager = null;

    /**
     * GPS timestamp in millis (location.getTime) of the last fix accepted as new.
     */
    long lastFixTime = 0;
    // if current location is same as last seen fix (not last registered in this class)
    // the position is not updated
    long lastSeenFixTime = 0;
    // time the last position was handed to the db for sending
    long lastSentTime = 0;

    /**
     * Device clock (System.currentTimeMillis) at the moment the last new fix was accepted, unlike
     * the GPS-clock values in lastFixTime and lastSeenFixTime.
     */
    static long lastSystemFixMillis = 0;

    // this variables are being used as "static" values for current position.
    // they get updated in the onLocation

    static double latitude = 0;
    static double longitude = 0;
    /**
     * Unlike its static neighbours, accuracy belongs to the instance; it holds metres as reported
     * by the Location.
     */
    float accuracy = 0;
    static float speed = 0;
    static float bearing = 0;
    static double altitude = 0;
    // last positive count of satellites used in fix
    static int satellitesInFix = 0;

    // how old in Seconds can an existing last position be used?
    private Integer invalidateSeconds = null;

    /**
     * Metres between the previous and the current Location given to onLocationChanged, from
     * Location.distanceTo. It stays 0 until a second location arrives.
     */
    public float distance = 0;
    /**
     * Most recent Location received, including one whose time repeats the previous fix. Every NMEA
     * conversion in this class starts from it.
     */
    private Location lastLocation = null;

    /**
     * Passed back into getGpsStatus so the same object is refilled on each status update.
     */
    public GpsStatus gpsStatus = null;
    /**
     * Recounted from the satellite list on each updateGpsStatus call.
     */
    public static int satellitesVisible = 0;
    public static int satellitesUsed = 0;

    /**
     * True from a successful requestLocationUpdates in enableGps until disableGps. It stops
     * enableGps from registering twice.
     */
    boolean gpsEnabled = false;

    /**
     * Stops GPS for any intent it receives. onDestroy unregisters it from LocalBroadcastManager
     * and sets it to null.
     */
    private BroadcastReceiver gpsDisableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, TAG + " onReceive GPS_DISABLE");
            stopGps(GpsService.this);
        }
    };

    /**
     * The same binder is returned to every client from onBind.
     */
    private final GpsBinder binder = new GpsBinder();
    /**
     * Read from pna_debug when the db connects. It only gates one log line in onLocationChanged.
     */
    public boolean debug = false;

    /**
     * Set asynchronously by the db ServiceConnection. It is null until bound and becomes null
     * again after a disconnect.
     */
    public DBShare.ShareBinder db = null;

    private ServiceConnection dbConnection = null;
    /**
     * True while a db bind is pending, so getDb does not start a second bind and returns null in
     * the meantime.
     */
    boolean dbBinding = false;

    /**
     * Set by the beacon ServiceConnection; it is null until the bind completes.
     */
    private w4fBeaconService.BeaconBinder beaconScanner = null;
    ServiceConnection beaconConnection = null;
    /**
     * True while a beacon bind is pending.
     */
    boolean beaconBinding = false;


    /**
     * One-second timer that counts up secondsSinceFix. startSecondTimer creates it only once.
     */
    private Timer secondTimer = null;
    private TimerTask secondTask = null;

    /**
     * -1 until the first new fix. After that it counts seconds since the last new fix, and
     * onLocationChanged resets it to 0.
     */
    private long secondsSinceFix = -1;

    /**
     * Null while no receiver is registered. registerTimeTickReceiver checks it so it registers
     * only once.
     */
    private BroadcastReceiver timeTickReceiver = null;

    // timer for scheduled send position to gate task
    private Timer sendTimer = null;
    // task for sendTimer
    private TimerTask sendTask = null;

    // cached indoor positioning setting read from db
    private String indoorSystem = null;


    /**
     * check if a position is not too old to send
     * @param nmea position fields
     * @param timeLastFix time of the last fix in millis
     * @param maxAge allowed age in millis
     * @return true if pos is good and up to date
     */
    public static boolean isPositionUpToDate(String[] nmea, long timeLastFix, long maxAge) {

        // test as soon as possible
        if (!GpsService.isNmeaGood(nmea)) {
            // A malformed field array counts as out of date, whatever its age.
            return false;
        }

        // A timeLastFix in the future gives a negative age, which counts as up to date.
        long age = System.currentTimeMillis() - timeLastFix;

        // The test is strict. With maxAge 180000 and an age of exactly 180000 ms the result is
        // false.
        boolean isUpToDate = age < maxAge;

        Log.v(TAG, TAG + " pos up to date? " + isUpToDate + ". Recorded at: " + timeLastFix + " age: " + age + " allowed age: " + maxAge);

        return isUpToDate;
    }

    /**
     * Runs on sendTimer's thread, not the main thread. Each run checks the stored status, may
     * fetch a beacon, and queues at most one command. The outer catch ends a failing run without
     * cancelling the timer.
     */
    private class SendPosTask extends TimerTask {

        /**
         * timer task that creates a NMEA position string and hands it to the db
         * to be sent to the gate.
         */
        public SendPosTask() {
            super();
        }

        @Override
        public void run() {

            try {
                // cancel the timer if position sending and BLE inhouse locating are both off
                if (sendIntervalSeconds <= 0 && !isBleInhouseEnabled()) {
                    Log.e(TAG, TAG + " SendPos error: POS_INTERVALL and BLE inhouse locating is off. Timer canceling itself.");
                    // cancel() only stops later runs of this task.
                    cancel();
                    return;
                } else {
                    Log.v(TAG, TAG + " SendPos tick.. gps interval=" + sendIntervalSeconds);
                }

                // Falls back to the PNA_UNSCHARF_USER code when no status is stored. While the db
                // binding is pending, getDb returns null, so this call throws and the outer catch
                // ends the tick.
                PnaStatus status = PnaStatus.fromCode(getDb().getInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode()));

                // Positions go out only while the status reports a PNA alarm or a test alarm.
                // Otherwise the tick does nothing, but the timer keeps running.
                if (!status.isPnaAlarm() && !status.isTestAlarm()) {
                    Log.d(TAG, TAG + " SendPos Geraet ist nicht scharf (oder im Selbsttest), breche Positionsuebermittlung ab.");
                    return;
                }

                // After this block, a non-null nearestBeacon means the beacon is used.
                // strongestBeaconAddr then holds its address with colons removed and upper-cased;
                // otherwise it stays empty.
                Beacon nearestBeacon = null;
                String strongestBeaconAddr = "";
                try {
                    if (isBleInhouseEnabled()) {

                        // getting the beacon takes some time but might result in more precise location
                        nearestBeacon = getBeaconScanner().getNearestBeaconWhenReady();
                        Log.w(TAG, TAG + " SendPos ble inhouse location is configured. " + (nearestBeacon != null ? "nearest Beacon: " + nearestBeacon.name : "No beacons in range."));

                        // use the more precise of GPS position and beacon
                        if (useGpsDespiteBeacon(getLastLocation(GpsService.this), nearestBeacon)) {

                            if (nearestBeacon != null) {
                                Log.w(TAG, TAG + " SendPos beacon is near range limit and GPS Position accuracy is more precise. Do NOT send Beacon to gate, use GPS!");
                            } else {
                                Log.w(TAG, TAG + " SendPos no beacon found, use GPS!");
                            }
                            nearestBeacon = null;
                        } else {
                            strongestBeaconAddr = nearestBeacon.address.replace(":", "").toUpperCase();
                        }
                    } else {
                        Log.w(TAG, TAG + " SendPos ble inhouse location NOT configured. Indoor-Setting=" + getIndoorSystem());
                    }
                } catch (Throwable e) {
                    // After a failure here, sending goes on with whatever nearestBeacon and
                    // strongestBeaconAddr hold at that point.
                    Log.e(TAG, TAG + " SendPos error getting nearest beacon from ble service: " + e.getMessage());
                    e.printStackTrace();
                }

                // position fields built from the last location
                String[] nmea = null;

                // Sending needs a last location or a beacon address. A beacon with no location
                // gets the empty placeholder fields from toNmea(null), which skip the age check.
                if (getLastLocation(GpsService.this) != null || strongestBeaconAddr.length() > 0) {

                    if (getLastLocation(GpsService.this) != null) {
                        Log.d(TAG, TAG + " SendPos timer is up.. send newest gps pos");
                        // invalidateOldPosition sets field 9 to "0" when the last fix is older
                        // than getInvalidateSeconds.
                        nmea = invalidateOldPosition(toNmea(getLastLocation(GpsService.this)));
                    } else {
                        Log.w(TAG, TAG + " SendPos timer is up: no location to send but beacon found for possible indoor location");
                        nmea = toNmea(null);
                    }
                } else {
                    Log.d(TAG, TAG + " SendPos timer is up.. but no current GPS, BLE or NFC position has been scanned. Nothing to send to gate.");
                    return;
                }

            // Both branches above assign an array to nmea, so this block runs whenever the method
            // gets this far.
            if ((nmea != null) || (nearestBeacon != null)) {
                if (nearestBeacon == null) {
                    // only check for required fields in addition to gps fields if no beacon is used..
                    for (int i = 0; i < 5; i++) {
                        if (nmea[i] == null) {
                            Log.e(TAG, TAG + " SendPos: (without beacon) missing nmea[" + i + "]. Break. No Position Message will be created");
                            return;
                        }
                    }
                } else  {
                    // ensure no nmea is null if we have a beacon..
                    for (int i = 0; i < 5; i++) {
                        // With a beacon, null fields become empty strings so the joined command
                        // never contains the text "null".
                        if (nmea[i] == null) {
                            nmea[i] = "";
                        }
                    }
                }

                // Speed and course become "0" only when null; empty strings from toNmea are kept.
                if (nmea[5] == null) nmea[5] = "0";
                if (nmea[6] == null) nmea[6] = "0";
                // Date and time fall back to the device's current UTC date and time when missing,
                // in the same formats toNmea uses.
                if (nmea[7] == null || nmea[7].length() == 0) {
                    Log.w(TAG, TAG + " SendPOS no date in nmea! Insert device time");
                    DateFormat ddMMyy = new SimpleDateFormat("ddMMyy");
                    ddMMyy.setTimeZone(TimeZone.getTimeZone("UTC"));
                    nmea[7] = ddMMyy.format(new Date());
                }
                if (nmea[8] == null || nmea[8].length() == 0) {
                    Log.w(TAG, TAG + " SendPOS no time in nmea! Insert device time");
                    DateFormat HHmmss = new SimpleDateFormat("HHmmss.SSS");
                    HHmmss.setTimeZone(TimeZone.getTimeZone("UTC"));
                    nmea[8] = HHmmss.format(new Date());
                }

                // The validity flag must be exactly one character; anything else becomes "1",
                // meaning valid.
                if (nmea[9] == null || nmea[9].length() != 1) {
                    nmea[9] = "1";
                }
                Log.d(TAG, TAG + " SendPOS NMEA = " + nmea.toString() + " nmea[0] = " + nmea[0] + " " +
                        "nmea[1] = " + nmea[1] + " nmea[2] = " + nmea[2] + " [3] = " + nmea[3] + " [4] = " + nmea[4] + " [5] = " + nmea[5] + " [6] = " + nmea[6] + " [7] = " + nmea[7]
                + " [8] = " + nmea[8]);

                // Stays -1 when the db is missing or the read fails; the error is ignored.
                int batLevel = -1;
                try {
                    batLevel = getDb().getInt("bat_level", -1);
                } catch (Throwable ignore) {
                }

                // build send msg
                if (nmea[9] != null && nmea[9].equals("1")) {
                    // already valid
                } else {
                    nmea[9] = "0";
                }

                // The placeholder goes into the command text literally; this class never
                // substitutes a gate id.
                final String gateIdPlaceholder = "_#gateid#_";
                // Example without a beacon: latitude 4830.000000 N, longitude 1130.000000 E,
                // altitude 520.0, empty speed and course, date D, time T and flag 1 give
                // "FRCMD,_#gateid#_,_SendMessage,,4830.000000,N,1130.000000,E,520.0,,,D,T,1". With
                // a beacon, w4nIndoorCmd replaces _SendMessage.
                String cmd = "FRCMD,"+gateIdPlaceholder+(nearestBeacon != null ?",w4nIndoorCmd,,":",_SendMessage,,")+nmea[0] +","+nmea[1]+","+nmea[2]+","+nmea[3]+","+nmea[4]+","+nmea[5]+
                        ","+nmea[6]+","+nmea[7]+","+nmea[8]+","+nmea[9];

                // add address of best beacon, if it is inside the "use" range
                if (strongestBeaconAddr != null && strongestBeaconAddr.length() >= 4) {
                    Log.d(TAG, TAG + " SendPOS adding beacon address of beacon " + nearestBeacon.name);
                    cmd += ",StrongestBeaconID="+strongestBeaconAddr;
                }
                
                // Battery level is appended only when positive, so 0 and the -1 default are left
                // out.
                if (batLevel > 0) {
                    cmd += ",Analog1="+batLevel;
                }

                Log.d(TAG, TAG+"SendPOS raw msg: "+cmd);

                // sendToGate frames the text, queues it in the db, and updates lastSentTime when
                // that succeeds.
                sendToGate(cmd);
                }
            } catch (Throwable e) {
                // Catches every failure, including a missing db or scanner, and the timer keeps
                // firing.
                Log.d(TAG, TAG+"SendPOS EXC: "+e.getLocalizedMessage()+" BINDER_RESTARTED");
            }

        }
    }


    /**
     * Static accessors take the instance explicitly. The timer tasks, receivers and connection
     * callbacks use them to read or change this service's private state.
     */
    static Location getLastLocation(GpsService s) {
        return s.lastLocation;
    }

    static long getSecondsSinceFix(GpsService s) {
        return s.secondsSinceFix;
    }

    static void setSecondsSinceFix(GpsService s, long secs) {
        s.secondsSinceFix = secs;
    }

    static void setDbConnection(GpsService s, ServiceConnection con) {
        s.dbConnection = con;
    }

    static void setBeaconScanner(GpsService s, w4fBeaconService.BeaconBinder scanner) {
        s.beaconScanner = scanner;
    }

    /**
     * Delegates to the private disableGps so that inner classes and GpsBinder can stop updates.
     */
    static void stopGps(GpsService s) {
        s.disableGps();
    }

    static void registerTimeTickFor(GpsService s) {
        s.registerTimeTickReceiver();
    }

    /**
     * Accepts only the ten-field layout that toNmea produces. Fields 4 to 6 (altitude, speed,
     * course) may be null or empty. Field 1 must be N or S and field 3 must be W or E, in either
     * case. Every other field must be present and parse with Double.parseDouble. For example,
     * toNmea(null) fails at index 0 because that field is empty.
     */
    public static boolean isNmeaGood(String[] nmea) {
        if (nmea == null || nmea.length != 10) {
            if (nmea == null) {
                Log.v(TAG, TAG + " isNmeaGood: false nmea null");
            } else {
                Log.v(TAG, TAG + " isNmeaGood: false nmea.length = " + nmea.length + " (!=10)");
            }
            return false;
        }

        for (int i = 0; i < 10; i++) {
            if (nmea[i] == null || nmea[i].length() == 0) {
              // Indices 4, 5 and 6 are the only ones allowed to be empty; an empty one skips the
              // remaining checks.
              if (!(i >= 4 && i <= 6)) { // altitude, speed and course may be empty
                  Log.v(TAG, TAG + " isNmeaGood: false nmea[" + i + "] is null or empty");
                  return false;
              } else {
                  continue;
              }
            }

            if(i == 1 || i == 3){
                if( i == 1 && !(nmea[1].equalsIgnoreCase("N") || nmea[1].equalsIgnoreCase("S")) ) {
                    Log.v(TAG, TAG + " isNmeaGood: false nmea[1] must be N or S but is: " + nmea[1]);
                    return false;
                }
                if( i == 3 && !(nmea[3].equalsIgnoreCase("W") || nmea[3].equalsIgnoreCase("E")) ) {
                    Log.v(TAG, TAG + " isNmeaGood: false nmea[3] must be W or E but is: " + nmea[3]);
                    return false;
                }
            } else {

                try {
                    // The ddMMyy date, the HHmmss.SSS time and the validity flag pass because they
                    // are plain digit strings.
                    Double.parseDouble(nmea[i]);
                } catch (Throwable t) {
                    Log.v(TAG, TAG + " isNmeaGood: false nmea[" + i + "] is not a parseable number: " + nmea[i]);
                    return false;
                }
            }
        }

        Log.v(TAG, TAG + " isNmeaGood: true");
        return true;
    }

    /**
     * Converts a Location into ten strings in the order noted below. Latitude and longitude become
     * degrees followed by decimal minutes, each with its hemisphere letter. Altitude is in metres,
     * speed in knots and bearing in degrees. Date and time come as UTC ddMMyy and HHmmss.SSS, and
     * the validity flag is "1".
     */
    public static String[] toNmea(Location location) {
        String[] nmea = new String[10];
        //{0=Latitude, 1=LatDirection, 2=Longitude, 3=LonDirection, 4=Altitude, 5=Speed, 6=Course, 7=Date, 8=Time, 9=Valid}

        // Date
        DateFormat ddMMyy = new SimpleDateFormat("ddMMyy");
        // Both formatters use UTC, so the date and time do not depend on the device time zone.
        ddMMyy.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Time
        DateFormat HHmmss = new SimpleDateFormat("HHmmss.SSS");
        HHmmss.setTimeZone(TimeZone.getTimeZone("UTC"));

        // With no location, fields 0 to 7 are empty; then the current clock fills date and time,
        // and the flag is "1". isNmeaGood rejects this array.
        if (location == null) {
            // with no location send empty placeholders
            for (int i=0; i<8; i++) {
                nmea[i] = "";
            }

            nmea[7] = ddMMyy.format(new Date());
            nmea[8] = HHmmss.format(new Date());

            // nmea field 9 goes at the end
            nmea[9] = "1";

            return nmea;
        }
        // Locale.US fixes the decimal separator to a point on every device, because commas
        // separate the fields of the command.
        NumberFormat LONGITUDE_LATITUDE_FORMAT = new DecimalFormat("00.000000", new DecimalFormatSymbols(Locale.US));
        NumberFormat FORMAT = new DecimalFormat("#.0", new DecimalFormatSymbols(Locale.US));

        double lat = location.getLatitude();

        // The hemisphere comes from the sign before Math.abs, so 0 counts as N.
        nmea[1] = (lat < 0 ? "S" : "N");
        lat = Math.abs(lat);
        double intpart = Math.floor(lat);
        // Example: latitude -33.25 gives "S", integer part 33 and 0.25 × 60 = 15 minutes, so field
        // 0 is "33" + "15.000000" = "3315.000000". Degrees are zero-padded to at least two digits.
        nmea[0] = String.format("%02d", (int) intpart) + LONGITUDE_LATITUDE_FORMAT.format((lat - intpart) * 60);

        double lon = location.getLongitude();

        nmea[3] = (lon < 0 ? "W" : "E");
        lon = Math.abs(lon);
        intpart = Math.floor(lon);
        // Example: longitude 11.5 gives "E" and "11" + "30.000000". 120.5 gives "120" +
        // "30.000000", because %02d pads but never truncates, and 8.0 gives "08" + "00.000000".
        nmea[2] = String.format("%02d", (int) intpart) + LONGITUDE_LATITUDE_FORMAT.format((lon - intpart) * 60);

        if (location.hasAltitude()) {
            // "#.0" keeps one decimal and needs no leading digit, so 520 becomes "520.0" and 0.4
            // becomes ".4".
            nmea[4] = FORMAT.format(location.getAltitude());
        } else {
            nmea[4] = "";
        }

        // speed in knots = metrs per sec * 1.94384
        if (location.hasSpeed()) {
            // Example: 10 m/s × 1.94384 = 19.4384 knots, formatted as "19.4".
            nmea[5] = FORMAT.format(location.getSpeed() * 1.94384f);
        } else {
            nmea[5] = "";
        }

        if (location.hasBearing()) {
            nmea[6] = FORMAT.format(location.getBearing());
        } else {
            nmea[6] = "";
        }

        // Date and time come from the fix's own timestamp, not from the device clock.
        nmea[7] = ddMMyy.format(new Date(location.getTime()));
        nmea[8] = HHmmss.format(new Date(location.getTime()));

        // nmea field 9 goes at the end
        nmea[9] = "1";

        return nmea;
    }

    /**
     * used in getDb and onBind.
     * registers the receiver only once.
     */
    private void registerTimeTickReceiver() {

        // receiver active?
        if (timeTickReceiver != null) return;

        // ACTION_TIME_TICK arrives once per minute. The receiver requires a bound db and an alarm
        // or test-alarm status, then restarts sending if the last send is older than
        // getMaxPositionAgeSeconds.
        timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.getAction().equals(Intent.ACTION_TIME_TICK)) return;

                Log.v(TAG, TAG + " a minute has passed..");

                // Without a db binding the tick is skipped; it does not start a bind.
                if (db == null) {
                    return;
                }

                try {
                    PnaStatus status = PnaStatus.fromCode(getDb().getInt("pna_status", 0));
                    if (!status.isPnaAlarm() && !status.isTestAlarm()) {
                        return;
                    }
                } catch (Throwable e) {
                    Log.e(TAG, TAG + " error on checking if state is scharf on ACTION_TIME_TICK: " + e.getMessage());
                    e.printStackTrace();
                    // A failure reading the status skips this tick.
                    return;
                }

                // now check if big time between this and last sending time is too long
                if ((System.currentTimeMillis()-lastSentTime) > getMaxPositionAgeSeconds() * 1000L) {
                    Log.w(TAG, TAG + " a minute has passed WITHOUT a position to the gate. But BLE should be active. SendPos!");
                    startSendPos();
                }
            }
        };

        try {

            IntentFilter timeTickFilter = new IntentFilter();
            timeTickFilter.addAction(Intent.ACTION_TIME_TICK);

            // From TIRAMISU (API 33), registering a receiver at runtime needs an export flag;
            // older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(timeTickReceiver, timeTickFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(timeTickReceiver, timeTickFilter);
            }

        } catch (Throwable t) {
            Log.e(TAG, TAG + " error registering stateChangeReceiver. This receiver can stop auto-pause on driver action or on time-change on device! Ex: " + t.getClass().getSimpleName());
            t.printStackTrace();
            // Cleared so that a later call tries to register again.
            timeTickReceiver = null;
        }
    }

    /**
     * Only the first call creates the timer; later calls log and return while the count goes on.
     * The task adds 1 each second, starting one second after the first new fix.
     */
    public void startSecondTimer() {
        if (secondTimer != null) {
            Log.v(TAG, TAG + " secondTimer (from last gps fix) is alread running.");
            return;
        }

        secondTimer = new Timer();
        secondTask = new TimerTask() {
            @Override
            public void run() {
                // TODO make seconds a calculated getter value by lastFixTime
                setSecondsSinceFix(GpsService.this, getSecondsSinceFix(GpsService.this)+1);
                Log.e(TAG, TAG + " CHeCC: letzter Sat fix ist nun "+getSecondsSinceFix(GpsService.this)+" sekunden her");
            }
        };
        // scheduleAtFixedRate catches up on delayed ticks, so the count follows elapsed time.
        secondTimer.scheduleAtFixedRate(secondTask, 1000, 1000);
    }

    /**
     * check if current gps position might be used despite a near beacon being present
     * @return true if precise GPS position should be use vs beacons AND beacon range is not enough precise
     */
    public boolean useGpsDespiteBeacon(Location gpspos, Beacon beacon) {

        // With no GPS location the beacon wins, even when it is null.
        if (gpspos == null) {
            return false;
        }

        // A GPS location with no beacon means GPS wins.
        if (beacon == null) {
            Log.e(TAG, TAG+" useGpsDespiteBeaconPresent: beacon null. Must use gps");
            return true;
        }

        Log.w(TAG, TAG+" useGpsDespiteBeaconPresent beacon age "+((System.currentTimeMillis()-beacon.scanTime)/1000)+" sec Dist = "+beacon.getDistance()+" meter");
        Log.w(TAG, TAG+" useGpsDespiteBeaconPresent gps age "+((System.currentTimeMillis()-gpspos.getTime())/1000)+" sec accuracy = "+gpspos.getAccuracy()+" meter");

        // If the GPS accuracy is missing or not positive, the beacon is kept.
        if (!gpspos.hasAccuracy() || gpspos.getAccuracy() <= 0.0f) {
            // no gps accuracy data: keep the beacon
            return false;
        } else {

            // A beacon closer than 7 m by getDistance and scanned less than 46000 ms ago wins.
            // Example: 5 m, scanned 20 s ago, gives false.
            if (beacon.getDistance() < 7 && ( (System.currentTimeMillis() - beacon.scanTime) < 46000)) {
                // near and recent beacon: use beacon pos
                return false;
            } else if (beacon.scanTime > gpspos.getTime()) {
                return false;
            } else {
                Log.w(TAG, TAG + " beacon scan age is over 46 Sec: only use beacon if it is nearer than gps precision of gpspos.getAccuracy()");

                // Otherwise GPS wins only when its accuracy radius is smaller than the beacon
                // distance. Accuracy 4 m against 10 m gives true; 15 m against 10 m gives false.
                if (gpspos.getAccuracy() < beacon.getDistance()) {
                    return true;
                }

                return false;
            }
        }
    }


    public void startSendPos() {

        // The timer starts only when the interval is positive and no task exists. The first run
        // comes after 500 ms, then one every interval with a fixed delay between runs; for
        // example, 60 gives a 60000 ms period. A non-positive interval tears sending down.
        if (sendIntervalSeconds > 0) {
            if (sendTask == null) {
                sendTimer = new Timer();
                sendTask = new SendPosTask();
                sendTimer.schedule(sendTask, 500, 1000L * sendIntervalSeconds);
                Log.d(TAG, TAG + " StartSendPos: is starting at a rate of every " + (sendIntervalSeconds) + " seconds");
            } else {
                Log.v(TAG, TAG + " StartSendPos: already running..");
            }
        } else {
            stopSendPos();
        }
    }


    // see startSendPos
    public void stopSendPos() {

        // Cancels the task and the timer; purge drops cancelled tasks. The fields are nulled
        // afterwards even if cancelling threw, so the next startSendPos builds new ones.
        try {
            if (sendTask != null) {
                sendTask.cancel();
            }
            if (sendTimer != null) {
                sendTimer.cancel();
                sendTimer.purge();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        sendTimer = null;
        sendTask = null;
    }


    /**
     * start gps position capturing.
     * Beacon scanning is started as well if BLE inhouse positioning is configured.
     */
    public void enableGps() {

        // The beacon scanner bind is requested on every call when BLE inhouse locating is
        // configured, even when GPS is already on.
        if (isBleInhouseEnabled()) {
            Log.d(TAG, TAG + " enableGps Ger\u00c3\u00a4t scharf oder selbsttest und IndoorPositioning \u00c3\u00bcber BLE beacons ist aktiv. Starte beacon scanner service");
            this.getBeaconScanner();
         } else {
            Log.w(TAG, TAG + " enableGps  Ger\u00c3\u00a4t scharf oder selbsttest; BLE NICHT AKTIV. Indoor System = " + getIndoorSystem());
        }

        if (gpsEnabled) {
            Log.d(TAG, TAG + " enable gps received: gps is already running.");
            return;
        }

        try {

            Log.d(TAG, TAG + " enable gps received..");

            providerName = LocationManager.GPS_PROVIDER;
            boolean gps_enabled = false;

            // If the GPS provider is switched off in settings, the user sees a Toast and nothing
            // is registered. onProviderEnabled calls enableGps again when the status allows.
            if (getLocationManager().isProviderEnabled(providerName)) {
                Log.d(TAG, TAG + " provider " + providerName + " is enabled and can be used");
                gps_enabled = true;
            } else {
                Log.d(TAG, TAG + " provider " + providerName + " is not enabled, TODO send user to activation!");
            }

            // Without ACCESS_FINE_LOCATION the method returns without logging. gpsEnabled stays
            // false, so a later call tries again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (gps_enabled) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, TAG + " error: no Permission for ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION. Cannot enable GPS!!");
                    return;
                }

                // Updates come at most every 6000 ms with no minimum distance, and each one goes
                // to this service's onLocationChanged.
                getLocationManager().requestLocationUpdates(providerName,
                        6000, // every 6 seconds
                        0, // no minimum distance
                        this);
                gpsEnabled = true;

                Log.w(TAG, TAG + " GPS is now being enabled..");

                // Periodic sending starts together with GPS only when the interval is positive.
                if (sendIntervalSeconds > 0) {
                    startSendPos();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.gps_provider_off), Toast.LENGTH_LONG).show();
            }

        } catch (Throwable e) {
            Log.e(TAG, TAG + " error in onReceive GPS_ENABLE : " + e.getClass().getSimpleName() + ":" + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     *
     * @return if a db is bound return it.. if not try to bind
     */
    public DBShare.ShareBinder getDb() {

        // Binding is asynchronous. The first call starts bindService and returns null, and later
        // calls return null until onServiceConnected stores the binder. Callers must handle null.
        if (db == null) {

            if (dbBinding) {
                Log.w(TAG, TAG + " getDb: db binding is still ongoing..");
                return null;
            }

            // Set before bindService so a repeated call during the bind returns early instead of
            // binding again.
            dbBinding = true;

            dbConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    Log.d(TAG, TAG + " getDb:  DB onServiceConnect");

                    // On connect, the flag is cleared, the indoor setting is cached and the minute
                    // tick is registered. Then pna_debug and pna_pos_sec are read, and GPS is
                    // started or stopped by status.
                    dbBinding = false;
                    db = (DBShare.ShareBinder) service;

                    // read and cache indoor system setting
                    getIndoorSystem();

                    registerTimeTickFor(GpsService.this);

                    try {
                        debug = db.getBoolean("pna_debug", false);

                        // Defaults to 60 when unset. Positive values below 30 are raised to 30 (10
                        // becomes 30), while 0 or negative values stay and turn periodic sending
                        // off.
                        sendIntervalSeconds = db.getInt("pna_pos_sec", 60);
                        // send positions at most every 30 seconds if positions are enabled
                        if (sendIntervalSeconds > 0 && sendIntervalSeconds < 30) sendIntervalSeconds = 30;

                        PnaStatus status = PnaStatus.fromCode(db.getInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode()));

                        // Alarm or test alarm starts GPS; any other status stops GPS and releases
                        // the beacon binding.
                        if (status.isPnaAlarm() || status.isTestAlarm()) {
                            Log.d(TAG, TAG + " db angebunden. Geraet ist scharf oder im Selbsttest: GPS wird aktiviert.");
                            enableGps();
                        } else {
                            Log.d(TAG, TAG + " db angebunden. Geraet unscharf, kein Selbsttest: GPS wird nicht aktiviert. BLE scanning ebenfalls abschalten");
                            stopGps(GpsService.this);

                            if (beaconConnection != null) {
                                try {
                                    unbindService(beaconConnection);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                setBeaconScanner(GpsService.this, null);
                                beaconBinding = false;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // A disconnect clears db and dbConnection, so the next getDb call binds again.
                    dbBinding = false;
                    db = null;
                    setDbConnection(GpsService.this, null);
                }
            };
            Intent dbIntent = new Intent();
            dbIntent.setClass(getBaseContext(), DBShare.class);

            dbIntent.putExtra("caller", DbActivity.class.getName());

            try {
                // BIND_AUTO_CREATE creates the DBShare service if it is not running.
                bindService(dbIntent, dbConnection, BIND_AUTO_CREATE);
                Log.d(TAG, TAG + " bindin db.. soon you should see onServiceConnected");
            } catch (Throwable t) {
                Log.e(TAG, TAG + " error binding db: " + t.getMessage());
            }

        }

        return db;
    }

    /**
     * Gets the kmp Setting "inhouse positioning" with start up caching
     * @return the remote kmp setting for inhouse positioning
     */
    public String getIndoorSystem() {
        // read (and cache) inhouse positioning setting
        if (indoorSystem == null) {
            // Only a non-null value is cached, so a null result is read again on the next call
            // until the db answers. A null db throws into the catch.
            try {
                indoorSystem = getDb().getString("pna_inhouse_position", null);

                if (indoorSystem == null) {
                    Log.w(TAG, TAG + " DB not yet ready or KMP settings not working! No setting for inhouse positioning found.. try again!");
                } else {
                    Log.w(TAG, TAG+" getIndoorSystem = "+indoorSystem);
                }

            } catch (Throwable t) {
                Log.e(TAG, TAG + " error reading indoor system kmp setting: " + t.getMessage());
                t.printStackTrace();
            }
        }

        return indoorSystem;
    }

    /**
     * how old in seconds can an existing last GPS position be in order to send it to gate?
     * @return number of seconds of age time before invalidating
     */
    public Integer getInvalidateSeconds() {
        try {
            // Cached after the first successful read, with a default of 180 s. On failure the
            // method returns 180 without caching, so the next call tries again.
            if (invalidateSeconds == null) {
                invalidateSeconds = getDb().getInt("pna_invalidate_gps_sec", 3*60);
                Log.d(TAG, TAG+" invalidate positions after "+invalidateSeconds +" seconds. (pna_invalidate_gps_sec)");
            }
        } catch (Throwable t) {

            //TODO define elsewhere as default
            return 3 * 60;
        }
        return invalidateSeconds;
    }

    @Override
    public IBinder onBind(Intent intent) {

        if (intent != null && intent.hasExtra("caller")) {
            Log.d(TAG, TAG+"CHeCC: " + GpsService.class.getSimpleName() + " is bound by " + intent.getStringExtra("caller"));
        } else {
            Log.w(TAG, TAG + " CHeCC: " + GpsService.class.getSimpleName() + " is bound. No caller extra included!");
        }

        // The indoor setting is read only if the db is already bound; onBind never starts a db
        // bind.
        if (db != null) {
            getIndoorSystem();
        }

        // The minute tick is registered on the first bind; repeated binds do nothing here.
        registerTimeTickReceiver();

        return binder;
    }

    /**
     * Service is being shut down
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            Log.d(TAG, TAG + " onDestroy started for: "+toString()+" active: " + isActive);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Each teardown step below has its own try, so one failure does not skip the rest.
        try {
            getLocationManager().removeUpdates(this);
            Log.d(TAG, TAG+"mLoactionManager updates removed");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (timeTickReceiver != null) {
            try {
                unregisterReceiver(timeTickReceiver);
            } catch (Throwable t) {

            }

        }
        timeTickReceiver = null;

        if (dbConnection != null) {
            try {
                unbindService(dbConnection);
            } catch (Throwable t) {

            }
        }

        // Cleared whether or not unbinding succeeded.
        db = null;

        if (beaconConnection != null) {
            try {
                unbindService(beaconConnection);
            } catch (Throwable t) {

            }
        }

        if (gpsDisableReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(gpsDisableReceiver);
            } catch (Throwable t) {
            }
        }

        gpsDisableReceiver = null;

        if (sendTimer != null) {
            try {
                sendTimer.cancel();
                sendTimer.purge();
            } catch (Throwable t) {
            }
        }
        sendTimer = null;

        if (secondTimer != null) {
            try {
                secondTimer.cancel();
                secondTimer.purge();
            } catch (Throwable t) {
            }
        }
        secondTimer = null;

        isActive = false;

        sendTask = null;

        Log.d(TAG, TAG+" onDestroy finished: "+toString());
    }

    @Override
    public void onLocationChanged(Location location) {

        try {

            if (location == null) {
                Log.e(TAG, TAG + " onLocationChanged location is null!");
                return;
            }

            // The first fix counts as new because lastSeenFixTime is set just below its timestamp.
            if (lastSeenFixTime <= 0) {
                lastSeenFixTime = location.getTime() - 1; // the first fix counts as new
            }

            // A GPS timestamp no later than the last new fix leaves the statics and the counter
            // alone. lastLocation and distance are still updated below.
            if (location.getTime() <= lastSeenFixTime) {

                Log.w(TAG, TAG + " WARNING! time from gps is same as last round! no update to time or deviceTimeLastFix");
            } else {

                latitude = location.getLatitude();
                longitude = location.getLongitude();
                speed = location.getSpeed();
                bearing = location.getBearing();
                altitude = location.getAltitude();
                accuracy = location.getAccuracy();
                lastFixTime = location.getTime();

                // Resets the counter; startSecondTimer creates the timer only the first time.
                setSecondsSinceFix(this, 0);
                startSecondTimer();
                if (debug) {
                    Log.d(TAG, TAG + " NEW time from GPSService: " + lastFixTime);
                }
                lastSeenFixTime = location.getTime();
                lastSystemFixMillis = System.currentTimeMillis();
            }

            // The distance is measured from the previous location even when the timestamp
            // repeated.
            if (lastLocation != null) {
                distance = lastLocation.distanceTo(location);
            }

            lastLocation = location;

            Log.w(TAG, TAG + " onLocationChanged location updated");
        } catch (Throwable t) {
            Log.e(TAG, TAG + " onLocationChanged exception: "+t.getMessage());
            t.printStackTrace();
        }
    }

    @Override
    public void onProviderDisabled(String arg0) {

        try {
            // Refreshes the satellite counts and the status broadcast, then removes updates. That
            // sets gpsEnabled false, so a later enable can register again.
            updateGpsStatus();
            disableGps();
        } catch (Throwable g) {
            g.printStackTrace();
        }
    }

    @Override
    public void onProviderEnabled(String arg0) {

        try {
            updateGpsStatus();

            try {
                // GPS is re-enabled only for an alarm or test-alarm status. A pending db binding
                // throws here and is logged.
                PnaStatus status = PnaStatus.fromCode(getDb().getInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode()));
                if (status.isPnaAlarm() || status.isTestAlarm()) {
                    enableGps();
                }
            } catch (Throwable t) {
                Log.e(TAG, TAG + " error onProviderEnabled: checking if scharf or enabling gps updates");
                t.printStackTrace();
            }

        } catch (Throwable g) {
            g.printStackTrace();
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int myStartId) {
        // May run many times. Each call re-posts the foreground notification and calls getDb,
        // which starts nothing new while the db is bound or binding.
        startId = myStartId;
        Log.d(TAG, TAG+"onStartCommand(): "+toString());
        // Going to the foreground comes before the db bind. Using the same id each time replaces
        // the existing notification.
        startForeground(21071789, createForegroundNotification());
        getDb(); // bind the db: once bound, gps and positions start if scharf or in self test
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY; // restart the service if it gets killed
    }

    private void disableGps() {
        try {
            // Updates are removed before the flag is cleared. Beacon ranging stops, but the beacon
            // binding is kept.
            getLocationManager().removeUpdates(this);

            gpsEnabled = false;
            Log.w(TAG, TAG + " GPS is now disabled");

            if (beaconScanner != null) {
                Log.w(TAG, TAG + " ble inhouse location is now disabled");
                beaconScanner.stopRanging();
            }
        } catch (Throwable e) {
            Log.e(TAG, TAG + " error onReceive GPS_DISABLE: " + e.getClass().getSimpleName() + ":" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

        // Logs the status of any provider.
        switch (status) {
            case android.location.LocationProvider.OUT_OF_SERVICE:
                // This provider is out of service, and will not
                // be available for an indeterminate amount of time.
                Log.d("GpsService", "service.GpsService, onStatusChange(), OUT_OF_SERVICE");
                break;
            case android.location.LocationProvider.TEMPORARILY_UNAVAILABLE:
                // This provider is temporarily unavailable but is expected
                // to be available shortly.
                Log.d("GpsService", "service.GpsService, onStatusChange(), TEMPORARILY_UNAVAILABLE");
                break;
            case android.location.LocationProvider.AVAILABLE:
                // This provider is currently available.
                Log.d("GpsService", "service.GpsService, onStatusChange(), AVAILABLE");
                break;
        }

        // only react to changes of the gps provider..
        if (!LocationManager.GPS_PROVIDER.equals(provider)) {
            return;
        }

        updateGpsStatus();
    }


    public LocationManager getLocationManager() {
        // Created on first use and then reused.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }

        return locationManager;
    }

    /**
     * Binder handed to clients. Its methods act directly on this service instance.
     */
    public class GpsBinder extends Binder {

        public void disableGps() {
            Log.d(TAG, TAG + " disableGps called");
            stopGps(GpsService.this);
        }

        public void startBleScan() {
            // Works once the scanner binding has completed.
            getBeaconScanner().startRanging();
        }

        public void enableGps() {
            GpsService.this.enableGps();
        }

        /**
         * Returns the scanner's nearest beacon with no GPS comparison, or null when BLE inhouse
         * locating is off or on error.
         */
        public Beacon getNearestBeacon() {
            try {
                if (isBleInhouseEnabled()) {
                    return GpsService.this.getBeaconScanner().getNearestBeacon();
                }
            } catch (Throwable t) {
                Log.e(TAG, TAG + " getNearestBeacon failed: " + t.getMessage());
            }
            return null;
        }

        public boolean isGpsEnabled() {
            // Reports the provider setting, not whether this service registered for updates (that
            // is gpsEnabled).
            return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
        }


        /**
         * Returns null without a location; otherwise field 9 is "0" when the fix is too old.
         */
        public String[] getPosition() {
            if (GpsService.getLastLocation(GpsService.this) == null) {
                return null;
            }

            return invalidateOldPosition(toNmea(GpsService.getLastLocation(GpsService.this)));
        }


        public Beacon getBestBeacon() {
            try {
                if (isBleInhouseEnabled()) {

                    // Can block the calling thread while the scanner looks for a beacon.
                    Beacon nearestBeacon = getBeaconScanner().getNearestBeaconWhenReady();

                    // use the more precise of GPS position and beacon
                    if (!useGpsDespiteBeacon(GpsService.getLastLocation(GpsService.this), nearestBeacon)) {
                        return nearestBeacon;
                    } else {
                        if (nearestBeacon != null) {
                            Log.w(TAG, TAG + " getNearestBeacon: beacon is near range limit " + nearestBeacon.getDistance() + " and GPS Position accuracy is more precise. Do NOT deliver Beacon, use GPS!");
                        } else {
                            Log.w(TAG, TAG + " getNearestBeacon: no beacon from Scanner available.");
                        }
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, TAG + " getNearestBeacon failed: " + t.getMessage());
            }

            return null;
        }

        /**
         * note: old positions might be still returned
         * @return the last android location object
         */
        public Location getLastLocation() {
            return GpsService.getLastLocation(GpsService.this);
        }

        /**
         * @return true if BLE inhouse positioning is configured
         */
        public boolean isBleLocating() {
            return isBleInhouseEnabled();
        }


    }

    // marks the position invalid if the last fix is older than the configured limit
    public String[] invalidateOldPosition(String[] nmea) {

        // Arrays shorter than 10 or with a null flag come back unchanged. Age is measured from
        // lastSeenFixTime, the GPS time of the last new fix, not from the array's own date and
        // time. Example: with a 180 s limit, a fix 200 s old turns field 9 into "0", and so does
        // any array that fails isNmeaGood.
        if (nmea != null) {
            if (nmea.length >= 10) {
                if (nmea[9] != null) {
                    // longer than allowed
                    if (!isPositionUpToDate(nmea, lastSeenFixTime, getInvalidateSeconds() * 1000)) {
                        nmea[9] = "0";
                        Log.d(TAG, TAG + " position is old, set to invalid");
                    }
                }
            }
        }

        return nmea;
    }

    protected void updateGpsStatus() {
        if ( getLocationManager() != null ) {
            try {
                if ( getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, TAG + " getGpsStatus: error: no permission!");
                        return;
                    }

                    // Fills gpsStatus with the current satellite list from the deprecated
                    // GpsStatus API.
                    gpsStatus = getLocationManager().getGpsStatus(gpsStatus);
                    Iterable<GpsSatellite> sats = gpsStatus.getSatellites();

                    satellitesVisible = 0;
                    satellitesUsed    = 0;

                    for (GpsSatellite sat : sats) {
                        ++satellitesVisible;
                        if (sat.usedInFix()) ++satellitesUsed;
                    }

                    // Updated only on a positive count, so it keeps the last non-zero number of
                    // satellites used.
                    if ( satellitesUsed > 0 ) {
                        satellitesInFix = satellitesUsed;
                    }
                }

                    // The local STATUSCHANGED broadcast is sent even when the provider is
                    // disabled. It is skipped only when permission is missing or an exception
                    // occurs first.
                    Intent intent=new Intent();
                    intent.setAction("com.dalvolio.pna.services.gps.STATUSCHANGED");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *
     * @return the bound beacon scanner.. if not bound yet try to bind
     */
    public w4fBeaconService.BeaconBinder getBeaconScanner() {

        // While a bind is pending, the current value is returned, which is null until the
        // connection arrives.
        if (beaconBinding) {
            Log.d(TAG, TAG + " getBeaconScanner: binding ongoing..");
            return beaconScanner;
        }

        // Starts the bind to an explicitly named component. The method returns null until
        // onServiceConnected stores the scanner.
        if (beaconScanner == null) {

            beaconBinding = true;

            beaconConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {

                    Log.w(TAG, TAG + " getBeaconScanner onServiceConnected: ble beacon scanner service ready. May take a while to find BLE");

                    // THIS MAY TAKE A WHILE TO FIND THE BEACON!
                    GpsService.setBeaconScanner(GpsService.this, (w4fBeaconService.BeaconBinder) service);
                    beaconBinding = false;
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    setBeaconScanner(GpsService.this, null);
                    beaconBinding = false;
                }
            };

            Intent intent = new Intent();
            intent.setClassName("com.dalvolio.pna", "com.dalvolio.pna.services.w4fBeaconService");

            int bindFlags = Context.BIND_AUTO_CREATE;
            // From UPSIDE_DOWN_CAKE (API 34), BIND_ALLOW_ACTIVITY_STARTS is added to the bind
            // flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+: also allow the bound service to start activities
                bindFlags = Context.BIND_AUTO_CREATE | Context.BIND_ALLOW_ACTIVITY_STARTS;
            }

            bindService(intent, beaconConnection, bindFlags);

            Log.w(TAG, TAG + " started binding BeaconLocationProvider.. onServiceConnected should be logged soon!");
            return beaconScanner;
        }

        return beaconScanner;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has sound and vibration off. Creating a channel whose id already exists
            // does not add a second channel.
            NotificationChannel channel = new NotificationChannel("PnaGpsChannel", "PnaGpsChannel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableVibration(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public Notification createForegroundNotification() {
        NotificationCompat.Builder builder;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // On Android O and later the builder gets the channel id, and the channel is created
            // before the notification is built.
            builder = new NotificationCompat.Builder(getApplicationContext(), "PnaGpsChannel");
            createNotificationChannel();
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("started_by", GpsService.class.getSimpleName());
        // FLAG_IMMUTABLE is set from API 23 on, the level where it exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        builder.setSmallIcon(R.drawable.launcher_icon);
        builder.setContentTitle("way4fleet GPS Service");
        builder.setContentText("tracking service");
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }


    /**
     * maximum age in seconds of the last position sent to the gate, derived from the send interval
     * @return allowed age in seconds
     */
    public int getMaxPositionAgeSeconds() {
        // Examples: an interval of 60 (or the -1 default) gives 55, 120 gives 115, and 300 gives
        // 175.
        if (GpsService.sendIntervalSeconds < 115) {
            return 55;
        }

        if (GpsService.sendIntervalSeconds < 180) {
            return 115;
        }

        return 175;
    }

    /**
     * see if indoor location system is BLE or Mixed
     * @return  true if in BLE or mixed indoor position system mode
     */
    public boolean isBleInhouseEnabled() {
        // getIndoorSystem fills the cache first, and the check below reads the cached field. Any
        // value containing "ble" in any case, or equal to "both" or "mixed", counts as BLE.
        if (getIndoorSystem() == null) {
            return false;
        }

        return  (indoorSystem.toLowerCase().contains("ble")
                || indoorSystem.toLowerCase().equals("both")
                || indoorSystem.toLowerCase().equals("mixed"));
    }

    public void sendToGate(String msg) {

        if (msg == null || msg.length() == 0) {
            Log.e(TAG, TAG+" sendToGate: empty/null String to send is ignored!");
        }

        // MessageEncoder.frameCommand wraps the command text before it is queued.
        msg = MessageEncoder.frameCommand(msg);


        try {
            getDb().insertToSend(msg, 3, false);
            // lastSentTime moves only after a successful insert. After a failure it stays old, so
            // the minute tick may restart sending.
            lastSentTime = System.currentTimeMillis();
        } catch (Throwable j) {
            Log.e(TAG, TAG+" error inserting position to db to be send: ");
        }
    }

}
