package app.emergency;

public enum PnaStatus
{
    UNDEFINED(-1),

    PNA_UNSCHARF_USER(0),
    PNA_UNSCHARF_AUTO_24h(1),
    PNA_UNSCHARF_DEVICE_OFF(2),
    PNA_UNSCHARF_SENSOR_MALFUNCTION(3),
    PNA_UNSCHARF_GPS_FAIL(4),
    PNA_UNSCHARF_SOS_DISARM(5),

    UNUSED_SW_BTN_W4F(10),                      // not used
    UNUSED_OLD_SCHARF(20),                      // not used
    TEST_HW_BTN_RUNNING(21),                    // Test: HW-Button (Prealert), im Test
    TEST_HW_BTN_SENDING(22),                    // Test: HW-Button (Prealert), fertig
    TEST_BEARING(23),                           // Test: Lagealarm (Prealert), im Test
    TEST_BEARING_SENSOR_MALFUNCTION(24),        // Test: Lagealarm ohne Beschleunigungs-Sensor
    TEST_BEARING_SENDING(25),                   // Test: Lagealarm (Prealert), fertig
    TEST_TOTMANN_RUNNING(26),                   // Test: Zeitalarm (Prealert), im Test
    TEST_TOTMANN_SENDING(27),                   // Test: Zeitalarm (Prealert), fertig
    TEST_LOSS_RUNNING(28),                      // Test: Verlustalarm (Prealert), im Test
    TEST_LOSS_SENDING(29),                      // Test: Verlustalarm (Prealert), fertig

    UNUSED_OLD_SOS_RESET(30),                   // not used
    UNUSED_TEST_SW_BTN_RUNNING(31),             // not used
    UNUSED_TEST_SW_BTN_SENDING(32),             // not used
    UNUSED_TEST_HIGH_ACC_RUNNING(33),           // not used
    UNUSED_TEST_HIGH_ACC_SENDING(34),           // not used

    TEST_PREALERT_RUNNING(35),                  // Test: AP-Test, im Test
    TEST_PREALERT_SENDING(36),                  // Test: AP-Test, fertig
    TEST_GPS_RUNNING(37),                       // Test: GPS, im Test

    PNA_SCHARF(60),
    SOS_RESET_OK_SENDING(69),
    PREALERT_HW_BTN(70),
    PREALERT_RUNNING(72),
    PREALERT_BEARING(73),                       // Prealert: Lagealarm
    PREALERT_TOTMANN(74),                       // Prealert: Zeit-Alarm
    PREALERT_HW_BTN_UNSCHARF(75),
    PREALERT_STILLNESS(76),                     // Prealert: Ruhe-Alarm
    PREALERT_LOSS(77),                          // Prealert: Verlust-Alarm
    PREALERT_TECHNICAL(78),                     // Prealert: Technischer Alarm
    PREALERT_24h_UNSCHARF(79),                  // Prealert: unscharf Schalten nach 24 Stunden
    PREALERT_SENSOR_MALFUNCTION(80),            // Prealert: Sensor nicht mehr funktionstüchtig

    SOS_HW_BTN(100),
    UNUSED_SOS_SW_BTN(101),                     // hier nicht benutzt
    UNUSED_SOS_RUNNING(102),                    // hier nicht benutzt
    SOS_BEARING(103),
    SOS_TOTMANN(104),
    SOS_STILLNESS(105),
    SOS_LOSS(106),
    SOS_TECHNICAL(107);


    /**
     * This is a linear scan where the first match wins, so codes must stay unique. A code with no
     * constant, such as 50, yields UNDEFINED.
     */
    public static PnaStatus fromCode(int pnaStatus)
    {
        for(PnaStatus pnaS : values())
        {
            if (pnaStatus == pnaS.getCode())
            {
                return pnaS;
            }
        }
        return UNDEFINED;
    }


    /**
     * This is also true for -1, because that is UNDEFINED's own code.
     */
    public static boolean isUnknownCode(int pnaStatus)
    {
        return fromCode(pnaStatus) == UNDEFINED;
    }


    public String getLabel()
    {
        switch (this)
        {
            case SOS_HW_BTN: { return "Sos-Knopf"; }
            case UNUSED_SOS_RUNNING: { return "Fluchtalarm"; }
            case SOS_BEARING: { return "Lagealarm"; }
            case SOS_TOTMANN: { return "Zeitalarm"; }
            case SOS_STILLNESS: { return "Stillealarm"; }
            case SOS_LOSS: { return "Verlustalarm"; }
            case SOS_TECHNICAL: { return "Technischer Alarm"; }
            // Only the SOS alarms and UNUSED_SOS_RUNNING get label text, and prealerts get none.
            default: {return "";}
        }
    }


    private final int code;


    private PnaStatus(int code)
    {
        this.code = code;
    }


