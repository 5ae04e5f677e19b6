package com.dalvolio.pna.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import net.mellalio.GateMessage;
import net.mellalio.MessageEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBShareTest {

    private DBShare.ShareBinder db;

    @Before
    public void bind() {
        DBShare service = Robolectric.buildService(DBShare.class).create().get();
        db = (DBShare.ShareBinder) service.onBind(new Intent());
    }

    @Test
    public void settingsKeepTheirType() {
        db.setInt("pna_pos_sec", 45);
        db.setBoolean("pna_tel_btn", true);
        db.setLong("w4f_last_gate_incoming", 1_700_000_000_123L);
        db.setFloat("pna_inhouse_dist_cutoff", 7.5f);
        db.putSetting("pna_server_url", "127.0.0.1:30175");

        assertEquals(45, db.getInt("pna_pos_sec", 60));
        assertTrue(db.getBoolean("pna_tel_btn", false));
        assertEquals(1_700_000_000_123L, db.getLong("w4f_last_gate_incoming", -1));
        assertEquals(7.5f, db.getFloat("pna_inhouse_dist_cutoff", 99f), 0.001f);
        assertEquals("127.0.0.1:30175", db.getString("pna_server_url", null));
        // unknown keys give the caller's default
        assertEquals(62, db.getInt("pna_ping_sec", 62));
        assertFalse(db.getBoolean("pna_kiosk_ishot", false));
    }

    @Test
    public void queuedMessagesAreSentByPriorityAndLeaveWhenDone() {
        db.insertToSend("FRCMD,_#gateid#_,_SendMessage,,1", 3, false);
        db.insertToSend("FRCMD,_#gateid#_,_SendMessage,,2", 1, false);

        GateMessage first = db.getToSend();
        assertEquals(MessageEncoder.frameCommand("FRCMD,_#gateid#_,_SendMessage,,2"), first.text);
        assertEquals(1, first.priority);
        assertTrue(first.needsAnswer());

        db.deleteFromSendById(first.id);
        GateMessage second = db.getToSend();
        assertEquals(MessageEncoder.frameCommand("FRCMD,_#gateid#_,_SendMessage,,1"), second.text);
        db.deleteFromSendById(second.id);
        assertNull(db.getToSend());
    }
}
