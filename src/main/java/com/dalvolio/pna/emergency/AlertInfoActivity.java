/*
 * Keeps a full-screen alert screen in front while an SOS alarm is running, shows whether the alert
 * is still active and the state of the automatic SOS phone call, and lets the user mute the alert
 * sound. The alert status comes from the pna_status value in the db service. handleAlertState
 * reads it when the view is refreshed, when a local SMS or TCP broadcast reports SOS_DONE or
 * SOS_DISARM, and every three seconds from a timer task, and it does so only while the window has
 * focus. Call progress comes from the static AlertPhoneHandler.alertState plus a
 * PhoneStateListener, and both are drawn by showCallState. The receiver, listener and timer task
 * are started in onResume and torn down in onStop and onDestroy. Once the alert is over,
 * onAlertFinished runs after five seconds to hand over to the phone app or the splash screen and
 * finish.
 */
package com.dalvolio.pna.emergency;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvolio.pna.R;
import com.dalvolio.pna.services.W4sMainService;

import app.alert.AlertPhoneHandler;
import app.alert.LicenceChecker;
import net.mellalio.DbActivity;
import app.emergency.PnaStatus;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a running alert and the state of the SOS auto call.
 * Finishes itself when the alert has ended and brings the phone app (call running) or Splash (no call) to the front.
 */
public class  AlertInfoActivity extends DbActivity {

    /**
     * Null means no SOS_DONE receiver is registered. registerSosDoneReceiver and the teardown in
     * onStop and onDestroy use it as the registration flag.
     */
    private BroadcastReceiver sosDoneReceiver = null;
    /**
     * Cache for isAutoCallEnabled. It is null until the pna_sos_tel setting has been read without
     * error, then true or false for the life of the activity.
     */
    Boolean autoCallEnabled = null;
    LinearLayout telLayout = null;
    TextView txtTel = null;
    ImageView imgTel = null;
    Button btnSoundOff = null;
    /**
     * Set once the phone has gone off hook during this activity, either by the listener or by
     * showCallState(2). An IDLE event only draws the finished state when this is true, so an idle
     * phone before any call leaves the display alone. Nothing here resets it.
     */
    Boolean callWasOffhook = false;
    TextView txtAlertState = null;
    /**
     * The pna_status seen when the db connected. handleAlertState uses it to tell a stopped alert
     * apart from a screen that was opened with no alert.
     */
    PnaStatus startStatus = PnaStatus.UNDEFINED;

    /**
     * Returns the device id that LicenceChecker derives from this activity and its db service.
     */
    public String getStateText() {

        String deviceid = LicenceChecker.getLicenceDeviceId(this, getDbService());
        return deviceid;
    }

    /**
     * Fills the auto-call cache and records the starting alert status as soon as the db service is
     * available. An absent pna_status is recorded as UNDEFINED.
     */
    @Override
    public void onDbConnected() {
        super.onDbConnected();
        isAutoCallEnabled();
        startStatus = PnaStatus.fromCode(getDbService().getInt("pna_status", PnaStatus.UNDEFINED.getCode()));
        Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity onDbReady: AlertInfoActivity was started with AlertState = " + startStatus);
    }

    /**
     * Static, so it is shared by every instance, and showCallState skips all updates while it is
     * false. Set in onCreate and onResume, cleared in onStop and onDestroy.
     */
    public static boolean active = false;

    private IntentFilter receiverFilter;

    /**
     * At most one periodic check exists, because startCheckAlertStillActive only schedules while
     * this is null. onStop and onDestroy cancel and clear it so the next onResume can schedule a
     * fresh one.
     */
    public TimerTask checkTask = null;
    /**
     * One Timer per activity. onStop only cancels the task, so the timer stays usable; onDestroy
     * cancels the timer itself, after which it cannot schedule again.
     */
    private Timer timer = new Timer();
    /**
     * Set by the receiver when SOS_DONE or SOS_DISARM arrives. Once true, onResume treats the
     * alert as stopped instead of starting the receiver and call listener again. Nothing in this
     * class sets it back to false.
     */
    public boolean sosDoneWhileNotResumed = false;

