package app.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PnaStatusTest {

    @Test
    public void codesMapBackAndUnknownCodesAreUndefined() {
        for (PnaStatus s : PnaStatus.values()) {
            assertEquals(s, PnaStatus.fromCode(s.getCode()));
        }
        assertEquals(PnaStatus.UNDEFINED, PnaStatus.fromCode(61));
        assertTrue(PnaStatus.isUnknownCode(61));
        assertFalse(PnaStatus.isUnknownCode(0));
    }

    @Test
    public void armedCoversPrealertAndAlertButNotHwButtonDisarm() {
        assertTrue(PnaStatus.PNA_SCHARF.isPnaAlarm());
        assertTrue(PnaStatus.PREALERT_BEARING.isPnaAlarm());
        assertTrue(PnaStatus.SOS_LOSS.isPnaAlarm());
        assertFalse(PnaStatus.PREALERT_HW_BTN_UNSCHARF.isPnaAlarm());
        assertFalse(PnaStatus.TEST_GPS_RUNNING.isPnaAlarm());
        assertFalse(PnaStatus.PNA_UNSCHARF_USER.isPnaAlarm());

        assertTrue(PnaStatus.PREALERT_HW_BTN_UNSCHARF.isPrealert());
        assertFalse(PnaStatus.SOS_HW_BTN.isPrealert());
        assertTrue(PnaStatus.SOS_HW_BTN.isSosAlarm());
        assertFalse(PnaStatus.PREALERT_SENSOR_MALFUNCTION.isSosAlarm());
        assertTrue(PnaStatus.TEST_HW_BTN_RUNNING.isTestAlarm());
        assertTrue(PnaStatus.TEST_GPS_RUNNING.isTestAlarm());
        assertFalse(PnaStatus.UNUSED_OLD_SCHARF.isTestAlarm());
    }

    @Test
    public void sendingStatesWaitForTheGateAndRunningStatesDoNot() {
        for (PnaStatus s : PnaStatus.values()) {
            boolean sendingTest = s.isTestAlarm() && s.name().endsWith("_SENDING");
            assertEquals(s.name(), sendingTest, s.isWaitingForGate());
            assertEquals(s.name(), s.isTestAlarm() && !sendingTest, s.isTestRunning());
        }
        // the helper advances these sending steps itself, so they are not "sending"
        assertFalse(PnaStatus.TEST_LOSS_SENDING.isSending());
        assertFalse(PnaStatus.TEST_BEARING_SENDING.isSending());
        assertTrue(PnaStatus.TEST_TOTMANN_SENDING.isSending());
        assertTrue(PnaStatus.SOS_RESET_OK_SENDING.isSending());
    }

    @Test
    public void activeAlarmsAndUsableStates() {
        assertTrue(PnaStatus.PREALERT_LOSS.isSosActive());
        assertTrue(PnaStatus.SOS_TECHNICAL.isSosActive());
        assertFalse(PnaStatus.PNA_SCHARF.isSosActive());

        assertFalse(PnaStatus.PNA_UNSCHARF_USER.isUsable());
        assertFalse(PnaStatus.UNUSED_OLD_SCHARF.isUsable());
        assertFalse(PnaStatus.UNDEFINED.isQuickStart());
        assertTrue(PnaStatus.TEST_HW_BTN_RUNNING.isUsable());
        assertTrue(PnaStatus.PREALERT_HW_BTN_UNSCHARF.isRestricted());
        assertTrue(PnaStatus.PNA_SCHARF.isQuickStart());
    }

    @Test
    public void aTechnicalPrealertEscalatesToTheTechnicalAlarm() {
        assertEquals(PnaStatus.SOS_TECHNICAL, PnaStatus.PREALERT_TECHNICAL.getSosVariant());
    }

    @Test
    public void onlyAlarmsHaveALabel() {
        assertEquals("Verlustalarm", PnaStatus.SOS_LOSS.getLabel());
        assertEquals("", PnaStatus.PREALERT_LOSS.getLabel());
    }
}
