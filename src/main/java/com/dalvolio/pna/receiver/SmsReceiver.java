/*
 * Listens for incoming SMS and turns messages that begin with a ## command prefix into app
 * actions. SOS done and SOS disarm are relayed as local broadcasts. Restart relaunches the app
 * unless an alarm or prealert is active, and replies with the outcome. Setset writes one typed
 * setting and relaunches the app, and kiosk free opens MainActivity unlocked. Every command is
 * accepted only from the configured gate number unless that number is empty. The setting store
 * passed to the constructor supplies the gate number, the alarm status and the reply queue, and
 * receives the setset values.
 */
package com.dalvolio.pna.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;
import com.dalvolio.pna.db.DBShare;

import app.emergency.PnaStatus;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.mellalio.MessageEncoder;

import restart.AppRestarter;

/**
 * SMS Receiver for gate commands and settings
 *
 * provides central incoming sms connector.
 */
public class SmsReceiver extends BroadcastReceiver {
    /**
     * Sender that commands must come from; an empty value turns the sender check off. The
     * constructor overwrites it from the stored settings.
     */
    String gateNumber = "+3197003320029";
    /**
     * Setting store used for the gate number, the status, setset writes and queuing replies; it is
     * never null after construction.
     */
    DBShare.ShareBinder db = null;

    /**
     * Fails fast on a null store, then resolves the gate number. A missing value keeps the
     * built-in default, and the text none (any case) clears it so every sender is accepted. Any
     * error while reading also falls back to the default.
     */
    public SmsReceiver(DBShare.ShareBinder db){
        if (db == null){
            throw new IllegalArgumentException("SmsReceiver DB argument must be bound and not be null");
        }
        this.db = db;
        //look into db if there is anything else
        try {
            gateNumber = db.getString("pna_gate_sms_tel", "+3197003320029");
            if (gateNumber == null){
                gateNumber = "+3197003320029";
            }else if(gateNumber.equalsIgnoreCase("none")){
                gateNumber = "";
            }
        }catch (Throwable e){
            gateNumber = "+3197003320029";
            Log.e("w4s:SmsReceiver", "w4s:SmsReceiver ");
            e.printStackTrace();
        }
    }

    /**
     * Loaded from the pna_integrate_sms setting only when a setset command has fewer than three
     * comma-separated parts; nothing in this class reads it.
     */
    boolean integrateSms = false;

