package com.dalvolio.pna.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvolio.pna.RobolectricHost;
import com.dalvolio.pna.db.DBShare;

import net.mellalio.MessageEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.alert.LicenceChecker;
import app.emergency.PnaStatus;
import stubs.GateStandIn;

/** the link to the gate as the running app has it: W4sMainService runs, ConnectionService is bound */
@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {

    private GateStandIn gate;
    private DBShare.ShareBinder db;
    private String id;

    @Before
    public void app() throws Exception {
        RobolectricHost.install();
        RobolectricHost.licensed();
        db = RobolectricHost.db();
        id = LicenceChecker.getLicenceDeviceId(RobolectricHost.app(), db);
        gate = new GateStandIn(0);
        db.putSetting("pna_server_url", "127.0.0.1:" + gate.getPort());
        RobolectricHost.service(W4sMainService.class);
        RobolectricHost.pump();
    }

    @After
    public void stop() throws Exception {
        gate.close();
    }

    private boolean gateGot(String start) {
        return gate.received().stream().anyMatch(l -> l.startsWith(start));
    }

    @Test
    public void queuedMessageReachesTheGateAndLeavesOnItsAnswer() throws Exception {
        db.insertToSend(MessageEncoder.frameCommand("FRCMD,_#gateid#_,_SendMessage,,Test"), 3, false);
        RobolectricHost.service(ConnectionService.class);
        assertTrue(RobolectricHost.await(() -> gateGot("$FRCMD," + id + ",_SendMessage,,Test*"), 15000));
        assertTrue(RobolectricHost.await(() -> db.getToSend() == null, 10000));
    }

    @Test
    public void pendingStatusGoesFirstAndIsDoneOnItsAnswer() throws Exception {
        db.insertToSend(MessageEncoder.frameCommand("FRCMD,_#gateid#_,_SendMessage,,Test"), 3, false);
        W4sMainService.updateStatus(PnaStatus.PNA_SCHARF);
        RobolectricHost.service(ConnectionService.class);
        assertTrue(RobolectricHost.await(() -> db.getToSend() == null, 20000));
        List<String> got = gate.received();
        assertTrue(got.get(0).startsWith("$FRCMD," + id + ",W4FSOS,,"));
        assertTrue(got.get(0).contains(",60*"));
        assertTrue(got.get(1).startsWith("$FRCMD," + id + ",_SendMessage,,Test*"));
        assertNull(W4sMainService.getToGateSendStatus());
    }

    @Test
    public void framesCarryOneChecksumByteWithOrWithoutTheirStartMarker() throws Exception {
        db.insertToSend(MessageEncoder.wrapChatText("Pause \u2013 10 min"), 3, false);
        db.insertToSend(MessageEncoder.frameCommand("FRCMD,_#gateid#_,_SendMessage,,Test"), 3, false);
        db.insertToSend(MessageEncoder.frameCommand("$FRCMD,_#gateid#_,_SendMessage,,Test"), 3, false);
        RobolectricHost.service(ConnectionService.class);
        assertTrue(RobolectricHost.await(() -> db.getToSend() == null, 20000));
        List<String> got = gate.received();
        assertTrue(got.get(0), got.get(0).matches(".*Pause \u2013 10 min\\*[0-9a-fA-F]{2}"));
        assertEquals(got.get(1), got.get(2));
        // the checksum is that of the line as sent, with the gate id in place of its placeholder
        for (String line : got.subList(0, 3)) {
            assertEquals(line, MessageEncoder.checksum(line.substring(1, line.lastIndexOf('*'))), line.substring(line.lastIndexOf('*') + 1));
        }
    }

    @Test
    public void disarmedDeviceOutOfSightWithNothingToSendStaysOffline() throws Exception {
        gate.close();
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        db.putSetting("pna_server_url", "127.0.0.1:" + silent.getLocalPort());
        db.setInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode());
        List<Socket> connections = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            try {
                for (; ; ) connections.add(silent.accept());
            } catch (Exception ignored) {
            }
        }).start();
        RobolectricHost.service(ConnectionService.class);
        assertFalse(RobolectricHost.await(() -> !connections.isEmpty(), 10000));
        silent.close();
    }

    @Test
    public void idleLinkPingsAndRecordsTheContact() throws Exception {
        long before = System.currentTimeMillis();
        RobolectricHost.service(ConnectionService.class);
        assertTrue(RobolectricHost.await(() -> gateGot("$FRCMD," + id + ",_Ping*"), 15000));
        assertTrue(RobolectricHost.await(() -> db.getLong("w4f_last_gate_incoming", -1) >= before, 10000));
    }

    @Test
    public void chatFromTheGateLandsInMsgInIsBroadcastAndAnswered() throws Exception {
        List<String> broadcast = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(RobolectricHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getStringExtra("chat_msg"));
            }
        }, new IntentFilter("com.dalvolio.pna.gate.incoming_msg"));
        RobolectricHost.service(ConnectionService.class);
        assertTrue(RobolectricHost.await(() -> gateGot("$FRCMD," + id + ",_Ping*"), 15000));

        gate.sendChat("Bitte melden, Fahrer 7");
        assertTrue(RobolectricHost.await(() -> gateGot("$FRRET," + id + ",_ReceiveChatText*") && !broadcast.isEmpty(), 10000));
        assertEquals(List.of("Bitte melden, Fahrer 7"), broadcast);
        List<?> inbox = db.selectAll("msg_in", 0);
        assertTrue(inbox.get(1).toString().contains("::Bitte melden, Fahrer 7::no"));
        assertTrue(RobolectricHost.await(() -> db.getToSend() == null, 5000)); // the answer needs none
    }

    @Test
    public void otherCommandFromTheGateIsAnsweredWithAnError() throws Exception {
        RobolectricHost.service(ConnectionService.class);
        assertTrue(RobolectricHost.await(() -> gateGot("$FRCMD," + id + ",_Ping*"), 15000));

        gate.sendCommand("_GetSerial,,");
        assertTrue(RobolectricHost.await(() -> gateGot("$FRERR," + id + ",_GetSerial*"), 10000));
    }

    @Test
    public void unansweredMessageIsSentAgainAndAfterThreeTheSocketIsRebuilt() throws Exception {
        gate.close();
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        db.putSetting("pna_server_url", "127.0.0.1:" + silent.getLocalPort());
        List<String> lines = new CopyOnWriteArrayList<>();
        Thread acceptor = new Thread(() -> {
            try {
                for (int c = 1; ; c++) {
                    Socket s = silent.accept();
                    int conn = c;
                    new Thread(() -> {
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
                            for (String l; (l = in.readLine()) != null; ) if (!l.isEmpty()) lines.add(conn + " " + l);
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        });
        acceptor.start();
        db.insertToSend(MessageEncoder.frameCommand("FRCMD,_#gateid#_,_SendMessage,,Test"), 3, false);
        RobolectricHost.service(ConnectionService.class);
        String msg = "$FRCMD," + id + ",_SendMessage,,Test*";
        assertTrue(RobolectricHost.await(() -> lines.stream().anyMatch(l -> l.startsWith("2 " + msg)), 25000));
        assertEquals(3, lines.stream().filter(l -> l.startsWith("1 " + msg)).count());
        silent.close();
    }
}
