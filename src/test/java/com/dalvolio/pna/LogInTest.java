package com.dalvolio.pna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.LicenceServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {

    @Before
    public void host() {
        RobolectricHost.install();
        // the user has allowed what LogIn asks for before the ID shows: installing apps (access to all files is allowed here)
        shadowOf(RobolectricHost.app().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private LogIn open() {
        return (LogIn) RobolectricHost.launch(new Intent(RobolectricHost.app(), LogIn.class).putExtra("isfiststart", true));
    }

    private static void type(LogIn login, String licensee, String vehicle) {
        ((EditText) login.findViewById(R.id.lizenznehmer)).setText(licensee);
        ((EditText) login.findViewById(R.id.auth)).setText(vehicle);
    }

    @Test
    public void altIdShowsOnceBothHaveThreeCharacters() {
        LogIn login = open();
        TextView id = login.findViewById(R.id.tvIMEI);
        type(login, "Spedition Muster", "LK");
        assertEquals(login.getString(R.string.imei_invalid), id.getText().toString());
        type(login, "Spedition Muster", "LKW");
        assertTrue(id.getText().toString(), id.getText().toString().matches("ID = \\d{15}"));
    }

    @Test
    public void refusedLoginIsShownAndGoesBackToSplash() throws Exception {
        try (LicenceServerStandIn server = new LicenceServerStandIn(0)) {
            // the licence URL in the app stays as written: the JVM's proxy leads it to the stand-in
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
            LogIn login = open();
            type(login, "Spedition Muster", "LKW-07");
            login.findViewById(R.id.next).performClick();
            Intent[] started = new Intent[1];
            assertTrue(RobolectricHost.await(() -> (started[0] = shadowOf(RobolectricHost.app()).getNextStartedActivity()) != null, 15000));
            assertEquals(Splash.class.getName(), started[0].getComponent().getClassName());
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(LicenceServerStandIn.REFUSAL));
            assertEquals(1, server.requests().size());
            assertTrue(server.requests().get(0), server.requests().get(0).contains("kdnr=Spedition+Muster"));
            assertEquals("LKW-07", RobolectricHost.db().getString("pna_lizenz_auth", null));
            assertNull("no licence without the server's consent", RobolectricHost.db().getString("pna_lizenz_bis", null));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void typedValuesStayWhenTheScreenPausesAndResumes() {
        RobolectricHost.licensed();
        ActivityController<LogIn> controller = Robolectric.buildActivity(LogIn.class, new Intent(RobolectricHost.app(), LogIn.class)).setup();
        RobolectricHost.pump();
        LogIn login = controller.get();
        EditText licensee = login.findViewById(R.id.lizenznehmer);
        EditText vehicle = login.findViewById(R.id.auth);
        assertEquals("Spedition Muster", licensee.getText().toString());
        type(login, "Spedition Beispiel", "LKW-08");
        controller.pause().resume();
        assertEquals("Spedition Beispiel", licensee.getText().toString());
        assertEquals("LKW-08", vehicle.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void backOpensMainActivity() {
        LogIn login = open();
        login.findViewById(R.id.Back).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RobolectricHost.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
