/*
 * Shows the device's latest GPS position on a Google map so the user can confirm it before
 * protection mode starts, or stop the test. onResume enables GPS, schedules creation of a child
 * SupportMapFragment and starts a Timer task that every 3 seconds reads the GPS position array and
 * the best beacon. Valid positions flow through onNewPosition, which parses and filters them and
 * posts showPosition to the UI thread. googleMap, lastNmea, cameraInitialized and mapInitPending
 * are shared between the timer thread and UI callbacks. onPause removes the map fragment and
 * cancels polling; the OK and stop buttons broadcast a UI action and switch to EmergencyFragment.
 */
package app.gpstest;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;

import app.emergency.EmergencyFragment;
import app.emergency.PnaStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.TimerTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import beacon.Beacon;

import app.base.BaseFragment;

/**
 * Position arrays handled here are indexed as read below: 0 latitude as degrees and minutes, 1 its
 * N/S letter, 2 longitude, 3 its E/W letter, 7 date as ddMMyy, 8 UTC time as HHmmss, and an
 * optional 9 status that must be 1 or A; indexes 4 to 6 are never read.
 */
public class GpsTestFragment extends BaseFragment {

    public static String TAG = "w4s:GpsTest";
    /**
     * Tag under which ensureMapFragment adds the map fragment, so onPause can still find it by tag
     * after the field has been cleared.
     */
    public static String MAP_FRAGMENT_TAG = "w4s:GpsTestMap";
    private SupportMapFragment mapFragment = null;

    public Button okButton;
    public Button cancelButton;
    public TextView statusText;
    public GoogleMap googleMap;

    public FrameLayout mapContainer;

    /**
     * Milliseconds initMap waits before ensureMapFragment runs on the UI thread.
     */
    public long retryDelayMs = 700;
    int mapFragmentId = -1;
    /**
     * True from when initMap schedules map creation until a map callback or a creation failure
     * clears it; while set, further initMap calls return at once so no second fragment is
     * scheduled.
     */
    public boolean mapInitPending = false;



    /**
     * Marker of the last shown position; once non-null, showPosition clears the whole map before
     * drawing the next marker, so only one marker is visible.
     */
    public Marker positionMarker = null;
    /**
     * False until the first shown position, which moves the camera at zoom 14; later positions
     * only recentre when off screen. It is not reset on pause, so a recreated map gets no new
     * initial zoom.
     */
    public boolean cameraInitialized = false;

    /**
     * Non-null while a polling task is scheduled, so startNmeaPolling never schedules two; onPause
     * cancels and nulls it.
     */
    private TimerTask updateTask = null;
    /**
     * Runs updateTask off the UI thread; it is cancelled only in onDestroy, so the same Timer
     * serves every resume.
     */
    private java.util.Timer timer = new java.util.Timer();