    /**
     * Handles each PDU in the bundle on its own and tries the command prefixes in a fixed order; a
     * body that matches none is ignored. A sender mismatch returns from the whole method, so later
     * PDUs in the same bundle are not looked at.
     */
    private void  handleSms(Bundle bundle, Context context){
        if (bundle != null) {
            //retrieve the incoming sms messages

            Object[] pdus = (Object[]) bundle.get("pdus");
            for (int i=0; i< pdus.length; i++){
                // Each PDU is parsed on its own, so a long message split across several PDUs is
                // seen as separate bodies, and only the part carrying the prefix can match.
                SmsMessage sms = SmsMessage.createFromPdu((byte[])pdus[i]);
                String body = sms.getMessageBody();
                Log.d("w4s:SmsReceiver", "w4s:SmsReceiver SMS #" + (i+1) + ": " + body);

                sms.getOriginatingAddress();

                // A null body becomes empty so the prefix checks below can run; it then matches no
                // command.
                if (body == null) body = "";

                // The prefix match is case-insensitive, so ##SOS_DONE## and ##sos_done## are both
                // accepted.
                if (body.toLowerCase().startsWith("##sos_done##")){
                    //only accept the command from the gate number, if one is set
                    if (gateNumber.length() > 0 && !sms.getOriginatingAddress().equals(gateNumber)){
                        Log.e("w4s:SmsReceiver", "w4s:SmsReceiver incoming sos_done is not originating from gate and is ignored! Tel = " + sms.getOriginatingAddress());
                        return;
                    }
                    // Lower-priority receivers are kept from getting this ordered SMS broadcast
                    // only after the sender check has passed.
                    this.abortBroadcast();

                    // The command reaches only in-app listeners of com.dalvolio.pna.smsreceive;
                    // comes carries the command in upper case and address marks SMS as the source.
                    Intent cmdIntent = new Intent();
                    cmdIntent.setAction("com.dalvolio.pna.smsreceive");
                    cmdIntent.putExtra("comes", "##SOS_DONE##");
                    cmdIntent.putExtra("address", "SMS");

                    // A failed local broadcast is logged and swallowed so the receiver does not
                    // crash.
                    try {
                        LocalBroadcastManager.getInstance(context.getApplicationContext())
                                .sendBroadcast(cmdIntent);
                        Log.w("w4s:SmsReceiver", "w4s:SmsReceiver broadcasting ##SOS_DONE## to com.dalvolio.pna.smsreceive");
                    }catch (Throwable ex) {
                        Log.e("w4s:SmsReceiver", "w4s:SmsReceiver onReceive SOS_DONE error: " + ex.getClass().getSimpleName()+":" +ex.getMessage());
                        ex.printStackTrace();
                    }
                }else if (body.toLowerCase().startsWith("##sos_disarm##")){
                    //only accept the command from the gate number, if one is set
                    if (gateNumber.length() > 0 && !sms.getOriginatingAddress().equals(gateNumber)){
                        Log.e("w4s:SmsReceiver", "w4s:SmsReceiver incoming sos_disarm is not originating from gate and is ignored! Tel = " + sms.getOriginatingAddress());
                        return;
                    }
                    // Same relay path as SOS done, differing only in the command text put in
                    // comes.
                    this.abortBroadcast();
                    Intent cmdIntent = new Intent();
                    cmdIntent.setAction("com.dalvolio.pna.smsreceive");
                    cmdIntent.putExtra("comes", "##SOS_DISARM##");
                    cmdIntent.putExtra("address", "SMS");

                    try {
                        LocalBroadcastManager.getInstance(context.getApplicationContext())
                                .sendBroadcast(cmdIntent);
                        Log.w("w4s:SmsReceiver", "w4s:SmsReceiver broadcasting ##SOS_DISARM## to com.dalvolio.pna.smsreceive");
                    }catch (Throwable ex) {
                        Log.e("w4s:SmsReceiver", "w4s:SmsReceiver onReceive SOS_DISARM error: " + ex.getClass().getSimpleName()+":" +ex.getMessage());
                        ex.printStackTrace();
                    }
                }else if (body.toLowerCase().startsWith("##restart##")){
                    //only accept the command from the gate number, if one is set
                    if (gateNumber.length() > 0 && !sms.getOriginatingAddress().equals(gateNumber)){
                        Log.e("w4s:SmsReceiver", "w4s:SmsReceiver incoming restart is not originating from gate and is ignored! Tel = " + sms.getOriginatingAddress());
                        return;
                    }
                    Log.d("w4s:SmsReceiver", "w4s:SmsReceiver onReceive restart signal.");
                    // Stays false unless the status read succeeds and shows neither prealert nor
                    // SOS alarm, so a failing store blocks the restart and sends no reply.
                    boolean doResetCheck = false;
                    String responseToPna = "";
                    try {
                        // A missing pna_status setting falls back to the UNDEFINED code before it
                        // is mapped to a status.
                        PnaStatus status = PnaStatus.fromCode(db.getInt("pna_status", PnaStatus.UNDEFINED.getCode()));

                        doResetCheck = !status.isPrealert() && !status.isSosAlarm();

                        //send success/failure answer now
                        String resultStr = "";
                        if (doResetCheck) {
                            resultStr = "Reset Erfolg: Gerät startet neu.";
                        }else{
                            // If both alarm and prealert are set, the prealert message wins
                            // because it is assigned last. Example: a status in SOS alarm only
                            // gives doResetCheck false, so the alarm-mode failure text is queued
                            // and no restart follows.
                            if (status.isSosAlarm()) {
                                resultStr = "Reset Fehlschlag: Gerät ist im Alarmmodus.";
                                Log.d("w4s:SmsReceiver", "w4s:SmsReceiver onReceive restart: ignore cmd as device is in alert");
                            }
                            if (status.isPrealert()) {
                                resultStr = "Reset Fehlschlag Gerät befindet sich im Voralarm. Bitte versuchen Sie es erneut.";
                                Log.d("w4s:SmsReceiver", "w4s:SmsReceiver onReceive restart: ignore cmd as prealert is running");
                            }
                        }
                        Log.d("w4s:SmsReceiver", "w4s:SmsReceiver send to gate: "  + resultStr);
                        // The reply text is wrapped by MessageEncoder and queued through
                        // insertToSend. A queuing error is logged and does not change the restart
                        // decision below.
                        responseToPna = MessageEncoder.wrapChatText(resultStr);
                        try {
                            db.insertToSend(responseToPna, 3, false);
                        } catch (Throwable ee) {
                            Log.e("w4s:SmsReceiver", "w4s:SmsReceiver error sending restart success/failure to gate: " + ee.getClass().getSimpleName()+":" +ee.getMessage());
                            ee.printStackTrace();
                        }

                    } catch (Throwable e) {
                        Log.e("w4s:SmsReceiver", "w4s:SmsReceiver Error onReceive sms: " + e.getClass().getSimpleName() + ": "+e.getMessage());
                        e.printStackTrace();
                    }

                    // Aborted for both outcomes, and also when the status read failed.
                    this.abortBroadcast();
                    // The restart runs only when the status check allowed it; AppRestarter is
                    // constructed with the context and true, and the new object is not kept.
                    if (doResetCheck) {
                        Log.d("w4s:SmsReceiver", "w4s:SmsReceiver onReceive restart: do restart now");
                        try {
                            // Toast failures are caught so they cannot block the restart.
                            Toast.makeText(context, context.getText(R.string.ipp_start_intent), Toast.LENGTH_LONG).show();
                        }catch (Throwable t){
                            Log.e("w4s:SmsReceiver", "w4s:SmsReceiver error showing restart toast: " + t.getClass().getSimpleName() +": " +t.getMessage());
                            t.printStackTrace();
                        }

                        //trigger the restart
                        new AppRestarter(context, true);
                    }else {
                        Log.d("w4s:SmsReceiver", "w4s:SmsReceiver onReceive restart: NO restart is done");
                    }
                }else if (body.toLowerCase().startsWith("##setset##")){
                    //only accept the command from the gate number, if one is set
                    if (gateNumber.length() > 0 && !sms.getOriginatingAddress().equals(gateNumber)){
                        Log.e("w4s:SmsReceiver", "w4s:SmsReceiver incoming setset is not originating from gate and is ignored! Tel = " + sms.getOriginatingAddress());
                        return;
                    }

                    // The setting is written before any relaunch step, so a valid setting stays
                    // stored even if the steps below fail.
                    boolean isOk = applySetSetCommand(body);

                    if (isOk){
                        try {
                            Toast.makeText(context, context.getText(R.string.ipp_start_intent), Toast.LENGTH_LONG).show();
                        }catch (Throwable t){
                            t.printStackTrace();
                        }

                        //ask running activities to finish
                        Intent msg = new Intent();
                        // Asks running activities, through a local FINISH broadcast with update
                        // set, to close before the app is relaunched.
                        msg.setAction("com.dalvolio.pna.FINISH");
                        msg.putExtra("update", true);
                        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(msg);

                        //wait a second
                        try {
                            // Blocks the thread running onReceive for one second so those
                            // activities can finish before Splash starts; an interrupt only ends
                            // the wait early.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.d("w4s:SmsReceiver", "w4s:SmsReceiver restart2: startActivity Splash");
                        // Splash is addressed by explicit package and class name, and NEW_TASK is
                        // needed because a receiver context has no activity task.
                        Intent intent2 = new Intent(Intent.ACTION_MAIN);
                        intent2.setComponent(new ComponentName("com.dalvolio.pna", "com.dalvolio.pna.Splash"));
                        this.abortBroadcast();
                        intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent2);
                        Log.d("w4s:SmsReceiver", "w4s:SmsReceiver restart3: START_ALL signal");
                        // START_ALL is sent after Splash is launched, as a local broadcast inside
                        // this app.
                        Intent msgs = new Intent();
                        msgs.setAction("com.dalvolio.pna.START_ALL");
                        msgs.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(msgs);

                    }else{
                        //don't restart if nothing done
                        Log.e("w4s:SmsReceiver", "w4s:SmsReceiver error on " +body);
                    }

                    // Reached on both success and failure, so a malformed setset SMS from the gate
                    // is still kept from lower-priority receivers.
                    this.abortBroadcast();

                }else if (body.toLowerCase().startsWith("##kiosk##free") || body.toLowerCase().startsWith("##kiosk_free")){
                    //only accept the command from the gate number, if one is set
                    if (gateNumber.length() > 0 && !sms.getOriginatingAddress().equals(gateNumber)){
                        Log.e("w4s:SmsReceiver", "w4s:SmsReceiver incoming kiosk_free is not originating from gate and is ignored! Tel = " + sms.getOriginatingAddress());
                        return;
                    }
                    // Both spellings of the kiosk free prefix lead here. Unlike the other
                    // commands, this branch does not abort the broadcast, so other receivers still
                    // get the SMS.
                    Log.w("w4s:SmsReceiver", "w4s:SmsReceiver onReceive GateUnlock: startActivity MainActivity.");
                    // MainActivity receives the GateUnlock extra set to true; SINGLE_TOP delivers
                    // it to an instance already on top instead of creating another.
                    Intent lockIntent = new Intent(context, MainActivity.class);
                    lockIntent.putExtra("GateUnlock",  true);
                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(lockIntent);
                }
            }
        }
    }

