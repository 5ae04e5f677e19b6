package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolio.pna.LogIn;
import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;
import com.dalvolio.pna.RobolectricHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.emergency.PnaStatus;
import stubs.LicenceServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PnaBasicSettingsFragmentTest {

    private ActivityController<MainActivity> controller;
    private Activity main;
    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void host() {
        RobolectricHost.install();
        RobolectricHost.licensed();
    }

    @After
    public void close() {
        // MainActivity's crash handler (System.exit) and the screen's timers end with the app's process
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        controller.pause().stop().destroy();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** the user taps the settings button of the main screen */
    private View openSettings() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(RobolectricHost.app(), MainActivity.class)).setup();
        main = controller.get();
        ArrayList<View> button = new ArrayList<>();
        assertTrue(RobolectricHost.await(() -> {
            main.getWindow().getDecorView().findViewsWithText(button, PnaBasicSettingsFragment.class.getName(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !button.isEmpty();
        }, 10000));
        button.get(0).performClick();
        assertTrue(RobolectricHost.await(() -> main.findViewById(R.id.settingsListView) != null
                && ((ListView) main.findViewById(R.id.settingsListView)).getChildCount() > 1, 10000));
        return main.getWindow().getDecorView();
    }

    private static String row(View screen, String title) {
        ListView list = screen.findViewById(R.id.settingsListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.list_item_title)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.list_item_value)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void listsDeviceIdVersionAndAStoredSettingByItsDisplayName() throws Exception {
        RobolectricHost.db().putSetting("pna_server_url", "127.0.0.1:30175");
        View screen = openSettings();
        assertEquals("127.0.0.1:30175", row(screen, "Leitstellen-Adresse"));
        assertFalse(row(screen, "Geräte-ID").isEmpty());
        assertEquals("1.0", row(screen, "PNA Version"));
    }

    @Test
    public void theRefusedLoadClosesItsDialog() throws Exception {
        try (LicenceServerStandIn server = new LicenceServerStandIn(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
            View screen = openSettings();
            screen.findViewById(R.id.action_whole_settings).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(RobolectricHost.await(() -> !dialog.isShowing(), 15000));
            assertTrue(server.requests().get(0).contains("order=settings"));
        }
    }

    @Test
    public void theLoadAfterLeavingAndReturningClosesItsDialog() throws Exception {
        // the settings are the start screen: MainActivity shows them again when it returns
        RobolectricHost.db().putSetting("pna_start_fragment", PnaBasicSettingsFragment.class.getName());
        try (LicenceServerStandIn server = new LicenceServerStandIn(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
            openSettings();
            controller.pause().stop().start().resume();
            RobolectricHost.pump();
            main.findViewById(R.id.action_whole_settings).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(RobolectricHost.await(() -> !dialog.isShowing(), 15000));
        }
    }

    @Test
    public void buttonsAreDisabledWhileTheStateForbidsThem() throws Exception {
        RobolectricHost.db().setInt("pna_status", PnaStatus.TEST_GPS_RUNNING.getCode());
        View screen = openSettings();
        Button load = screen.findViewById(R.id.action_whole_settings);
        assertFalse(load.isEnabled());
        assertFalse(screen.findViewById(R.id.btnToUpdate).isEnabled());
        RobolectricHost.db().setInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode());
        assertTrue(RobolectricHost.await(load::isEnabled, 5000));
    }

    @Test
    public void updateOpensLogIn() throws Exception {
        openSettings().findViewById(R.id.btnToUpdate).performClick();
        assertEquals(LogIn.class, RobolectricHost.nextActivity(5000).getClass());
    }

    @Test
    public void restartFinishesAndStartsTheAppAgain() throws Exception {
        openSettings().findViewById(R.id.btnRestart).performClick();
        Intent[] next = new Intent[1];
        assertTrue(RobolectricHost.await(() -> (next[0] = shadowOf(RobolectricHost.app()).getNextStartedActivity()) != null, 5000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