    /**
     * Copy of the last position accepted by onNewPosition; read for replay onto a new map, for the
     * status age check and for the OK button's stored time. It is set only once googleMap exists,
     * because onNewPosition returns earlier otherwise.
     */
    public String[] lastNmea = null;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, TAG + " onCreateView begins..");
        super.inflateLayout(R.layout.emergency_gps_test, container);

        super.getGps();

        // Views are looked up on the root inflated just above; mapContainer also serves as the
        // handler for the delayed map creation and the delayed screen switch.
        okButton = getRootView().findViewById(R.id.btn_ok);
        cancelButton = getRootView().findViewById(R.id.btn_stop);
        statusText = getRootView().findViewById(R.id.text_status);
        mapContainer = getRootView().findViewById(R.id.fragmentMapContent);
        okButton.setOnClickListener(btn -> onOkClicked(btn));
        cancelButton.setOnClickListener(btn -> onStopClicked(btn));
        Log.d(TAG, TAG + " onCreateView ends");
        return getRootView();
    }

    @Override
    public void onDbReady() {
    }

    /**
     * Callable from the timer thread, because the UI change is posted to the activity's UI thread.
     * When the fragment is detached, getActivity returns null and the resulting exception is only
     * logged.
     */
    public void postStatus(boolean isPositionOk, String text) {
        try {
            getActivity().runOnUiThread(() -> showStatus(text, isPositionOk));
        } catch (Throwable t) {
            Log.e(TAG, TAG + " ");
            t.printStackTrace();
        }
    }

    /**
     * Text takes priority: a non-empty text (the beacon message from polling) shows OK with the
     * text above the hint; otherwise a good position shows OK with the hint alone; otherwise OK is
     * hidden, a wait message appears and the stop button becomes close.
     */
    private void showStatus(String text, boolean isPositionOk) {
        if (text != null && text.length() != 0) {
            okButton.setVisibility(View.VISIBLE);
            statusText.setText(text + "\n" + getString(R.string.gpstest_hint));
            cancelButton.setText(R.string.gpstest_try_again);
        } else if (isPositionOk) {
            okButton.setVisibility(View.VISIBLE);
            statusText.setText(R.string.gpstest_hint);
            cancelButton.setText(R.string.gpstest_try_again);
        } else {
            okButton.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.gpstest_no_position_please_wait);
            cancelButton.setText(R.string.close);
        }
    }

    /**
     * Callback of ensureMapFragment's getMapAsync. It clears mapInitPending in both outcomes so a
     * later initMap may try again. A kept lastNmea is replayed onto the new map; passing lastNmea
     * itself lets onNewPosition skip its newer-than check by reference equality.
     */
    private void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            mapInitPending = false;
            this.googleMap = googleMap;
            this.googleMap.getUiSettings().setZoomControlsEnabled(true);
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            if (lastNmea != null && isNmeaValid(lastNmea)) {
                Log.d(TAG, TAG + " onMapReady: currentPosition already set.. go!");
                onNewPosition(lastNmea);
            }
        } else {
            Log.e(TAG, TAG + " onMapReady delivered null map!");
            mapInitPending = false;
        }
    }


    /**
     * Runs on the UI thread through initMap's postDelayed. It reuses the fragment already in the
     * map container if there is one, otherwise creates one and queues a replace under
     * MAP_FRAGMENT_TAG. Commit is asynchronous, so the map is requested through getMapAsync, whose
     * callback arrives once the map is ready.
     */
    private void ensureMapFragment() {
        try {
            // findFragmentById gives null when the container holds nothing; a failing cast is
            // caught and only logged, leaving the field as it was.
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMapContent);
        } catch (Throwable t) {
            Log.v(TAG, TAG + " error recovering map fragment from fragment manager (normal on startup): " + t.getClass().getSimpleName());
            t.printStackTrace();
        }
        if (mapFragment == null) {
            FragmentManager frMan = getChildFragmentManager();
            if (frMan == null) {
                Log.w(TAG, TAG + " fragmentManager not found.. wait for later");
                return;
            }
            FragmentTransaction ft = frMan.beginTransaction();
            mapFragment = SupportMapFragment.newInstance();
            Log.d(TAG, TAG + " new map fragment created with id= " + mapFragment.getId());
            mapFragmentId = mapFragment.getId();
            ft.replace(R.id.fragmentMapContent, mapFragment, MAP_FRAGMENT_TAG).commit();
        }
        if (mapFragment != null) {
            mapFragment.getMapAsync(map -> onMapReady(map));
        } else {
            Log.e(TAG, TAG + " mapFragment could not be created!");
            mapInitPending = false;
        }
    }

    /**
     * Same handling as onMapReady, used by initMap when the fragment exists but googleMap was
     * never set; it also replays lastNmea onto the delivered map.
     */
    private void onMapReadyWhenInit(GoogleMap googleMap) {
        if (googleMap != null) {
            mapInitPending = false;
            this.googleMap = googleMap;
            this.googleMap.getUiSettings().setZoomControlsEnabled(true);
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            if (lastNmea != null && isNmeaValid(lastNmea)) {
                Log.d(TAG, TAG + " onMapReady: currentPosition already set.. go!");
                onNewPosition(lastNmea);
            }
        } else {
            Log.e(TAG, TAG + " onMapReady delivered null map!");
            mapInitPending = false;
        }
    }


    /**
     * Confirms the position in three stages, each in its own try so that one failing stage doesn't
     * skip the later ones: remove the map fragment, save the time of the shown position, then
     * broadcast and switch screens.
     */
    private void onOkClicked(View btnView) {

        if (mapFragment != null) {
            try {
                getChildFragmentManager().beginTransaction()
                        .remove(mapFragment)
                        .commit();
                // Applies the queued removal immediately instead of waiting for the next main-loop
                // pass.
                getChildFragmentManager().executePendingTransactions();
            } catch (Throwable t) {
                Log.e(TAG, TAG + " Exception onStop (removing mapFragment): " + t.getClass().getSimpleName());
                t.printStackTrace();
            } finally {
                mapFragment = null;
            }
        }
        try {
            //store good timestamp...
            Date gpsDt = parseNmeaTime(lastNmea);
            if (gpsDt != null) {
                getDb().setLong("pna_good_pos_time", gpsDt.getTime());
            }
        } catch (Throwable t) {
            Log.e(TAG, TAG + " error saving pna_good_pos_time (utc millis of good position)");
        }

        try {
            Log.d(TAG, TAG + " user affirms position OK. Start active protection mode.");
            Bundle args = new Bundle();
            args.putInt("position_ok", 1);
            Intent i = new Intent();
            i.setAction("com.dalvolio.pna.emergency.UI_ACTION");
            // Local broadcasts reach only receivers inside this app's process; action code 4
            // accompanies the position_ok=1 passed on in args.
            i.putExtra("acttion_what", 4);
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(i);
            // The switch runs 500 ms later on the UI thread, after the broadcast has already been
            // sent.
            mapContainer.postDelayed(() -> openNextScreen(args), 500);
        } catch (Throwable t) {
            Log.e(TAG, TAG + " error on OK click: " + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
    }


    private void openNextScreen(Bundle args) {
        ((MainActivity) getActivity()).switchFragmentWithArgs(EmergencyFragment.class, args);
    }

    /**
     * Only when a map fragment is held does it broadcast action 7 with the forced sound flag,
     * store the PNA_UNSCHARF_USER code as pna_status and turn GPS off; the switch to
     * EmergencyFragment happens in every case. The fragment itself is not removed here; onPause
     * finds it by tag.
     */
    private void onStopClicked(View btnView) {
        if (mapFragment != null) {
            try {

                Intent i = new Intent();

                i.setAction("com.dalvolio.pna.emergency.UI_ACTION");
                i.putExtra("acttion_what", 7);
                i.putExtra("signal_test_stopped_sound", true); //force sound
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(i);
                getDb().setInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode());

                if (getGps() != null) {
                    getGps().disableGps();
                }

            } catch (Throwable t) {
                Log.e(TAG, TAG + " Exception onStop (removing mapFragment): " + t.getClass().getSimpleName());
                t.printStackTrace();
            } finally {
                // Cleared even when a step above failed; onPause then looks the fragment up by
                // MAP_FRAGMENT_TAG.
                mapFragment = null;
            }
        }
        try {
            ((MainActivity) getActivity()).switchFragment(EmergencyFragment.class);
        } catch (Throwable t) {
            Log.e(TAG, TAG + " error on OK click: " + t.getClass().getSimpleName() + ":" + t.getMessage());
        }

    }

    /**
     * Runs on the UI thread with an already parsed position. The first call centres at zoom 14;
     * later calls keep the camera unless the point lies outside the visible bounds, then recentre
     * at the current zoom, or at 12 when the zoom reads 0 or less.
     */
    private void showPosition(double lat, double lon, Date gpsTime){
        LatLng point = new LatLng(lat, lon);
        if (!cameraInitialized) {
            Log.d(TAG, TAG + " init map with zoom = 14");
            CameraUpdate cameraUpdate =
                    CameraUpdateFactory.newCameraPosition(
                            new CameraPosition.Builder()
                                    .target(point)
                                    .zoom(14.0f).
                                            build());
            googleMap.moveCamera(cameraUpdate);
            cameraInitialized = true;
        } else {

            boolean azIn = googleMap.getProjection().getVisibleRegion().latLngBounds.contains(point);
            float azZoom = googleMap.getCameraPosition().zoom;
            if (azZoom <= 0)
                azZoom = 12;
            if (!azIn) {
                Log.d(TAG, TAG + " new position outside map, move camera. Contain zoom factor = " + azZoom);

                CameraUpdate cameraUpdate =
                        CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder()
                                        .target(point)
                                        .zoom(azZoom).
                                                build());
                googleMap.moveCamera(cameraUpdate);
            }


        }
        // Labels use the device's default time zone: HH:mm when the position is from today's local
        // date, otherwise dd.MM., so a position from yesterday evening shows its day and month
        // instead of a time.
        SimpleDateFormat sdt = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdt2 = new SimpleDateFormat("dd.MM.");
        String niceString = null;
        Date now = new Date();
        // getDate, getMonth and getYear read local calendar fields, so this compares local dates,
        // not UTC dates.
        if (now.getDate() == gpsTime.getDate()
                && now.getMonth() == gpsTime.getMonth()
                && now.getYear() == gpsTime.getYear()
        ) {
            //Jetzt
            niceString = sdt.format(gpsTime);
        } else {
            niceString = sdt2.format(gpsTime);
        }

        // clear removes every marker and overlay on the map, not only positionMarker.
        if (positionMarker != null)
            googleMap.clear();

        // lastNmea was set to this position before the call was posted, so its age is checked
        // here; young gives the normal title and an OK status, old gives the old-position title
        // and the wait status.
        if (isYoung(lastNmea)) {
            positionMarker = googleMap.addMarker(new MarkerOptions().position(point)
                    .title(niceString + " " + getString(R.string.gps_map_position)));
            postStatus(true, null);
        } else {
            positionMarker = googleMap.addMarker(new MarkerOptions().position(point)
                    .title(niceString + " " + getString(R.string.gpx_map_position_old)));
            postStatus(false, null);
        }

        // Opens the title bubble at once so the time label is visible without a tap.
        positionMarker.showInfoWindow();
    }

    /**
     * Called on the timer thread for polled positions and on the UI thread for replays. Filters in
     * order: the map must exist, the array must pass isNmeaValid, the coordinates must parse to
     * something other than 0,0, a polled array must be newer than lastNmea, and its UTC date time
     * must parse. Then lastNmea is replaced and drawing posted. Any exception is logged and ends
     * the call.
     */
    private void onNewPosition(String[] nmea) {

        try {
            Log.d(TAG, TAG + " onNewPosition (map and data ready)");
            if (googleMap == null) {
                Log.w(TAG, TAG + " onNewPosition_mapSet: gmap is null, wait for map init..");
                return;
            }
            if (!isNmeaValid(nmea)) {
                Log.w(TAG, TAG + " gps NOT ok, map is not updated.");
                return;
            }
            Log.d(TAG, TAG + " gps ok, set coordinates to map. NMEA:");
            for (int i = 0; i < nmea.length; i++) {
                Log.d(TAG, TAG + " " + (i + 1) + ":" + nmea[i]);
            }

            double lat = 0;
            double lon = 0;
            // NMEA coordinates: degrees followed by minutes, the minutes start two digits before the dot
            try {
                // Example: 4807.038 has its dot at index 4, so degLen is 2, degrees are 48 and
                // minutes 07.038, giving 48 + 7.038/60 = 48.1173. For longitude 01131.000 the dot
                // is at 5, so degrees 011 and minutes 31.000 give 11.51667.
                int degLen = nmea[0].indexOf('.') - 2;
                String latDegrees = nmea[0].substring(0, degLen);
                String latMinutes = nmea[0].substring(degLen);
                lat = Double.parseDouble(latDegrees);
                lat += Double.parseDouble(latMinutes) / 60;
                String latDir = nmea[1].toUpperCase();
                // Only the first letter counts: S makes the latitude negative, any other letter
                // keeps it positive.
                if (latDir.charAt(0) == 'S') {
                    lat = -lat;
                }

                Log.d(TAG, TAG + " lat nmea=" + nmea[0] + "; degrees=" + latDegrees + " ; minutes: " + latMinutes + " decimal degree=" + lat);

                degLen = nmea[2].indexOf('.') - 2;
                String lonDegrees = nmea[2].substring(0, degLen);
                String lonMinutes = nmea[2].substring(degLen);
                lon = Double.parseDouble(lonDegrees);
                lon += Double.parseDouble(lonMinutes) / 60;
                String lonDir = nmea[3].toUpperCase();
                if (lonDir.charAt(0) == 'W') {
                    lon = -lon;
                }

                Log.d(TAG, TAG + " lon nmea=" + nmea[2] + "; degrees=" + lonDegrees + " ; minutes: " + lonMinutes + " decimal degree=" + lon);
            } catch (Throwable t) {
                Log.e(TAG, TAG + " error on lat/lon parsing: " + t.getClass().getSimpleName());
                t.printStackTrace();
            }


            // Exactly 0,0 is treated as no position; it is also the value left when parsing failed
            // at the very start.
            if (lat == 0 && lon == 0) {
                Log.e(TAG, TAG + " lat == lon == 0.0 unless you really are at those coordinates, gps seems not to be valid! Map is not set.");
                return;
            }

            // lastNmea holds a clone, so a polled array is never the same object, even with equal
            // content.
            if (lastNmea != null && nmea != lastNmea) { // the stored position, replayed for a new map, is not compared with itself
                Boolean isNewer = isNewerNmea(nmea, lastNmea);
                if (isNewer == null) {
                    Log.w(TAG, TAG + " 'new' nmea is corrupt and has not date time");
                    return;
                }
                // Equal times give false, so a repeated poll of the same position stops here
                // before any UI work.
                if (!isNewer) {
                    Log.w(TAG, TAG + " 'new' nmea is same time or even older as current. Do NOT update.");
                    return;
                }
            }

            // Date and time fields are joined with a space to match the pattern; parse ignores
            // trailing text, so a time such as 123519.00 still parses.
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy HHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date gpsTime = null;
            try {
                String tmp = nmea[7] + " " + nmea[8];
                gpsTime = sdf.parse(tmp);
            } catch (Throwable t2) {
                Log.e(TAG, TAG + " parsing error on date time. nmea is not good? " + nmea[7] + " " + nmea[8]);
                t2.printStackTrace();
            }

            if (gpsTime == null || gpsTime.getTime() <= 0) {
                // position has no usable date time, so map is not updated
                Log.d(TAG, TAG + " date time of position is null, map is NOT updated");
                return;
            }

            // isYoung is null only when the time can't be parsed, which was excluded above; an old
            // position posts the wait status and still continues, so the map shows it with its old
            // title.
            Boolean isYoung = isYoung(nmea);
            if (isYoung == null) {
                Log.d(TAG, TAG + " position.young is null");
                postStatus(false, null);
                return;
            }
            if (!isYoung) {
                Log.d(TAG, TAG + " position too old: " + gpsTime.toString() + " unix: " + gpsTime.getTime());
                postStatus(isYoung, null);
            }

            // For a polled array the check near the top already proved it newer, so this passes;
            // for a replay of lastNmea the times are equal, yet the reference test lets it through
            // so the new map gets drawn.
            Boolean newNmeaIsNewer = isNewerNmea(nmea, lastNmea);
            if (newNmeaIsNewer == null || (cameraInitialized && !newNmeaIsNewer && nmea != lastNmea)) {
                //no newer data, no need to update ui
                Log.d(TAG, TAG + " 'new' nmea is not newer, no need to update");
                return;
            }

            // clone copies the array, so later changes to the polled array don't alter the kept
            // one; the strings are shared.
            lastNmea = nmea.clone();

            try {
                final double finalLat = lat;
                final double finalLon = lon;
                final Date finalGpsTime = gpsTime;
                // Map calls must run on the UI thread, so drawing is posted there with effectively
                // final copies of the values.
                getActivity().runOnUiThread(() -> showPosition(finalLat, finalLon, finalGpsTime));
            } catch (Throwable t) {
                Log.e(TAG, TAG + " error setting new position to map: " + t.getClass().getSimpleName() + ":" + t.getMessage());
                Log.e(TAG, TAG + " problematic position: Lat=" + lat + " ; Lon=" + lon + " time: " + gpsTime.toString());
                t.printStackTrace();
            }

        } catch (Throwable t) {
            Log.e(TAG, TAG + " exception in onNewPosition_mapSet: " + t.getClass().getSimpleName() + ":" + t.getMessage());
            t.printStackTrace();
        }

    }



    /**
     * If the field was cleared by a button handler, the fragment is looked up by MAP_FRAGMENT_TAG
     * before its asynchronous removal. Polling is cancelled and updateTask nulled so onResume's
     * startNmeaPolling schedules a fresh task on the same Timer.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapFragment == null) {
            Log.w(TAG, TAG + " onPause warning: mapFragment is null.. try find it");
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        }
        if (mapFragment != null) {
            try {
                getChildFragmentManager().beginTransaction()
                        .remove(mapFragment)
                        .commit();
            } catch (Throwable t) {
                Log.e(TAG, TAG + " Exception onStop (removing mapFragment): " + t.getClass().getSimpleName());
                t.printStackTrace();
            }
        } else {
            Log.w(TAG, TAG + " onPause warning: no mapFragment to remove found.. error?");
        }
        // Cleared in every case so initMap on resume creates a new fragment.
        mapFragment = null;
        try {
            if (updateTask != null) {
                updateTask.cancel();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            updateTask = null;
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the Timer ends its background thread; the Timer accepts no new tasks
        // afterwards.
        super.onDestroy();
        timer.cancel();
    }

    /**
     * Order: GPS is switched on, map creation is scheduled 700 ms ahead, then polling starts with
     * its first run 3 s later; positions polled before the map is ready are dropped by
     * onNewPosition and retried on the next tick.
     */
    @Override
    public void onResume() {
        super.onResume();
        getDb();

        if (getGps() != null) {
            getGps().enableGps();
        }

        initMap();

        startNmeaPolling();

        Log.d(TAG, TAG + " onResume");

    }

    /**
     * Creation already pending returns at once; no fragment schedules ensureMapFragment after
     * retryDelayMs; a fragment without googleMap requests the map again; with both present nothing
     * is done.
     */
    public void initMap(){
        if (mapInitPending){
            return;
        }
        if (mapFragment == null) {
            mapInitPending = true;
            mapContainer.postDelayed(() -> ensureMapFragment(), retryDelayMs);
        }else{

            Log.d(TAG, TAG + " initMap: mapFragment already created..");
            if (googleMap == null){
                mapFragment.getMapAsync(map -> onMapReadyWhenInit(map));
            }else{
                Log.d(TAG, TAG + " initMap: mapFragment AND gmap already there NOP");
                mapInitPending=false;
            }
        }
    }

    // true if newNmea is newer than current, null if newNmea has no usable date time
    public Boolean isNewerNmea(String[] newNmea, String[] current) {
        // Missing or empty date or time in the new array gives null, checked before the current
        // array, so two unusable arrays still give null.
        if (newNmea == null || newNmea.length < 9 || newNmea[7] == null || newNmea[7].length() == 0 || newNmea[8] == null || newNmea[8].length() == 0)
            return null;
        // A current array without usable date and time, including null, counts as older than any
        // usable new one.
        if (current == null || current.length < 9 ||  current[7] == null || current[7].length() == 0 || current[8] == null || current[8].length() == 0)
            return true;

        Date newDate = parseNmeaTime(newNmea);
        Date current_date = parseNmeaTime(current);

        if (newDate == null) {
            return null;
        } else if (current_date == null) {
            return true;
        } else {
            // Strictly greater, so an equal time counts as not newer.
            return (newDate.getTime() > current_date.getTime());
        }
    }

    /**
     * Checks structure first: at least 9 fields, with fields 0 to 3, 7 and 8 non-empty; fields 4
     * to 6 are not checked.
     */
    public boolean isNmeaValid(String[] nmea) {

        if (nmea == null) {
            Log.v(TAG, TAG + " nmea is null");
            return false;
        }
        if (nmea.length < 9) {
            Log.v(TAG, TAG + " nmea len != 9: " + nmea.length);
            return false;
        }
        if (nmea[0] == null || nmea[0].length() == 0) {
            Log.v(TAG, TAG + " nmea 0 empty");
            return false;
        }
        if (nmea[1] == null || nmea[1].length() == 0) {
            Log.v(TAG, TAG + " nmea 1 empty");
            return false;
        }
        if (nmea[2] == null || nmea[2].length() == 0) {
            Log.v(TAG, TAG + " nmea 2 empty");
            return false;
        }
        if (nmea[3] == null || nmea[3].length() == 0) {
            Log.v(TAG, TAG + " nmea 3 empty");
            return false;
        }

        if (nmea[7] == null || nmea[7].length() == 0) {
            Log.v(TAG, TAG + " nmea 7 empty");
            return false;
        }
        if (nmea[8] == null || nmea[8].length() == 0) {
            Log.v(TAG, TAG + " nmea 8 empty");
            return false;
        }
        // This parse uses the default time zone, not UTC; only parse success and a value after the
        // epoch are used, never the time itself.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy HHmmss");
        Date gpsTime = null;
        try {
            String tmp = nmea[7] + " " + nmea[8];
            gpsTime = sdf.parse(tmp);
        } catch (Throwable t2) {
            Log.e(TAG, TAG + " parsing error on date time. nmea not good? " + nmea[7] + " " + nmea[8]);
            t2.printStackTrace();
            gpsTime = null;
        }
        if (gpsTime == null || gpsTime.getTime() <= 0) {
            Log.v(TAG, TAG + " nmea time 0 or null");
            return false;
        }

        // The status field is optional: when present it must equal 1 or A exactly, so a lowercase
        // a is rejected; when absent or null the array is accepted.
        if (nmea.length > 9 && nmea[9] != null) {
            Log.v(TAG, TAG + " nmea 9 valid (shoud be 1 or A): " + nmea[9]);
            return (nmea[9].equals("1") || nmea[9].equals("A"));
        } else {
            Log.v(TAG, TAG + " nmea 9 valid empty .. still accept");
            return true;
        }
    }

    // a position counts as young if its time is less than 5 minutes away from now
    public Boolean isYoung(String[] nmea) {
        // Example: a position at 10:00:00 UTC checked at 10:04:59 gives delta 299000 ms and counts
        // as young; at 10:05:00 it is 300000 and does not. Math.abs also counts positions up to 5
        // minutes in the future as young.
        if (nmea == null || nmea.length < 9 || nmea[7] == null || nmea[7].length() == 0 || nmea[8] == null || nmea[8].length() == 0)
            return null;
        Date gpsTime = parseNmeaTime(nmea);
        if (gpsTime == null)
            return null;

        Date now = new Date();
        long delta = now.getTime() - gpsTime.getTime();
        boolean ret = Math.abs(delta) < 300000L;
        Log.d(TAG, TAG + " isYoung? " + ret + " now: " + now.getTime() + " gps: " + gpsTime.getTime() + " delta: " + delta);
        return ret;
    }

    /**
     * Shared UTC parser for fields 7 and 8; returns null instead of throwing for a null array,
     * fewer than 9 fields, empty fields or a parse error.
     */
    public Date parseNmeaTime(String[] nmea) {
        Date ret = null;
        if (nmea == null || nmea.length < 9 || nmea[7] == null || nmea[7].length() == 0 || nmea[8] == null || nmea[8].length() == 0)
            return ret;
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy HHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            String tmp = nmea[7] + " " + nmea[8];
            ret = sdf.parse(tmp);
        } catch (Throwable t2) {
            Log.e(TAG, TAG + " parsing error on date time. nmea not good? " + nmea[7] + " " + nmea[8]);
            t2.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * Schedules updateTask on the shared Timer with a first run after 3000 ms and then fixed-delay
     * runs every 3000 ms.
     */
    public void startNmeaPolling() {
        if (updateTask != null) {
            //Nmea Update getriggerd eh schon
            return;
        }
        updateTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Each tick runs on the Timer thread, so it first checks that the fragment is
                    // attached and the activity is at least RESUMED before reading the GPS source.
                    if (isAdded()) {
                        Lifecycle.State state = getActivity().getLifecycle().getCurrentState();
                        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                            String[] newNmea = getGps().getPosition();
                            Beacon actBeacon = getGps().getBestBeacon();
                            // A detected beacon takes priority over GPS and leaves the map
                            // unchanged: a beacon named Hall_2 at 3.46 m gives Inhouse: Hall 2
                            // (3.5m) in an English locale.
                            if (actBeacon != null && actBeacon.id != null) {
                                String msg = "Inhouse: " + actBeacon.name.replace('_', ' ');
                                msg += " (" + String.format("%.1f", actBeacon.getDistance()) + "m)";
                                postStatus(true, msg);
                            } else if (newNmea != null && isNmeaValid(newNmea)) {
                                Log.w(TAG, TAG + " update NMEA thread: new Nmea is good, update ui");
                                handleNmea(GpsTestFragment.this, newNmea);
                            } else {
                                Log.w(TAG, TAG + " update NMEA thread: newNmea is double plus ungood");
                                // Without a usable new array the status is rebuilt from lastNmea:
                                // OK only if it is still valid and young; with no lastNmea isYoung
                                // is null and the status stays as it is.
                                Boolean lastIsYoung = isYoung(lastNmea);
                                if (lastIsYoung != null) {
                                    postStatus(isNmeaValid(lastNmea) && lastIsYoung, null);
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, TAG + " error in updateNmea thread: " + t.getClass().getSimpleName() + ";" + t.getMessage());
                    t.printStackTrace();
                }
            }
        };
        timer.schedule(updateTask, 3000, 3000);
    }



    /**
     * Forwards to onNewPosition on the given fragment, still on the calling timer thread.
     */
    private static void handleNmea(GpsTestFragment frag, String[] nmea) {
        frag.onNewPosition(nmea);
    }
}
