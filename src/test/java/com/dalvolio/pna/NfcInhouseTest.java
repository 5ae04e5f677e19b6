package com.dalvolio.pna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.widget.TextView;

import com.dalvolio.pna.services.GpsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

/** In-house position by NFC: a tag read while armed is queued for the gate and shown as the location. */
@RunWith(RobolectricTestRunner.class)
public class NfcInhouseTest {

    private MainActivity main;

    @Before
    public void armedWithNfc() {
        RobolectricHost.install();
        RobolectricHost.licensed();
        // the device has NFC, switched on
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RobolectricHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        RobolectricHost.service(GpsService.class);
        RobolectricHost.db().putSetting("pna_inhouse_position", "nfc");
        RobolectricHost.db().setInt("pna_status", 60);
        main = (MainActivity) RobolectricHost.launch(new Intent(RobolectricHost.app(), MainActivity.class));
    }

    /** an NFC_A tag with the given id; with a text, also an NDEF text record of it ("name:<name>" or "geo:<lat>,<lon>") */
    static Tag tag(byte[] id, String text) {
        if (text == null) {
            return Tag.createMockTag(id, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0);
        }
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("de", text)));
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        return Tag.createMockTag(id, new int[]{TagTechnology.NFC_A, TagTechnology.NDEF}, new Bundle[]{new Bundle(), ndef}, 0);
    }

    private static int queued(String tagHex) {
        return RobolectricHost.db().getToSendByContains("%" + tagHex + "%").size();
    }

    @Test
    public void aTagIsQueuedOnceAndShownAsTheLocation() throws Exception {
        Intent read = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag(new byte[]{4, 0x1b, 0x2c, 0x3d}, "name:Halle 3"));
        main.onNewIntent(read);
        assertEquals(1, queued("StrongestBeaconID=041B2C3D"));
        // the same tag again within 120 s is not sent again
        main.onNewIntent(read);
        assertEquals(1, queued("041B2C3D"));

        TextView location = main.findViewById(R.id.update_text);
        assertTrue(RobolectricHost.await(() -> location.getText().toString().equals("Inhouse: NFC scan Halle 3"), 5000));
    }

    @Test
    public void aTagWithAPositionIsShownAsTheLocationWithoutGps() throws Exception {
        main.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag(new byte[]{4, 0x4e, 0x5f, 0x60}, "geo:52.52000,13.40500")));
        TextView location = main.findViewById(R.id.update_text);
        assertTrue(RobolectricHost.await(() -> location.getText().toString().equals("Geo: 52.52000;13.40500"), 5000));
    }

    @Test
    public void readerModeReadsTagsOnlyWhileArmed() throws Exception {
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(main));
        assertTrue(RobolectricHost.await(nfc::isInReaderMode, 5000));
        nfc.dispatchTagDiscovered(tag(new byte[]{1, 2, 3, 4}, null));
        assertEquals(1, queued("01020304"));
        // the user disarms with a long press on the stop button
        main.findViewById(R.id.btn_stop).performLongClick();
        RobolectricHost.pump();
        assertEquals(0, RobolectricHost.db().getInt("pna_status", -1));
        nfc.dispatchTagDiscovered(tag(new byte[]{5, 6, 7, 8}, null));
        assertEquals(0, queued("05060708"));
    }
}
