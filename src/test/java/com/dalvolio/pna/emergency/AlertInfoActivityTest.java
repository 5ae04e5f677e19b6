package com.dalvolio.pna.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.dalvolio.pna.R;
import com.dalvolio.pna.RobolectricHost;
import com.dalvolio.pna.Splash;
import com.dalvolio.pna.services.ConnectionService;
import com.dalvolio.pna.services.W4sMainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.emergency.PnaStatus;
import stubs.GateStandIn;

/** The alert screen of an SOS alarm: tone, mute, and its end when the gate reports the alarm done. */
@RunWith(RobolectricTestRunner.class)
public class AlertInfoActivityTest {

    private GateStandIn gate;
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private ActivityController<AlertInfoActivity> controller;

    @Before
    public void device() throws Exception {
        RobolectricHost.install();
        RobolectricHost.licensed();
        gate = new GateStandIn(0);
        RobolectricHost.db().putSetting("pna_server_url", "127.0.0.1:" + gate.getPort());
        // the phone has an alarm sound and its volume up
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RobolectricHost.app(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        RobolectricHost.app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        RobolectricHost.service(ConnectionService.class);
    }

    @After
    public void shutdown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        gate.close();
    }

    @Test
    public void sosAlarmShowsTheAlertPlaysTheToneMutesAndEndsOnSosDoneFromTheGate() throws Exception {
        RobolectricHost.db().putSetting("pna_sos_tel", "+4989123456");
        RobolectricHost.db().setInt("pna_status", PnaStatus.SOS_HW_BTN.getCode());
        RobolectricHost.app().startForegroundService(new Intent(RobolectricHost.app(), W4sMainService.class));

        // the main service shows the alert screen and plays the tone
        Intent[] started = new Intent[1];
        assertTrue(await(() -> (started[0] = shadowOf(RobolectricHost.app()).getNextStartedActivity()) != null, 10000));
        assertEquals(AlertInfoActivity.class.getName(), started[0].getComponent().getClassName());
        controller = Robolectric.buildActivity(AlertInfoActivity.class, started[0]).setup().windowFocusChanged(true);
        AlertInfoActivity screen = controller.get();
        TextView state = screen.findViewById(R.id.alert_state);
        assertTrue(await(() -> state.getText().toString().equals(screen.getString(R.string.AlertOnActivity_alertactive)), 10000));
        // the SOS call is answered, then hung up
        TextView call = screen.findViewById(R.id.txt_tel);
        TelephonyManager phone = RobolectricHost.app().getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(await(() -> call.getText().toString().equals(screen.getString(R.string.AlertOnActivity_call_duringcall)), 10000));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(await(() -> call.getText().toString().equals(screen.getString(R.string.AlertOnActivity_call_finished)), 10000));
        assertTrue(await(() -> !players.isEmpty() && players.get(0).isPlaying(), 10000));

        screen.findViewById(R.id.alert_sound_off).performClick();
        assertFalse(players.get(0).isPlaying());
        assertFalse(screen.findViewById(R.id.alert_sound_off).isShown());

        // the centre has handled the alarm: the protection stays on, the screen closes and the app comes back
        assertTrue(await(() -> !gate.received().isEmpty(), 20000));
        gate.sendCommand("SOS_DONE");
        assertTrue(await(() -> state.getText().toString().equals(screen.getString(R.string.AlertOnActivity_alertstopped)), 15000));
        assertTrue(await(screen::isFinishing, 10000));
        Intent next = shadowOf(RobolectricHost.app()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Splash.class.getName(), next.getComponent().getClassName());
        assertEquals(PnaStatus.SOS_RESET_OK_SENDING.getCode(), RobolectricHost.db().getInt("pna_status", -1));
        assertTrue(await(() -> gate.received().stream().anyMatch(l -> l.contains(",W4FSOS,,") && l.contains(",69*")), 20000));
        // and the gate is told that its command was carried out
        assertTrue(await(() -> gate.received().stream().anyMatch(l -> l.startsWith("$FRRET,") && l.contains(",SOS_DONE*")), 20000));
        assertFalse(gate.received().stream().anyMatch(l -> l.startsWith("$FRERR")));
    }

    @Test
    public void anAlarmEndedWhileTheScreenWasInTheBackgroundClosesItWhenItComesBack() throws Exception {
        RobolectricHost.db().setInt("pna_status", PnaStatus.SOS_HW_BTN.getCode());
        RobolectricHost.app().startForegroundService(new Intent(RobolectricHost.app(), W4sMainService.class));
        Intent[] started = new Intent[1];
        assertTrue(await(() -> (started[0] = shadowOf(RobolectricHost.app()).getNextStartedActivity()) != null, 10000));
        controller = Robolectric.buildActivity(AlertInfoActivity.class, started[0]).setup().windowFocusChanged(true);
        AlertInfoActivity screen = controller.get();

        // another window comes to the front, the centre ends the alarm, then the screen goes to the background
        controller.windowFocusChanged(false).pause();
        assertTrue(await(() -> !gate.received().isEmpty(), 20000));
        gate.sendCommand("SOS_DONE");
        assertTrue(await(() -> screen.sosDoneWhileNotResumed, 15000));
        controller.stop();
        // it comes back: the window gets its focus only after onResume
        controller.restart().resume().windowFocusChanged(true);
        assertTrue(await(screen::isFinishing, 20000));
    }

    /** waits in real time and lets the main looper's clock run with it (the screen closes after a delay) */
    private static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        return RobolectricHost.await(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, ms);
    }
}