    /**
     * perform a setset command and apply parameters given in cmdString (sms message)
     * @param cmdString the command string as received over sms. Format TYPE=B/S/I/F,KEY,VALUE
     * @return true if settings have been properly set (checks parameters before doing any commands)
     */
    public boolean applySetSetCommand(String cmdString) {
        // Returns true only after a store write succeeds; every other path, including a null or
        // malformed command, ends in the final false.
        try{
            // The prefix is removed case-insensitively and the rest is split on commas. Example:
            // ##SETSET##I,pna_x,5 gives the parts I, pna_x and 5. A value containing commas keeps
            // only its first piece, and split drops trailing empty parts, so S,key, yields two
            // parts and fails the length check.
            String parts[] = cmdString.replaceFirst("(?i)^##setset##", "").split(",");
            // Too few parts only refreshes integrateSms and then falls through to return false.
            if (parts.length < 3){
                Log.e("w4s:SmsReceiver", "w4s:SmsReceiver Set Setting command needs 3 parameters but has got less");
                try {
                    integrateSms = db.getBoolean("pna_integrate_sms", false);
                }catch (Throwable t){
                    t.printStackTrace();
                }
            }else {
                //no empty or missing parameters!
                for (int i = 0; i < 3; i++) {
                    String p = parts[i];
                    if (p == null || p.length() == 0){
                        Log.e("w4s:SmsReceiver", "w4s:SmsReceiver W4CMD,SETSET: missing/empty parameters!");
                        return false;
                    }
                }
                // The type must be exactly one letter; a longer one falls through to return false.
                if (parts[0].length() != 1) {
                    Log.e("w4s:SmsReceiver", "w4s:SmsReceiver W4CMD,SETSET: 3rd Parameter (type) can only have <s|i|f|b> ");
                } else {
                    if (parts[0].equalsIgnoreCase("S")) {
                        try {
                            // String values go through putSetting rather than a typed setter and
                            // are stored exactly as received.
                            db.putSetting(parts[1], parts[2]);
                            return true;
                        } catch (Throwable t) {
                            Log.e("w4s:SmsReceiver", "w4s:SmsReceiver error on setting string setting: " + t.getClass().getSimpleName());
                            return false;
                        }
                    } else if(parts[0].equalsIgnoreCase("I")) {
                        try {
                            // A non-numeric value throws here and is caught, so nothing is
                            // written.
                            int newInt = Integer.parseInt(parts[2]);
                            db.setInt(parts[1],newInt);
                            return true;
                        } catch (Throwable t) {
                            Log.e("w4s:SmsReceiver", "w4s:SmsReceiver error on setting integer setting: " + t.getClass().getSimpleName());
                            return false;
                        }
                    } else if(parts[0].equalsIgnoreCase("F")) {
                        try {
                            // Text that parseFloat cannot read throws, and the catch turns it into
                            // false without writing.
                            float newFloat = Float.parseFloat(parts[2]);
                            db.setFloat(parts[1],newFloat);
                            return true;
                        } catch (Throwable t) {
                            Log.e("w4s:SmsReceiver", "w4s:SmsReceiver error on setting float setting: " + t.getClass().getSimpleName());
                            return false;
                        }
                    } else if(parts[0].equalsIgnoreCase("B")) {
                        //allow: 0, false, off, aus, 1, true, on, an
                        Boolean bres = null;
                        // Boolean words are matched case-sensitively, so TRUE or On leave bres
                        // null and are rejected.
                        if (parts[2].equals("0") || parts[2].equals("false") || parts[2].equals("off") || parts[2].equals("aus")) bres = Boolean.FALSE;
                        if (parts[2].equals("1") || parts[2].equals("true") || parts[2].equals("on") || parts[2].equals("an")) bres = Boolean.TRUE;
                        //now set in db
                        if (bres != null){
                            try {

                                db.setBoolean(parts[1],bres);
                                return true;
                            } catch (Throwable t) {
                                Log.e("w4s:SmsReceiver", "w4s:SmsReceiver error on setting bool setting: " + t.getClass().getSimpleName());
                                return false;
                            }
                        }else{
                            Log.e("w4s:SmsReceiver", "w4s:SmsReceiver error on setting bool setting. Unknown value: " +parts[2]);
                            return false;
                        }
                    } else{
                        // An unknown type letter is only logged and ends in the final false.
                        Log.e("w4s:SmsReceiver", "w4s:SmsReceiver error on setting string setting: unknown/unsupported type: " + parts[2]);
                    }
                }   //end else type correct
            }   //end else correct array size
        }catch (Throwable t){
            // Catches anything, such as a null command string, and reports failure.
            Log.e("w4s:SmsReceiver","w4s:SmsReceiver error computing ##setset## sms command: " + t.getClass().getSimpleName());
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Passes the extras straight on; a broadcast without extras does nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("w4s:SmsReceiver", "w4s:SmsReceiver onReceive SMS");
        Bundle bundle = intent.getExtras();
        handleSms(bundle, context);
    }
}
