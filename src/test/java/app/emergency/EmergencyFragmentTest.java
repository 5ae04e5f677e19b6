package app.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;
import com.dalvolio.pna.RobolectricHost;
import com.dalvolio.pna.services.ConnectionService;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.gpstest.GpsTestFragment;
import stubs.GateStandIn;

/** Arming the protection on the emergency screen: self-test, disarm, start conditions (gate stand-in on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class EmergencyFragmentTest {

    private GateStandIn gate;
    private Activity screen;

    @Before
    public void device() throws Exception {
        RobolectricHost.install();
        RobolectricHost.licensed();
        gate = new GateStandIn(0);
        RobolectricHost.db().putSetting("pna_server_url", "127.0.0.1:" + gate.getPort());
        battery(90, true);
        shadowOf((LocationManager) RobolectricHost.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RobolectricHost.app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION");
        shadowOf((PowerManager) RobolectricHost.app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(RobolectricHost.app().getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        RobolectricHost.service(ConnectionService.class);
    }

    /** the gate stand-in of this test */
    @After
    public void shutdown() throws Exception {
        gate.close();
    }

    @Test
    public void selfTestRunsLossAndGpsTestThenArms() throws Exception {
        uncertified();
        openScreen();
        screen.findViewById(R.id.btn_start).performLongClick();

        TextView step = screen.findViewById(R.id.info_text_area);
        assertTrue(await(() -> step.getText().toString().equals(screen.getString(R.string.test_loss_unplug)), 10000));
        assertTrue(await(() -> gateGot(PnaStatus.TEST_LOSS_RUNNING), 20000));
        battery(90, false);
        assertTrue(await(() -> step.getText().toString().equals(screen.getString(R.string.test_loss_plug_in)), 10000));
        battery(90, true);

        // the gate confirms the loss test, the service goes on to the GPS test screen
        assertTrue(await(() -> gateGot(PnaStatus.TEST_LOSS_SENDING), 20000));
        assertTrue(await(() -> screen.findViewById(R.id.btn_ok) != null, 20000));
        assertEquals(PnaStatus.TEST_GPS_RUNNING.getCode(), RobolectricHost.db().getInt("pna_status", -1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RobolectricHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        View ok = screen.findViewById(R.id.btn_ok);
        assertTrue(await(ok::isShown, 20000));
        GpsTestFragment gpsTest = (GpsTestFragment) ((MainActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.container);
        assertNotNull(gpsTest.positionMarker);
        // the screen pauses and comes back: its new map shows the position again
        Marker shown = gpsTest.positionMarker;
        FragmentManager fragments = ((MainActivity) screen).getSupportFragmentManager();
        fragments.beginTransaction().setMaxLifecycle(gpsTest, Lifecycle.State.STARTED).commitNow();
        fragments.beginTransaction().setMaxLifecycle(gpsTest, Lifecycle.State.RESUMED).commitNow();
        assertTrue(await(() -> gpsTest.positionMarker != shown, 10000));
        ok.performClick();

        assertTrue(await(() -> gateGot(PnaStatus.PNA_SCHARF), 20000));
        assertEquals(PnaStatus.PNA_SCHARF.getCode(), RobolectricHost.db().getInt("pna_status", -1));
        // back on the emergency screen (the GPS test screen goes after 500 ms)
        assertTrue(await(() -> {
            TextView lock = screen.findViewById(R.id.statusLockInfo);
            return lock != null && lock.isShown() && lock.getText().toString().equals(screen.getString(R.string.loc_enabled));
        }, 10000));
    }

    @Test
    public void longPressOnStopDisarmsAndBackStopsATest() throws Exception {
        uncertified();
        RobolectricHost.db().setInt("pna_status", PnaStatus.PNA_SCHARF.getCode());
        launch();
        View stop = screen.findViewById(R.id.btn_stop);
        assertTrue(await(stop::isShown, 20000));
        stop.performLongClick();
        assertTrue(await(() -> gateGot(PnaStatus.PNA_UNSCHARF_USER), 20000));
        assertEquals(PnaStatus.PNA_UNSCHARF_USER.getCode(), RobolectricHost.db().getInt("pna_status", -1));

        View start = screen.findViewById(R.id.btn_start);
        assertTrue(await(start::isShown, 10000));
        start.performLongClick();
        assertTrue(await(() -> RobolectricHost.db().getInt("pna_status", -1) == PnaStatus.TEST_LOSS_RUNNING.getCode(), 10000));
        ((MainActivity) screen).getOnBackPressedDispatcher().onBackPressed();
        assertEquals(PnaStatus.PNA_UNSCHARF_USER.getCode(), RobolectricHost.db().getInt("pna_status", -1));
        assertTrue(await(start::isShown, 10000));
    }

    @Test
    public void aFailingStartConditionShowsItsWarningAndATapOpensItsFix() throws Exception {
        uncertified();
        battery(50, true);
        RobolectricHost.db().putSetting("pna_sos_tel", "+4989123456");
        launch();
        TextView warning = screen.findViewById(R.id.warning_text);
        assertTrue(await(() -> warning.isShown() && warning.getText().toString().trim().equals(screen.getString(R.string.needTerminateCalls_html)), 20000));
        assertFalse(screen.findViewById(R.id.btn_start).isShown());
        warning.performClick();
        assertEquals("android.permission.ANSWER_PHONE_CALLS", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        // with the phone permissions granted, the next open condition is the battery under pna_bat_start_percent (70)
        shadowOf(RobolectricHost.app()).grantPermissions("android.permission.ANSWER_PHONE_CALLS", "android.permission.CALL_PHONE");
        String low = Html.fromHtml(screen.getString(R.string.html_battery_too_low_for_start)).toString();
        assertTrue(await(() -> warning.getText().toString().trim().equals(low), 10000));
        assertFalse(screen.findViewById(R.id.btn_start).isShown());
    }

    @Test
    public void theSettingsToggleListsTheAlarmsAndMarksTheInvalidOnes() throws Exception {
        // certified work (the default), with one setting out of its allowed range
        RobolectricHost.db().putSetting("pna_sos_tel", "+4989123456");
        RobolectricHost.db().setInt("pna_bearing_sec", 60);
        RobolectricHost.db().setInt("pna_prealert_bearing_sec", 20);
        RobolectricHost.db().setInt("pna_bearing_threshold", 5); // allowed: 10 to 80
        launch();
        View toggle = screen.findViewById(R.id.btn_toggle_emg_settings);
        assertTrue(await(toggle::isShown, 20000));
        toggle.performClick();
        ListView list = screen.findViewById(R.id.settings_view_x);
        assertTrue(await(() -> list.isShown() && list.getChildCount() > 0, 10000));
        int orange = 0xFFFFA500;
        assertEquals(orange, rowTitled(list, screen.getString(R.string.screen_main_label_bearing_tolerance)).getCurrentTextColor());
        assertEquals(android.graphics.Color.WHITE, rowTitled(list, screen.getString(R.string.screen_main_label_sos_tel)).getCurrentTextColor());
    }

    @Test
    public void closingTheScreenEndsItsTimer() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentManager fragments = main.get().getSupportFragmentManager();
        assertTrue(await(() -> fragments.findFragmentById(R.id.container) instanceof EmergencyFragment
                && fragments.findFragmentById(R.id.container).isResumed(), 10000));
        Timer timer = ((EmergencyFragment) fragments.findFragmentById(R.id.container)).timer;
        main.pause().stop().destroy();
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    /** the row of the list as the list draws it */
    private static TextView rowTitled(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                return list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_title);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** settings as the centre sends them for a device outside certified work; the rest stay at their defaults */
    private static void uncertified() {
        RobolectricHost.db().setBoolean("pna_certified", false);
    }

    private void launch() {
        screen = (MainActivity) RobolectricHost.launch(new Intent(RobolectricHost.app(), MainActivity.class));
        RobolectricHost.pump();
    }

    private void openScreen() throws Exception {
        launch();
        assertTrue(await(() -> screen.findViewById(R.id.btn_start).isShown(), 20000));
    }

    private boolean gateGot(PnaStatus status) {
        return gate.received().stream().anyMatch(l -> l.contains(",W4FSOS,,") && l.contains("," + status.getCode() + "*"));
    }

    /** the charger and battery level as the system reports them (sticky broadcast) */
    static void battery(int percent, boolean plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, percent);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        RobolectricHost.app().sendStickyBroadcast(intent);
    }

    /** waits in real time and lets the main looper's clock run with it (the screens post delayed work) */
    static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        return RobolectricHost.await(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, ms);
    }
}