    public int getCode()
    {
        return code;
    }


    public boolean isSosAlarm()
    {
        // The unused codes 101 and 102 also count as SOS alarms.
        return code >= 100;
    }


    public boolean isPrealert()
    {
        // The range starts at 70, so SOS_RESET_OK_SENDING (69) is not a prealert, but
        // PREALERT_HW_BTN_UNSCHARF (75) is.
        return (code <= 99 && code >= 70);
    }


    public boolean isPnaAlarm()
    {
        // This covers every code from 60 up, so SOS_RESET_OK_SENDING (69), every prealert and
        // every SOS alarm count, but PREALERT_HW_BTN_UNSCHARF (75) does not.
        return (code >= 60 && code != PREALERT_HW_BTN_UNSCHARF.code);
    }


    public boolean isTestAlarm()
    {
        // The range is 21..59, so UNUSED_OLD_SCHARF (20) is not a test, while the unused codes
        // 30..34 are.
        return (code <= 59 && code > 20);
    }


    // Test step running (not yet sent to the gate)
    public boolean isTestRunning()
    {
        // This relies on the constant name, so renaming a test constant to add or drop the
        // "_SENDING" suffix moves it between running and waiting. UNUSED_OLD_SOS_RESET (30) and
        // the UNUSED_*_RUNNING codes count as running here.
        return isTestAlarm() && !name().endsWith("_SENDING");
    }


    // Test step done, result sent, waiting for the gate's answer
    public boolean isWaitingForGate()
    {
        return isTestAlarm() && name().endsWith("_SENDING");
    }


    // Sending states that PnaStatusHelper does not advance
    public boolean isSending()
    {
        return this == SOS_RESET_OK_SENDING || this == TEST_TOTMANN_SENDING || this == UNUSED_TEST_SW_BTN_SENDING;
    }


    public boolean isSosActive()
    {
        return isSosAlarm() || isPrealert();
    }


    // test, armed, prealert or alert: no long splash
    public boolean isQuickStart()
    {
        // Every code at or below 20 gives false, including UNDEFINED, every PNA_UNSCHARF_* state
        // and UNUSED_OLD_SCHARF.
        return code > 20;
    }


    // test, armed, prealert or alert: no escape from the kiosk
    public boolean isRestricted()
    {
        // This uses the same threshold as isQuickStart and isUsable.
        return code > 20;
    }


    // test, armed, prealert or alert: the gate link is needed
    public boolean isUsable()
    {
        return code > 20;
    }


    // Maps a prealert to the SOS alarm it escalates to
    public PnaStatus getSosVariant()
    {
        switch (this)
        {
            case PREALERT_HW_BTN:           { return SOS_HW_BTN; }
            case PREALERT_HW_BTN_UNSCHARF:  { return SOS_HW_BTN; }
            case PREALERT_RUNNING:          { return UNUSED_SOS_RUNNING; }
            case PREALERT_BEARING:          { return SOS_BEARING; }
            case PREALERT_TOTMANN:          { return SOS_TOTMANN; }
            case PREALERT_STILLNESS:        { return SOS_STILLNESS; }
            case PREALERT_LOSS:             { return SOS_LOSS; }
            case PREALERT_TECHNICAL:        { return SOS_TECHNICAL; }
            // PREALERT_24h_UNSCHARF and PREALERT_SENSOR_MALFUNCTION have no SOS variant and fall
            // through to UNDEFINED, as does every state that is not a prealert.
            default:                        { return UNDEFINED; }
        }
    }


    public boolean isSpecialAlarm()
    {
        switch (this)
        {
            case PNA_UNSCHARF_USER: return true;
            case PNA_UNSCHARF_AUTO_24h: return true;
            case PNA_UNSCHARF_DEVICE_OFF: return true;
            case PNA_UNSCHARF_SOS_DISARM: return true;
            case TEST_HW_BTN_SENDING: return true;
            case TEST_BEARING_SENDING: return true;
            case TEST_TOTMANN_SENDING: return true;
            case TEST_LOSS_SENDING: return true;
            case UNUSED_TEST_SW_BTN_SENDING: return true;
            case UNUSED_TEST_HIGH_ACC_SENDING: return true;
            case TEST_PREALERT_SENDING: return true;
            case PNA_SCHARF: return true;
            case SOS_RESET_OK_SENDING: return true;
            case SOS_HW_BTN: return true;
            case UNUSED_SOS_SW_BTN: return true;
            case UNUSED_SOS_RUNNING: return true;
            case SOS_BEARING: return true;
            case SOS_TOTMANN: return true;
            case SOS_STILLNESS: return true;
            case SOS_LOSS: return true;
            case SOS_TECHNICAL: return true;
            // Prealerts, running tests, UNDEFINED, and the sensor-malfunction and GPS-fail states
            // are not listed and give false.
            default: return false;
        }
    }
}