    private TelephonyManager telephonyManager = null;
    private PhoneStateListener phoneStateListener = null;


    /**
     * Draws the current call state first. Then, only when auto calls are on, it registers a single
     * PhoneStateListener; a second call while one is registered returns early, so listeners are
     * not stacked.
     */
    public void startCallStateListener(){
        Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity doSos is in call state = " + AlertPhoneHandler.alertState);

        //make sure the view is set
        showCallState(AlertPhoneHandler.alertState);

        //find out if we should listen to telephone state at all
        if(isAutoCallEnabled()) {
            if (phoneStateListener != null) return; //already listening
            try {
                Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " new PhoneStateListener() ");
                // Turns system call-state changes into the on-screen state: OFFHOOK marks the call
                // as started and shows it as running, and a later IDLE shows it as finished.
                // RINGING has no case and is ignored. Both updates are only drawn while the window
                // has focus.
                phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        super.onCallStateChanged(state, incomingNumber);
                        Log.v("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " onCallStateChanged state int = " + state + "(idle=0,offhook=2)");
                        switch (state) {
                            case TelephonyManager.CALL_STATE_IDLE:
                                Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " onCallStateChanged: IDLE");
                                // Registering a listener delivers the current state at once,
                                // usually IDLE. Unless callWasOffhook has been set, that event
                                // changes nothing, so the screen never shows a finished call that
                                // did not happen.
                                if (isAutoCallEnabled()) {
                                    if (callWasOffhook != null && callWasOffhook) {
                                        if (AlertPhoneHandler.alertState == 1) { //CALLSTATE_TRYCALL
                                            Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " call state changed to idle BUT AlertPhoneHandler is still on CALLSTATE_TRYCALL wtf?");
                                        }
                                        if (AlertPhoneHandler.alertState == 2) { //CALLSTATE_OFFHOOK
                                            Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " call state changed to idle BUT AlertPhoneHandler is still on CALLSTATE_OFFHOOK");
                                        }
                                        if (AlertInfoActivity.this.hasWindowFocus()) {
                                            showCallState(3); //CALLSTATE_FINISHED
                                        }
                                    }
                                }
                                break;
                            case TelephonyManager.CALL_STATE_OFFHOOK:
                                Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " onCallStateChanged: OFFHOOK");
                                callWasOffhook = true;
                                if (isAutoCallEnabled()) {
                                    if (AlertPhoneHandler.alertState != 2) {
                                        Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " call state changed to CALLSTATE_OFFHOOK but AlertPhoneHander still has (int)" + AlertPhoneHandler.alertState);
                                    }
                                    if (AlertInfoActivity.this.hasWindowFocus()) {
                                        showCallState(2); //CALLSTATE_OFFHOOK
                                    }
                                }
                                break;
                        }
                    }
                };

                // Any throwable here is logged and the screen keeps running without live call
                // updates. phoneStateListener is already assigned at that point, so later calls
                // return early instead of retrying.
                getTelephonyManager(getApplicationContext()).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            } catch (Throwable t) {
                Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " Error in telephone Listener: " + t.getClass().getSimpleName() + ":" + t.getMessage());
                t.printStackTrace();
            }

        }else{
            // With auto calls off, showCallState turns any non-zero mode into DONT_CALL (-1). This
            // redraw therefore shows the disabled text whenever the handler reports anything but
            // idle.
            if(AlertPhoneHandler.alertState!=0 && hasWindowFocus()){ //not CALLSTATE_IDLE
                showCallState(AlertPhoneHandler.alertState);
            }
        }
    }





    /**
     * A stored value enables auto calls unless it contains "none" or "off" in any letter case. A
     * number such as "0123" gives true; "OFF" or "None set" gives false; a missing or null value
     * becomes "none" and gives false. A result read without error is cached. On a throwable the
     * result is guessed from AlertPhoneHandler.alertState, where anything but -1 counts as
     * enabled, and it is not cached, so the next call reads the db again.
     */
    public boolean isAutoCallEnabled(){
        if(autoCallEnabled==null) {
            try {
                String alertTel = getDbService().getString("pna_sos_tel", "none");
                if (alertTel == null) alertTel = "none";

                if (!alertTel.toLowerCase().contains("none") && !alertTel.toLowerCase().contains("off")) { //none or off are disable calls!
                    Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " getSosAutoCallEnabled: auto call function is ON. Tel=" + alertTel);
                    autoCallEnabled = true;
                    return true;
                }

                //no display if no tel number...
                Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " getSosAutoCallEnabled: auto call function is OFF. KMP val=" + alertTel);
                autoCallEnabled = false;

                return false;

            } catch (Throwable t) {
                Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " getSosAutoCallEnabled: error reading pna_sos_tel from db. Use AlertPhoneHandler static to guess..");
                return AlertPhoneHandler.alertState != -1; //CALLSTATE_DONT_CALL
            }
        }
        return autoCallEnabled;
    }


    /**
     * Looks up the telephony service once and reuses it. The null check on the context only
     * matters on that first lookup.
     */
    public TelephonyManager getTelephonyManager(Context mContext) {
        if (telephonyManager == null) {
            if(mContext==null) throw new IllegalArgumentException("Context must not be null!");
            telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }



    /**
     * Decides from the stored pna_status whether the alert screen stays. A code that
     * PnaStatus.isUnknownCode rejects, or an ongoing SOS alarm, keeps it with the active text. Any
     * other status shows the stopped or no-alert text, hides the mute button and finishes the
     * activity after five seconds. It requires window focus, so calls from the receiver or timer
     * while in the background return at once.
     */
    public void handleAlertState(){

        if(!hasWindowFocus()){
            Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " handleAlertState: no windows focus. Possible call from Receiver? Cannot handle without UI visible. Wait for onResume to call handleAlertState again!");
            return;
        }

        PnaStatus state = PnaStatus.UNDEFINED;
        int statecode = -1;
        try{
            // If the read throws, statecode stays -1 and state stays UNDEFINED, and the
            // unknown-code check below decides what follows.
            statecode = getDbService().getInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode()); //assume off if no status is stored (this would close the activity)
            state = PnaStatus.fromCode(statecode);
        }catch(Throwable t) {
            Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " handleAlertState: error reading state from DB: " + t.getMessage());
        }

        if(PnaStatus.isUnknownCode(statecode)){
            Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " handleAlertState: major error: pna_status illegal value: "+state+" from int "+statecode);
            Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " handleAlertState: on State error Keep Activity alive (as real state is unknown)");
            try {
                txtAlertState.setText(R.string.AlertOnActivity_alertactive);
            }catch(Throwable t){
                Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " handleAlertState: error setting illeagal state text: "+t.getMessage());
            }
            return;
        }


        if(state.isSosAlarm()){
            //all is ok - stay here
            Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " handleAlertState: alert is still ongoing. Keeping Activity alive.");

            try{
                txtAlertState.setText(R.string.AlertOnActivity_alertactive);
            }catch(Throwable t){
                Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " handleAlertState: error setting alert text: "+t.getMessage());
            }
            return;
        }

        //make sure it will ultimately be finished
        try {
            // close this app if alert is not running
            Handler handler = new Handler(Looper.getMainLooper());
            // Each pass through this path posts another delayed close, for example once from
            // onResume and again from every three-second check. onAlertFinished returns early once
            // the activity is finishing, so only the first one acts.
            handler.postDelayed(this::onAlertFinished, 5000);
        }catch(Throwable t){
            Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" handleAlertState with no alert: onAlertFinished(postDelayed 5sec) failed: "+t.getMessage());
        }

        //inform user now, that the activity has stopped.
        try{
            // startStatus comes from onDbConnected. If the db connected during an SOS alarm this
            // shows the stopped text, otherwise the no-alert text.
            if(startStatus.isSosAlarm()){

                Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" handleAlertState: previous alert has been terminated (maybe this activity was in background when SOS_DONE arrived?). Activity should shutdown in 5 sec.");
                txtAlertState.setText(R.string.AlertOnActivity_alertstopped);
                if(btnSoundOff!=null)btnSoundOff.setVisibility(View.GONE);

            }else{
                //this case should actually not take place
                Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" handleAlertState: Activity seems to have been started without an alert (how?!). Activity should shutdown in 5 sec.");
                txtAlertState.setText(R.string.AlertOnActivity_noalert);
                if(btnSoundOff!=null)btnSoundOff.setVisibility(View.GONE);
            }
        }catch(Throwable t) {
            Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " handleAlertState error setting text for alert stopped or no alert: "+t.getMessage());
        }

    }




    /**
     * Can be called repeatedly: each view is looked up only while its field is null, and the alert
     * status is evaluated again whenever the db service is there. txtAlertState is found before
     * handleAlertState because that method writes to it. The mute button may still be null during
     * that first call, which handleAlertState allows for.
     */
    public void initView(){
        //find the elements in the view if not already done
        try {
            if (txtAlertState == null) txtAlertState = findViewById(R.id.alert_state);
            if (getDbService() != null) {
                handleAlertState();
            }

            if (btnSoundOff == null) {
                btnSoundOff = findViewById(R.id.alert_sound_off);
                if (btnSoundOff != null) {
                    Log.v("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " btnSound off found, registering onClick");
                    btnSoundOff.setOnClickListener((view) -> onSoundOffClick(view));
                    btnSoundOff.setText(getText(R.string.AlertOnActivity_muteBtn));
                    // The content description doubles as a marker that the click listener is
                    // attached, and the check after the lookups reads it back.
                    btnSoundOff.setContentDescription("onClickRegistered"); //set the description as event-registered-at-ui aid
                } else {
                    Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " initView ERROR: mute button is not found!!!");
                }
            }
            if (telLayout == null) {
                telLayout = findViewById(R.id.tel_state);
                if (telLayout == null) Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " initView NOT FOUND: telLayout (R.id.tel_state)");
            }

            if (imgTel == null) {
                imgTel = findViewById(R.id.img_tel);
                if (imgTel == null) Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " initView NOT FOUND: telLayout (R.id.img_tel)");
            }
            if (txtTel == null) {
                txtTel = findViewById(R.id.txt_tel);
                if (txtTel == null) Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " initView NOT FOUND: telLayout (R.id.txt_tel)");
            }


            // Only logs. A partly missing layout does not stop the activity, and the next initView
            // retries any lookups that are still null.
            if (txtTel == null || imgTel== null || telLayout == null || btnSoundOff==null || !btnSoundOff.getContentDescription().equals("onClickRegistered")) {
                Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " initView FAILED: one or more ui elements not found in view. THIS SUCKS!");
            }else{
                Log.v("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " initView finished successfully. All UI Elements are set up.");
            }

        } catch (Throwable t) {
            Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " initView error finding ui elements: " + t.getClass().getSimpleName());
            t.printStackTrace();
        }

    }


    /**
     * Mutes the alert through the service's static method and hides the button so it cannot be
     * pressed twice. btnSoundOff is set here because the listener is only attached after its
     * lookup returned a view.
     */
    private void onSoundOffClick(View v) {
        try{
            Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" initView alert sound is switched off");
            W4sMainService.muteAlertSound();
            btnSoundOff.setVisibility(View.GONE);

        } catch (Throwable t) {
            Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" exception onClick sound off button: "+t.getMessage());
            t.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity"+"onBackPressed do nothing");
        //dont call super means do nothing; the activity cannot be closed by return button
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getDbService();

        // The flags added below keep the screen lit, switch it on, dismiss the keyguard and show
        // this window over the lock screen, so the alert is visible on a locked phone.
        Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity"+"onCreate()");

        //Keep Display always on:
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );

        setContentView(R.layout.activity_alertinfo);
        active = true;

        //find the elements in the view
        initView();

    }

    @Override
    public void onDestroy(){
        // Teardown matches onStop, except that the timer itself is cancelled as well.
        super.onDestroy();
        active = false;

        if(checkTask !=null)checkTask.cancel();
        checkTask = null;
        timer.cancel();

        if(sosDoneReceiver!=null){
            try {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(sosDoneReceiver);
                Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" SOS_DONE unregisterd");
            }catch(Throwable t){
                t.printStackTrace();
            }
        }
        sosDoneReceiver = null;


        // Listening with LISTEN_NONE stops the callbacks to this listener.
        if(phoneStateListener !=null){
            try {
                getTelephonyManager(getApplicationContext()).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }catch(Throwable t){
                t.printStackTrace();
            }
        }else{
            Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" onDestroy: no phone listener started.. is this correct?!");
        }
        phoneStateListener = null;

        active = false;

        Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity"+"onDestroy");
    }

    /**
     * Called when the activity is launched again while it already exists. The extra holds the
     * sender's wall-clock time in milliseconds and is logged next to the current time to show the
     * launch delay. The window flags are reapplied and the view is refreshed, which evaluates the
     * alert status again.
     */
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);

        if(i!=null && i.hasExtra("time_of_intent")) {
            Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " onNewIntent. time of sending: " + i.getLongExtra("time_of_intent", 0) + " system now: " + System.currentTimeMillis());
        }else{
            Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" onNewIntent. No launch time given!!");
        }

        //Keep Display always on:
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    );

        //update UI if not finishing...
        initView();
    }



    @Override
    protected void onPause(){
        super.onPause();
        Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" onPause. Finishing? "+isFinishing());
    }

    @Override
    protected void onResume(){
        super.onResume();


        // IF running the activity because the sos_done arrived: Handle it like a stopped alert!  at least change the text and terminate after 5 sec!
        if(sosDoneWhileNotResumed){
            // A resume after SOS_DONE or SOS_DISARM handles the alert as stopped; the receiver and
            // call listener are not started again on this path.
            Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" onResume: sosDoneReceivedWhileNotResumed flag: Activity received sos done while not Resumed. Change Text and Terminate after 5 sec!");
            try {
                handleAlertState(); //we should have a db at this point of time
                startCheckAlertStillActive(); //without window focus handleAlertState does nothing yet: the check task calls it again
            }catch(Throwable t){
                Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" onResume sosDoneReceivedWhileNotResumed fail on handleAlertState. Terminate now!");
                // If that fails, the screen closes at once instead of after the delay.
                onAlertFinished();
            }

        }else {

            active = true;
            registerSosDoneReceiver();
            //force on top and active always on
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            );

            initView(); //make sure the view is correct

            startCallStateListener();

            //start a task that checks constantly if alert is running or not.... then alert can be arriving while moving into background.
            if(getDbService() != null){ //db should be open....
                // Only with a db service, since the task's run() does nothing while getDbService()
                // returns null.
                startCheckAlertStillActive();
            }


            Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" onResume.");
        }

    }



    /**
     * Stops the receiver, the call listener and the timer task started in onResume while the
     * screen is not visible. The timer is kept, so a later onResume can schedule on it again.
     */
    @Override
    protected void onStop(){
        super.onStop();

        if(checkTask !=null)checkTask.cancel();
        checkTask = null;

        if(sosDoneReceiver!=null){
            try {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(sosDoneReceiver);
                Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" SOS_DONE unregisterd");
            }catch(Throwable t){
                t.printStackTrace();
            }
        }
        sosDoneReceiver = null;


        if(phoneStateListener !=null){
            try {
                getTelephonyManager(getApplicationContext()).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }catch(Throwable t){
                t.printStackTrace();
            }
        }else{
            Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" onDestroy: no phone listener started.. is this correct?!");
        }
        phoneStateListener = null;

        active = false;


        Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" onStop");
    }


    /**
     * this method is called (5 seconds after the alert is found to be over), whenever the Alert info screen is supposed to close.
     * finish this alert activity and do the following:
     * if call still running (see AlertPhoneHandler.isCallActive): start Tel so it comes to the front
     * if call NOT running, start Splash
     * - finish this activity
     */
    public void onAlertFinished(){

        // Stops repeated delayed posts from handleAlertState, so only the first run starts another
        // activity.
        if(isFinishing()){
            Log.v("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" activity is already finishing. onAlertFinished seems to have already run");
            return;
        }


        Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" onAlertFinished called. App will shut down and starts tel if call ongoing or Splash if tel idle");
        boolean callActive = false;
        try {
            // If this check throws, callActive stays false and the splash screen is opened.
            callActive = AlertPhoneHandler.isCallActive(getApplicationContext());
        }catch(Throwable t){
            Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" error in onAlertFinished(1)"+t.getMessage());
            t.printStackTrace();
        }

        try {

            if (!callActive) {
                Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" onAlertFinished call not active, startActivity Splash");

                //start Splash only if call not active
                Intent i = new Intent(Intent.ACTION_MAIN);
                // An explicit component, so the Splash activity of this package is started
                // directly.
                i.setComponent(new ComponentName("com.dalvolio.pna","com.dalvolio.pna.Splash"));

                try {
                    startActivity(i);
                    finish();
                }catch(Throwable t){
                    Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" exception starting way4fleet from onAlertFinished: "+t.getMessage());

                    t.printStackTrace();
                }

            } else {
                Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" onAlertFinished call still active, get Tel App to front");


                //if call still running, make sure phone app is in foreground, then finish this activity
                Intent i = new Intent(Intent.ACTION_CALL);
                // ACTION_CALL with REORDER_TO_FRONT is used to bring the phone screen forward. If
                // starting it throws, the throwable is logged and the finally block still
                // finishes.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                try {
                    Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" startActivity CALL reorder to front");
                    startActivity(i);
                    finish();
                } catch (Throwable t) { //handle exception in case we have SecurityException
                    Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" error starting telefone app on SOS_DONE with call running: " + t.getClass().getSimpleName());
                    t.printStackTrace();

                }
            }
        }catch (Throwable t) {
            Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" error in onAlertFinished(2)"+t.getMessage());
            t.printStackTrace();
        }finally {
            // Runs even when starting the next activity failed, so the alert screen closes in
            // every case.
            finish(); //do this in any case
        }

    }


    /**
     * Registers one local receiver for the SMS and TCP receive actions. A non-null sosDoneReceiver
     * means it is already registered, and a failed registration clears it so the next call from
     * onResume tries again.
     */
    public void registerSosDoneReceiver(){
        if(sosDoneReceiver!= null){
            Log.v("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" SOS_DONE receiver already registered");
            return; //already registered.
        }

        sosDoneReceiver = new BroadcastReceiver() {

            private void checkAlertState(){
                handleAlertState();
            }

            // Reacts only when the "comes" extra contains SOS_DONE or SOS_DISARM in any letter
            // case, so "sos_done" also matches. The flag is set even when the window has no focus,
            // so that onResume can handle it. With focus, the status check is posted to the main
            // looper right away. The action prefix only chooses the label in the log line.
            @Override
            public void onReceive(Context main, Intent i) {

                try {
                    String s = i.getStringExtra("comes");
                    String action = i.getAction();
                    boolean sms = action != null && action.startsWith("com.dalvolio.pna.smsreceive");
                    Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " onReceive " + (sms ? "von SMS: " : "von TCP: ") + s);
                    if (s != null && (s.toUpperCase().contains("SOS_DONE")||s.toUpperCase().contains("SOS_DISARM"))) {
                        sosDoneWhileNotResumed = true;//always set this flag for resume handling
                        if(hasWindowFocus()) {
                            new Handler(Looper.getMainLooper()).post(() -> checkAlertState());
                        }
                    }

                }catch(Throwable t){
                    Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" error on sos_done: thread exception: "+t.getClass().getSimpleName());
                    t.printStackTrace();

                }
            }
        };

        receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.dalvolio.pna.smsreceive");
        receiverFilter.addAction("com.dalvolio.pna.tcpreceive");
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(sosDoneReceiver, receiverFilter);
            Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" SOS_DONE receiver for sms and tcp registered OK");
        }catch (Throwable t){
            sosDoneReceiver = null;
            Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" error registering Receiver for SOS_DONE. Set receiver to null; receiver will be re-registered on next Service-intent.");
            Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" error registering Receiver for SOS_DONE: "+t.getClass().getSimpleName()+": "+t.getMessage());
            t.printStackTrace();
        }

    }

    /**
     * Draws a call state code: -1 don't call, 0 idle, 1 trying, 2 off hook, 3 finished. Any other
     * code is logged and the display is left as it was. All work is skipped while active is false,
     * and the views are looked up again if either is missing.
     */
    public void showCallState(int mode){

        if(!active){
            Log.v("w4s:AlertOnActivity", "w4s:AlertOnActivity"+" showCallState: not active, do not update.");
            return;
        }

        if(txtTel==null || imgTel==null){
            initView();
        }


        //auto calls disabled: always show CALLSTATE_DONT_CALL (-1)
        if(!isAutoCallEnabled() && mode!=-1){
            // Example: with auto calls off, showCallState(2) draws the don't-call text and icon
            // instead of the running call.
            Log.w("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " showCallState Value = "+mode+" BUT auto calls are disabled. Do not show callstate but alter it to DONT_CALL!");
            mode = -1;
        }


        try {
            if (mode == -1) { //CALLSTATE_DONT_CALL
                Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " show CALLSTATE_DONT_CALL");
                txtTel.setText(R.string.AlertOnActivity_call_disabledins);
                txtTel.setTextColor(Color.WHITE);
                imgTel.setImageResource(R.drawable.dont_call_white);

            } else if (mode == 0) { //CALLSTATE_IDLE
                Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " show CALLSTATE_IDLE");
                txtTel.setText("");
                txtTel.setTextColor(Color.WHITE);
                imgTel.setImageResource(R.drawable.dont_call_white);

            } else if (mode == 1) { //CALLSTATE_TRYCALL
                Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " show CALLSTATE_TRYCALL");
                txtTel.setText(R.string.AlertOnActivity_call_trycall);
                txtTel.setTextColor(Color.YELLOW);
                imgTel.setImageResource(R.drawable.try_call_white);

            } else if (mode == 2) { //CALLSTATE_OFFHOOK
                Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " show CALLSTATE_OFFHOOK");
                // Recording the off-hook state here too lets a later IDLE event from the listener
                // show the finished state, even if the listener itself never saw OFFHOOK.
                callWasOffhook = true;
                txtTel.setText(R.string.AlertOnActivity_call_duringcall);
                txtTel.setTextColor(Color.GREEN);
                imgTel.setImageResource(R.drawable.phone_white);

            } else if (mode == 3) { //CALLSTATE_FINISHED
                Log.d("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " show CALLSTATE_FINISHED");
                txtTel.setText(R.string.AlertOnActivity_call_finished);
                txtTel.setTextColor(Color.WHITE);
                imgTel.setImageResource(R.drawable.phone_ok_white);
            } else {
                Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " showCallState: illegal state =" + mode);
            }

        }catch(Throwable e){

            Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " error setting telefone state: " + e.getClass().getSimpleName() + ":" + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Starts the periodic re-check of the alert status unless one is already scheduled.
     */
    public void startCheckAlertStillActive(){
        if(checkTask!=null)return;// already started the task


        checkTask = new TimerTask(){


            private void checkAlertState(){ //this method itself IS run in ui thread
                handleAlertState();

            }

            // Runs on the timer's background thread. While the activity is finishing or has no db
            // service, it returns without work and the task stays scheduled for the next tick.
            @Override
            public void run() {
                /* check for db, then looper...*/
                if(isFinishing() || getDbService()==null){
                    Log.e("w4s:AlertOnActivity","w4s:AlertOnActivity"+" checkAlertStillActive: no DB!");
                    return;
                }
                // handleAlertState reads hasWindowFocus and writes views, so it is posted to the
                // main looper rather than run on the timer thread.
                try {
                    //run loop in ui thread
                    new Handler(Looper.getMainLooper()).post(() -> checkAlertState());
                }catch(Throwable t){
                    Log.e("w4s:AlertOnActivity", "w4s:AlertOnActivity" + " startCheckAlertStillActive error on handleAlertState in ui thread: "+t.getMessage());

                }
            }
        };

        // The first check runs after three seconds, then every three seconds until the task is
        // cancelled in onStop or onDestroy.
        timer.schedule(checkTask,3000,3000); //run every three seconds to see if alert ist still running

    }

}
