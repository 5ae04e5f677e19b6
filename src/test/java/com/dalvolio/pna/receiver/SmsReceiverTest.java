package com.dalvolio.pna.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;

import com.android.internal.telephony.GsmAlphabet;
import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.RobolectricHost;
import com.dalvolio.pna.Splash;
import com.dalvolio.pna.emergency.AlertInfoActivity;
import com.dalvolio.pna.services.GpsService;
import com.dalvolio.pna.services.W4sMainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import app.emergency.PnaStatus;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    static final String GATE = "+4915112345678";

    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void host() throws Exception {
        RobolectricHost.install();
        RobolectricHost.licensed();
        RobolectricHost.db().putSetting("pna_gate_sms_tel", GATE);
        RobolectricHost.service(W4sMainService.class);
        assertTrue(RobolectricHost.await(() -> shadowOf(RobolectricHost.app()).getReceiversForIntent(
                new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)).size() > 0, 5000));
    }

    @After
    public void stop() {
        // MainActivity's crash handler (System.exit), the screens and services end with the app's process
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        RobolectricHost.service(W4sMainService.class).onDestroy();
        RobolectricHost.service(GpsService.class).onDestroy();
    }

    private <T extends Activity> T launch(Intent intent, Class<T> type) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        RobolectricHost.pump();
        return screen.get();
    }

    /** an SMS-DELIVER PDU (GSM 7 bit) as the modem hands it to the system */
    static byte[] pdu(String from, String text) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0); // no SMSC address
        b.write(0x04); // SMS-DELIVER
        b.write(from.replace("+", "").length());
        byte[] address = PhoneNumberUtils.numberToCalledPartyBCD(from, PhoneNumberUtils.BCD_EXTENDED_TYPE_EF_ADN);
        b.write(address, 0, address.length);
        b.write(0); // protocol id
        b.write(0); // GSM 7 bit
        b.write(new byte[] {0x62, (byte) 0x80, 0x10, 0x21, 0x43, 0x00, 0x00}, 0, 7); // time stamp 26-08-01 12:34:00
        byte[] ud = GsmAlphabet.stringToGsm7BitPacked(text);
        b.write(ud, 0, ud.length);
        return b.toByteArray();
    }

    /** delivers the SMS as the system does: an ordered SMS_RECEIVED broadcast */
    static void receive(String from, String text) throws Exception {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[] {pdu(from, text)});
        sms.putExtra("format", "3gpp");
        RobolectricHost.app().sendOrderedBroadcast(sms, Manifest.permission.RECEIVE_SMS);
        RobolectricHost.pump();
    }

    @Test
    public void sosDoneAndDisarmReachAlertInfo() throws Exception {
        RobolectricHost.db().setInt("pna_status", PnaStatus.SOS_HW_BTN.getCode());
        AlertInfoActivity alert = launch(new Intent(RobolectricHost.app(), AlertInfoActivity.class), AlertInfoActivity.class);
        receive(GATE, "##sos_done##");
        assertTrue(alert.sosDoneWhileNotResumed);
        alert.sosDoneWhileNotResumed = false;
        receive(GATE, "##SOS_DISARM##");
        assertTrue(alert.sosDoneWhileNotResumed);
    }

    @Test
    public void restartSosDoneAndDisarmFromAnotherNumberAreIgnored() throws Exception {
        RobolectricHost.db().setInt("pna_status", PnaStatus.PNA_SCHARF.getCode());
        receive("+4917099999999", "##restart##");
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        RobolectricHost.db().setInt("pna_status", PnaStatus.SOS_HW_BTN.getCode());
        AlertInfoActivity alert = launch(new Intent(RobolectricHost.app(), AlertInfoActivity.class), AlertInfoActivity.class);
        receive("+4917099999999", "##sos_done##");
        receive("+4917099999999", "##SOS_DISARM##");
        assertFalse(alert.sosDoneWhileNotResumed);
    }

    @Test
    public void restartAnswersTheGateAndRestarts() throws Exception {
        RobolectricHost.db().setInt("pna_status", PnaStatus.PNA_SCHARF.getCode());
        receive(GATE, "##restart##");
        assertTrue(RobolectricHost.db().getToSend().text.contains("Reset Erfolg"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) RobolectricHost.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(Splash.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void restartIsRefusedDuringAnAlarm() throws Exception {
        RobolectricHost.db().setInt("pna_status", PnaStatus.SOS_HW_BTN.getCode());
        receive(GATE, "##restart##");
        assertTrue(RobolectricHost.db().getToSend().text.contains("Alarmmodus"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void setsetWritesTheSettingAndRestarts() throws Exception {
        receive(GATE, "##setset##I,pna_ping_sec,120");
        assertEquals(120, RobolectricHost.db().getInt("pna_ping_sec", -1));
        assertEquals(Splash.class.getName(), shadowOf(RobolectricHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void kioskFreeUnlocksTheKiosk() throws Exception {
        RobolectricHost.db().setBoolean("pna_kiosk_ishot", true);
        receive(GATE, "##kiosk##free");
        Intent unlock = shadowOf(RobolectricHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), unlock.getComponent().getClassName());
        launch(unlock, MainActivity.class);
        assertTrue(RobolectricHost.await(() -> !RobolectricHost.db().getBoolean("pna_kiosk_ishot", true), 5000));
    }

    @Test
    public void aCommandFromAnotherNumberIsIgnored() throws Exception {
        receive("+4917099999999", "##setset##I,pna_ping_sec,120");
        assertEquals(-1, RobolectricHost.db().getInt("pna_ping_sec", -1));
        assertNull(shadowOf(RobolectricHost.app()).getNextStartedActivity());
    }
}
