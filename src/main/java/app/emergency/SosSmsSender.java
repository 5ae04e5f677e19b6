package app.emergency;

import android.content.Context;
import android.telephony.SmsManager;
import android.util.Log;

import com.dalvolio.pna.db.DBShare;

import java.text.DateFormat;
import java.util.Date;

import net.mellalio.MessageEncoder;

public abstract class SosSmsSender {
    private static String TAG = "w4s:UnscharfSMS";

    /**
     * can send a text message as Sos Sms
     * 1-if the encoded text starts with "auto"
     * 1.1    construct text automatically containing the current pna status
     * 2-else
     * 2.1    send the encoded text "as-is"
     * 3-an empty text is not sent
     * 4-Important!
     * 4.1  this function does not check when it was send last time!
     *
     * @param imei:       imei of THIS device
     * @param tel:        sms recipient
     */
    public static synchronized void sendSosSms(Context c, DBShare.ShareBinder db, String imei, String tel) {
        Log.v(TAG, TAG + " SendeUnscharfSMS called..");

        if (imei == null || imei.length() == 0) {
            throw new IllegalArgumentException("Param imei must not be null or empty.");
        }
        if (tel == null || tel.length() == 0) {
            throw new IllegalArgumentException("Param tel must not be null or empty.");
        }

        long cTimeSec = System.currentTimeMillis() / 1000;

        String message = "FRCMD," + imei + ",W4FSOS,," + cTimeSec + "," + PnaStatus.PNA_UNSCHARF_USER.getCode();
        message = MessageEncoder.frameCommand(message);
        // If reading pna_status throws, this value is what the auto text reports.
        PnaStatus pna_status = PnaStatus.PNA_SCHARF;
        try {
            pna_status = PnaStatus.fromCode(db.getInt("pna_status", 0));
        } catch (Throwable tt) {
            Log.e(TAG, TAG + " sendSMS Error loading pna_sos_sms_text and pna_status: " + tt.getMessage());
            tt.printStackTrace();
        }

        // The auto text is used only if the framed command starts with "auto", ignoring case.
        if (message.toLowerCase().startsWith("auto")) {
            DateFormat dfD = android.text.format.DateFormat.getDateFormat(c);
            DateFormat dfT = android.text.format.DateFormat.getTimeFormat(c);

            message = "SOS Alarm von " + imei + ". Typ: " + pna_status.getLabel() + " um " + dfD.format(new Date()) + " " +
                    dfT.format(new Date());
        }


        // Only an empty message skips sending.
        if (message != null && message.length() == 0) {
            Log.d(TAG, TAG + " emg_pna_sos_sms_text is set to empty text. No message is send. This can be configured in the settings of the management portal");
        } else {
            try {
                Log.d(TAG, TAG + " now sending sms to " + tel + ". Text=" + message);
                SmsManager.getDefault().sendTextMessage(tel, null, message, null, null);
            } catch (Throwable tt) {
                Log.e(TAG, TAG + " exception on sending sos sms.");
                tt.printStackTrace();
            }
        }
    }


}
