/*
 * Decides where the app goes at launch by checking the database service, runtime permissions, the
 * licence and the GPS state. The work starts once the database service is connected and the
 * activity is resumed, whichever happens last: onDbConnected or onResume reads pna_status into
 * currentStatus. Then it either runs checkLicenceAndStart or goes straight to STOPSPLASH.
 * checkLicenceAndStart rebuilds missingPermissions from database settings, starts the main
 * service, reads the licence status and picks a step for handleSplashStep. Fields such as
 * missingPermissions, permissionDialog, gotoTarget and errorRestart carry state between those
 * steps, the permission callback and the dialogs. Every path ends in MainActivity, LogIn, the
 * location settings, a licence dialog or an error dialog.
 */
package com.dalvolio.pna;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.dalvolio.pna.services.W4sMainService;

import dialog.OldLicenseDialogFragment;

import app.emergency.PnaStatus;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.mellalio.DbActivity;
import net.mellalio.MessageEncoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import app.alert.DisplayOverlayDialog;
import app.alert.IntConstants;
import app.alert.LicenceChecker;

@SuppressLint("NewApi")
public class Splash extends DbActivity {

    /**
     * Also used as the fragment tag for the old-licence dialog; every log line repeats it inside
     * the message as well.
     */
    private static String TAG = "w4s:Splash";
	SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy,HHmmss.000");
    private static boolean initialized = false;
	/**
	 * Static, so it is shared by all instances; it keeps its default until pna_status is read in
	 * onResume or onDbConnected. An alarm status skips the licence check, and an alarm or
	 * quick-start status shortens the splash delay to 100 ms.
	 */
	public static PnaStatus currentStatus = PnaStatus.PNA_UNSCHARF_USER;
    /**
     * Set only in the catch-all licence branch (status at most 7) and shown only in the error
     * dialog's message.
     */
    private int lastLicenceStatus = 0;
    /**
     * Taken from the "goto" extra in onCreate and onNewIntent; "Login" sends STOPSPLASH to LogIn,
     * and any other non-empty value is forwarded to MainActivity.
     */
    private String gotoTarget = "";
    /**
     * Set to the result of checkPermissions in checkLicenceAndStart, and set to true once the
     * permission callback has emptied missingPermissions.
     */
    private boolean permissionsOk = false;
    /**
     * Set by the "self_update" extra and cleared only when sendSoftwareVersion succeeds, so every
     * database connection retries the send until one works; while it is true, the main service is
     * started even if it already runs.
     */
    private  boolean selfUpdate = false;
    /**
     * Passed on as the "errorrestart" extra to both the main service and MainActivity.
     */
    private boolean errorRestart = false;
    /**
     * Non-null only while the permissions-denied dialog is up; checkPermissions and STOPSPLASH
     * check it so that they do not request permissions again under an open dialog. Both dialog
     * buttons reset it to null.
     */
    private DisplayOverlayDialog permissionDialog = null;
    /**
     * Holds the most recent delayed-start timer, so a repeated check (for example after returning
     * from the location settings) can cancel it, and only one timer starts the next screen.
     */
    private Timer splashTimer = null;
    public boolean ready = false;
    /**
     * Looked up lazily; in the GPS step, a missing view makes the activity finish after the
     * settings screen is opened.
     */
    private ImageView splashView = null;
    /**
     * Raw list of permission name strings. checkPermissions refills it, the permission callback
     * removes granted entries, and STOPSPLASH starts MainActivity only when it is empty. The SMS
     * check can add three entries at once.
     */
    ArrayList missingPermissions = new ArrayList();
    /**
     * Only ever set to true, never back to false, so once an SMS number has been seen it stays
     * true for this activity instance.
     */
    public boolean smsEnabled = false; //changed in checkpermissions
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if(i!=null && i.hasExtra("goto")){
            gotoTarget = i.getStringExtra("goto");
        }
        if(i!=null && i.hasExtra("errorrestart")){
            Toast.makeText(this, getResources().getString(R.string.strEmergencyResetWarning), Toast.LENGTH_LONG).show();
            errorRestart = true;
        }
        if(i!=null && i.hasExtra("self_update")){
            selfUpdate = true;
            // If the database is not connected yet, selfUpdate stays true and onDbConnected sends
            // the version instead.
            if(getDbService() !=null) sendSoftwareVersion();
        }
        Bundle b = null;
        if(i != null){ b= i.getExtras();}
        if(b==null) {
            Log.w(TAG, TAG + " no extras found in start intent.");
        }else{
            for (String key : b.keySet()) {
                Object value = b.get(key);
                Log.d(TAG, TAG + " extra '" + key + "'found: " + value.getClass());
            }
        }
        Log.d(TAG, TAG + " onCreate: setContentView");
        // The layout must be set here, because later steps look up imgSplashscreen in it.
        setContentView(R.layout.splashscreen);
        Log.d(TAG, TAG + " onCreate finished: "+this.toString());
	}
	@Override
	public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, TAG + " onDestroy finished: "+this.toString());
	}
    @Override
    public void onNewIntent(Intent i){
        super.onNewIntent(i);
        if(i!=null){
            if(i.hasExtra("goto")){
                gotoTarget = i.getStringExtra("goto");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, TAG + " onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android delivers empty arrays when a permission request is interrupted; nothing changes
        // then, and the next real result is awaited.
        if(permissions !=null && permissions.length!=0){
            Log.d(TAG, TAG + "onRequestPermissionsResult.. requestCode="+ Arrays.toString(grantResults));
        }else{
            Log.d(TAG, TAG + " onRequestPermissionsResult empty permission param. Ignore until next call!");
            return;
        }
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Each granted permission is removed from missingPermissions, and denied ones stay.
            // For example, with SEND_SMS, READ_SMS and RECEIVE_SMS missing and all three granted,
            // the list becomes empty and the flow continues.
            for(int i=0;i<permissions.length;i++){
                String p = permissions[i];
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                   missingPermissions.remove(p);
                    Log.d(TAG, TAG + p + " was granted by user :)");
                }else{
                    Log.d(TAG, TAG + p + " was NOT granted by user (or do not ask again was enabled) Result of request was: " + grantResults[i]);
                }
            }
            if(missingPermissions.size()==0){
                permissionsOk=true;
                // The flow continues only if the database is connected; otherwise onDbConnected
                // picks it up. A non-alarm status reruns the full check, which rebuilds the
                // permission list from scratch.
                if(getDbService() !=null){
                    if(!currentStatus.isPnaAlarm()){
                        Log.d(TAG, TAG + " db onServiceConnected: resourcemanager is also ready, continue..");
                        checkLicenceAndStart();
                    }else{
                        Log.w(TAG, TAG + " all permissions have been granted. Continue..");
                        handleSplashStep(STEP_STOPSPLASH);
                    }
                }
            }else{
                // Any remaining denial leads to the overlay dialog, which offers a retry or exit.
                showPermissionsDeniedDialog();
            }
        } else {
            Log.w(TAG, TAG + " wrong requestCode for onRequestPermissionsResult");
        }
    }
	@Override
	public void onResume() {
		super.onResume();
		// Without a database connection nothing happens here, and onDbConnected does the work once
		// the connection is ready. With it, every resume reruns the check, which is why the splash
		// timer is replaced rather than added.
		if(getDbService() !=null){
			Log.d(TAG, TAG + "onResume() WITH DB");
			try {
				// A missing value reads as code 0; any failure here is printed and the splash
				// simply stays on screen.
				int status = getDbService().getInt("pna_status", 0);
				currentStatus = PnaStatus.fromCode(status);
				if(!currentStatus.isPnaAlarm()){
		    		Log.d(TAG, TAG + " onResume with DB: app is scharf. Check and wait to start MainActivity (call initReady)");
					checkLicenceAndStart();
		    	}else{
		    		handleSplashStep(STEP_STOPSPLASH);
		    	}
                Log.d(TAG, TAG + " onResume with DB: app is scharf. Start MainActivity without waiting (call STOPSPLASH)");
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}else{
			Log.d(TAG, TAG + "onResume() waiting for DB to continue..");
		}
	}

    @Override
	public void onStop() {
        super.onStop();
        Log.d(TAG, TAG + " onStop");
    }
	/**
	 * Queues a text command for the gate built from a UTC timestamp (ddMMyy,HHmmss.000), the
	 * Android release, the manufacturer and model, and the package name minus its first 12
	 * characters with versionCode.versionName. It returns false on any failure, leaving selfUpdate
	 * set so the send is tried again.
	 */
	public boolean sendSoftwareVersion(){
        Log.d(TAG, TAG + " sendSoftwareVersionToGate starts");
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy,HHmmss.000");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = new Date();
        StringBuilder sb;
        sb = new StringBuilder("FRCMD,_#gateid#_,_SendMessage,,,,,,,,,");
        sb.append(sdf.format(d));
        sb.append(",0,Text1=");
        try {
            // A failure while reading the build fields is only printed; the message is still sent
            // with whatever was appended.
            try {
                sb.append("android:");
                sb.append(Build.VERSION.RELEASE);
                sb.append('|');
                sb.append("device:").
                        append(Build.MANUFACTURER).
                        append(" ").
                        append(Build.MODEL).
                        append('|');
            } catch (Throwable e) {
                e.printStackTrace();
            }
            PackageInfo pInfo;
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pInfo != null) {
                // A package name shorter than 12 characters throws here; the outer catch turns
                // that into a false return.
                String txt = getPackageName().substring(12) + ':' + pInfo.versionCode + '.' + pInfo.versionName + '|';
                // The assembled text is framed by MessageEncoder before it is queued with
                // insertToSend(txt, 3, false).
                txt = MessageEncoder.frameCommand(sb.append(txt).toString());
                getDbService().insertToSend(txt, 3, false);
            } else {
                Log.e(TAG, TAG + " packagemanager returned null PackageInfo for " + getPackageName() + " SW Version cannot be send");
            }
        }catch (Throwable throwable) {
            Log.e(TAG, TAG + " sendSoftwareVersionToGate failed with exception: "+throwable.getClass().getSimpleName());
            throwable.printStackTrace();
            return false;
        }
        selfUpdate = false;
        return true;
    }

    /**
     * Rebuilds missingPermissions from the current grants and the database settings, and returns
     * true only when nothing is missing. Settings that fail to read are treated as not set. The
     * list it leaves behind is what STOPSPLASH and the permission callback work with.
     */
    public boolean checkPermissions() {
        // The list is left untouched while the dialog is open, so the retry button requests
        // exactly what the dialog was shown for.
        if(permissionDialog !=null){
            Log.d(TAG, TAG + " checkPermissions. Dialog open do not request permissions again before dialog has been closed.");
            return false;
        }
        missingPermissions.clear();
        // Before Android 6 permissions are granted at install time, so the list stays empty and
        // the check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, TAG + " warning: no permission for to get IMEI!");
            missingPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
        }
        String sosTel = null;
        try{
            sosTel = getDbService().getString("pna_sos_tel", null);
        } catch (Throwable t) {
            Log.e(TAG, TAG + " unable to read pna_sos_tel! Assume none set and continue.");
            t.printStackTrace();
        }
        // A phone-call permission is needed only when an SOS number is configured; an empty value
        // or "none" means no number.
        if(sosTel !=null && sosTel.length()>0 && !sosTel.equals("none")){
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, TAG + " warning: no permission for to get gps (fine)");
                missingPermissions.add(android.Manifest.permission.CALL_PHONE);
            }
        }
        // pna_pos_sec only decides whether the background-location grant is logged; fine location
        // is required whatever its value.
        int posSec=60;
        try{ posSec = getDbService().getInt("pna_pos_sec", 60);}catch (Throwable t){}
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, TAG + " warning: no permission for to get gps (fine)");
            missingPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }else{
            if (posSec > 0 ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        Log.w(TAG, TAG + " ACCESS_BACKGROUND_LOCATION is GRANTED!");
                }
            }
        }
        try{
            String inhouseMode = getDbService().getString("pna_inhouse_position", "none");
            // The mode is lowercased first, so "BLE", "Mixed" or "indoor_ble" all require the
            // Bluetooth permissions. On devices below Android 12 no Bluetooth runtime permission
            // is requested.
            if(inhouseMode.toLowerCase().equals("mixed") || inhouseMode.toLowerCase().equals("both") || inhouseMode.toLowerCase().contains("ble")){
                if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                            Log.w(TAG, TAG + " warning: no permission turn Bluetooth on/off");
                            missingPermissions.add(android.Manifest.permission.BLUETOOTH_SCAN);
                        }
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            Log.w(TAG, TAG + " warning: no permission to scan ble beacons");
                            missingPermissions.add(android.Manifest.permission.BLUETOOTH_CONNECT);
                        }
                    }
                }else{
                    Log.e(TAG, TAG + " error: inhouse position via ble is configured but ble is NOT SUPPORTED by this device!");
                }
            }
        }catch (Throwable t){
            Log.e(TAG, TAG + " error checking bluetooth permissions for ble inhouse position: "+t.getMessage());
            t.printStackTrace();
        }
        Boolean showTel = false;
        try {
            showTel = getDbService().getBoolean("pna_tel_btn", false);
            Log.d(TAG, TAG + " show pna tel button? "+showTel);
        } catch (Throwable t) {
            Log.e(TAG, TAG + " unable to get pna_tel_btn assuming false! So no TelButton!");
        }
        if(showTel){
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, TAG + " warning: no permission to read call log (missed calls)");
                missingPermissions.add(android.Manifest.permission.READ_CALL_LOG);
            }
        }else{
            Log.d(TAG, TAG + " no telephone so no need to read call log");
        }
        //sos-sms permission
        try {
            String sosSms =getDbService().getString("pna_sos_sms", "none");
            String gateSmsTel = getDbService().getString("pna_gate_sms_tel", "none");
            // SMS counts as enabled when either the SOS SMS number or the gate SMS number is set
            // to something other than an empty value or any case of "none".
            if((	(sosSms!= null && sosSms.length()>0)&& !(sosSms.equalsIgnoreCase("none"))) ||
                    ((gateSmsTel!= null && gateSmsTel.length()>0)&& !(gateSmsTel.equalsIgnoreCase("none"))) ){
                smsEnabled=true;
            }
            if(smsEnabled){
                // If either send or receive is missing, all three SMS permissions are added
                // together, even ones already granted.
                if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
                        || ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS)!= PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, TAG + " NO sms permission. Must use? " + smsEnabled);
                    missingPermissions.add(android.Manifest.permission.SEND_SMS);
                    missingPermissions.add(android.Manifest.permission.READ_SMS);
                    missingPermissions.add(android.Manifest.permission.RECEIVE_SMS);
                }else{
                    Log.w(TAG, TAG + " SMS permissions are granted");
                }
            }else{
                Log.d(TAG, TAG + " no need for SMS permissions: no gate or sos sms are set.");
            }
        }catch (Throwable t){
            Log.e(TAG, TAG + " unable to get pna_tel_btn assuming false! So no TelButton!");
        }
        if (!missingPermissions.isEmpty())  return false;
        return true;
    }
    /**
     * The steps run in a fixed order: re-check permissions, start the main service, read the
     * licence and GPS state, then branch. The service is started before and regardless of the
     * licence result, and missing permissions only take effect later in STOPSPLASH.
     */
    private void checkLicenceAndStart() {
        Log.d(TAG, TAG + " initReady");
        int licenceStatus = -1;
        try{
           splashView = (ImageView) findViewById(R.id.imgSplashscreen);
        }catch (Throwable t){
            Log.w(TAG, TAG + " error getting splashscreen view from layout: "+t.getMessage());
            t.printStackTrace();
        }
        permissionsOk = checkPermissions();
        try {
            Log.d(TAG, TAG + " starting W4sMainService");
            // The service is (re)started when it is not running or after a self-update; the
            // W4sMainService.active flag is only logged, not used to decide.
            if (!MessageEncoder.isServiceRunning(this) || selfUpdate) {
                if (!W4sMainService.active) {
                    Log.d(TAG, TAG + " MainService is not running. Starting..");
                } else {
                    Log.w(TAG, TAG + " MainService.active is still true.. Who is right here?!");
                }
                Intent intentsrv = new Intent(getBaseContext(), W4sMainService.class);
                if(errorRestart){
                    Log.w("w4s:CrashTest", "w4s:CrashTest starting MainService with extra erroirrestart true");
                    intentsrv.putExtra("errorrestart",true);
                }
                // From API 26 on the service is started as a foreground service, which Android
                // then requires to call startForeground shortly after starting.
                if (Build.VERSION.SDK_INT >= 26) {
                    getBaseContext().startForegroundService(intentsrv);
                } else {
                    getBaseContext().startService(intentsrv);
                }
            }
        }catch(Throwable t){
            Log.e(TAG, TAG + " error starting AppService: " + t.getMessage());
            t.printStackTrace();
        }
        final LicenceChecker ls = new LicenceChecker(getBaseContext(), getDbService());
        Log.d(TAG, TAG + "ls.LicenceStatus: " + ls.licenceStatus);
        LocationManager manager = ((LocationManager) getSystemService(LOCATION_SERVICE));
        boolean gpsIsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        licenceStatus = ls.licenceStatus;
        boolean gpsneeded = true;
        try {
            // GPS counts as needed unless pna_pos_sec is exactly 0; a read failure or the default
            // of 58 keeps it needed, so with pna_pos_sec = 0 a disabled GPS never opens the
            // settings.
            gpsneeded = getDbService().getInt("pna_pos_sec", 58) != 0;
        }catch (Throwable t){
            Log.e(TAG, TAG + " error getting pna_pos_sec for shouldGpsEnable. Assume true.");
            t.printStackTrace();
        }
        // The order of tests matters: -1, -2 and -2090 are all at most 7, so they must be matched
        // before the catch-all branch. Any status above 7 other than these takes no branch and
        // leaves the splash as it is.
        if (licenceStatus == -1718) {//First start
            markFirstStartAndLogin();
        } else if (licenceStatus == -1) {//licenkz OK
            if (!gpsIsEnabled && gpsneeded) {
                handleSplashStep(STEP_REQUESTGPS);
            } else {
                if (splashTimer != null) splashTimer.cancel(); // only the latest check starts the next screen
                // The local t1 lets the task cancel its own timer. The task runs on the Timer
                // thread, so the screen change is posted to the UI thread.
                final Timer t1 = splashTimer = new Timer();
                TimerTask tt = new TimerTask() {
                    @Override
                    public void run() {
                        t1.cancel();
                        runOnUiThread(() -> advanceStep(Splash.this, STEP_STOPSPLASH));
                    }
                };
                // Normal start waits 3000 ms; an alarm or quick-start status waits only 100 ms.
                int delayMs = 3000;
                if (currentStatus.isPnaAlarm() || currentStatus.isQuickStart()) {
                    Log.d(TAG, TAG + " splash short state=" + currentStatus.toString());
                    delayMs = 100;
                } else {
                    Log.d(TAG, TAG + " splash long(" + delayMs + ") state=" + currentStatus.toString());
                }
                t1.schedule(tt, delayMs);
            }
        }else if (licenceStatus == -2 || licenceStatus == -2090) {//oldversion of way4safety or expired
            handleSplashStep(STEP_OLDLIZENZ);
        }else if (licenceStatus <= 7) {
            // Statuses such as 0 or -5 land here: the GPS prompt comes first if needed, otherwise
            // the error dialog, whose OK button still continues to MainActivity.
            lastLicenceStatus = licenceStatus;
            if (!gpsIsEnabled && gpsneeded) {
                handleSplashStep(STEP_REQUESTGPS);
            } else {
                handleSplashStep(STEP_STARTERROR);
            }
        }
    }
    /**
     * Any earlier overlay is destroyed first so only one exists. The dialog is not cancelable, so
     * the user must pick retry or exit; whether it appears is left to showIfHigherPriority with
     * high priority.
     */
    private void showPermissionsDeniedDialog(){
        Log.d(TAG, TAG + " ShowRequiredPermissionsDeniedDialog called");
        for(int i=0; i< missingPermissions.size(); i++){
            Log.d(TAG, TAG + " missing permission: "+(String)missingPermissions.get(i));
        }
        if(permissionDialog!=null) permissionDialog.destroy();
        permissionDialog = new DisplayOverlayDialog(this);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.strPermissionsDeniedTitle).setMessage(R.string.strPermissionsRequestDenied)
                .setPositiveButton(R.string.strApplySettings,(dialog1, which) -> {retryPermissionRequest(dialog1, which); })
                .setNegativeButton(getResources().getString(R.string.strCancel),(dialog2, which) -> {exitOnPermissionsDenied(dialog2, which); })
                .setCancelable(false);
        permissionDialog.showIfHigherPriority(dialog, IntConstants.DIALOG_PRIORITY_HIGH);
    }
    /**
     * Requests the remaining permissions again with the same request code, so the answer returns
     * to onRequestPermissionsResult. Clearing permissionDialog afterwards unblocks
     * checkPermissions and STOPSPLASH. If the user chose not to be asked again, Android denies at
     * once and the dialog returns.
     */
    private void retryPermissionRequest(DialogInterface dialog, int which){
        Log.d(TAG, TAG + " ShowRequiredPermissionsDeniedDialog try request again");
        String[] list = new String[missingPermissions.size()];
        list = (String[]) missingPermissions.toArray(list);
        String txt = "";
        for(int i=0; i< missingPermissions.size(); i++){
            txt +=(String)missingPermissions.get(i)+",";
        }

        Log.w(TAG, TAG + " retrying to request permissions = "+txt);
        ActivityCompat.requestPermissions(this, list, PERMISSIONS_REQUEST_CODE);
        if(permissionDialog!=null) permissionDialog.destroy(); else dialog.dismiss();
        permissionDialog = null;
    }
    /**
     * Closing the splash without granting leaves the app without MainActivity; the main service
     * may already have been started.
     */
    private void exitOnPermissionsDenied(DialogInterface dialog, int which){
        Log.d(TAG, TAG + " ShowRequiredPermissionsDeniedDialog terminate way4safety");
        if(permissionDialog!=null) permissionDialog.destroy(); else dialog.dismiss();
        permissionDialog = null;
        finish();
    }
    /**
     * Static bridge called from the timer task's UI-thread lambda; the instance is passed
     * explicitly.
     */
    static void advanceStep(Splash splash, int step){
        splash.handleSplashStep(step);
    }
    /**
     * Must match between requestPermissions and onRequestPermissionsResult, otherwise the result
     * is only logged as a wrong code.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 701;
    private static final int STEP_STOPSPLASH  = 0;
    private static final int STEP_STARTLIZENZ = 1;
    private static final int STEP_REQUESTGPS  = 2;
    private static final int STEP_OLDLIZENZ   = 3;
    private static final int STEP_STARTERROR  = 4;
    /**
     * Dispatches one of the STEP_ codes; an unknown code does nothing.
     */
    private void handleSplashStep(int step){
        switch(step){
            // Opens the location settings in a new task and keeps the splash behind it, so the
            // next onResume reruns the check once the user returns.
            case STEP_REQUESTGPS: {
                Log.d(TAG, TAG + " before settings for gps1");
                if(splashView == null){
                    try{
                        splashView = (ImageView) findViewById(R.id.imgSplashscreen);
                        Log.d(TAG, TAG + " splashscreen set");
                    }catch (Throwable t){
                        Log.w(TAG, TAG + " error getting splashscreen view from layout: "+t.getMessage());
                        t.printStackTrace();
                    }
                }
                Toast.makeText(getApplicationContext(), getString(R.string.strNeedGps), Toast.LENGTH_LONG).show();
                Log.d(TAG, TAG + " startActivity " + Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                if(splashView == null){
                    Log.w(TAG, TAG + " fuck this where is the fucking splashscreen?!");
                    finish();
                }
                break;
            }
            // The splash stays open under the old-licence dialog; what follows is decided by that
            // dialog.
            case STEP_OLDLIZENZ: {
                Log.w(TAG, TAG + " handle OLDLIZENZ");
                OldLicenseDialogFragment dialog = new OldLicenseDialogFragment();
                dialog.show(getFragmentManager(), TAG);
                break;
            }
            // Reached only on first start; LogIn gets isfiststart = true and the splash finishes.
            case STEP_STARTLIZENZ:{
                Log.d(TAG, TAG + "handle STARTLIZENZ startActivity LogIn");
                final Intent intent = new Intent(this, LogIn.class);
                intent.putExtra("isfiststart", true);
                startActivity(intent);
                finish();
                break;
            }
            case STEP_STOPSPLASH:{
                final Intent intent;
                // A "Login" goto target is acted on before any permission check.
                if (gotoTarget != null && gotoTarget.equals("Login")) {
                    Log.w(TAG, TAG + " startActivity LogIn");
                    intent = new Intent(this, LogIn.class);
                    intent.putExtra("isfiststart", true);
                    startActivity(intent);
                    finish();
                }else{
                    // Permissions are only known to be complete when the last checkPermissions or
                    // permission callback emptied the list. REORDER_TO_FRONT brings an existing
                    // MainActivity forward instead of stacking a second one.
                    if(missingPermissions == null || missingPermissions.size() == 0){
                        Log.w(TAG, TAG + " handle STOPSPLASH: permissios granted continue to startActivity MainActivity");
                        intent = new Intent(this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        if(errorRestart) intent.putExtra("errorrestart",true);
                        if(gotoTarget != null && gotoTarget.length()>0){
                            intent.putExtra("goto", gotoTarget);
                            Log.d(TAG, TAG + " goto "+ gotoTarget);
                        }
                        startActivity(intent);
                    }else{
                        if(permissionDialog !=null){
                            Log.d(TAG, TAG + " handle STOPSPLASH:  Dialog required permissions is open: do not request permissions again before dialog has been closed.");
                            // With the dialog open, the step does nothing and the splash stays;
                            // the dialog's retry path continues the flow.
                            break;
                        }
                        String missing = " handle STOPSPLASH: "+missingPermissions.size()+" permissions are still not given: ";
                        for(int i=0; i< missingPermissions.size(); i++){
                            missing +=(String)missingPermissions.get(i)+",";
                        }
                        Log.w(TAG, TAG + missing);
                        Log.d(TAG, TAG + " handle STOPSPLASH: permissions missing and no dialog open.. request now!");
                        String[] list = new String[missingPermissions.size()];
                        // The request is made and the splash stays open without finishing; the
                        // result arrives in onRequestPermissionsResult, which calls this step
                        // again once everything is granted.
                        ActivityCompat.requestPermissions(this, (String[]) missingPermissions.toArray(list), PERMISSIONS_REQUEST_CODE);
                        break;
                    }
                }
                // Both the LogIn and MainActivity paths reach this block. The starting intent's
                // extras are checked in order message, sos, TEMPFREE, so at most one local
                // broadcast is sent before the splash finishes.
                if(getIntent().getExtras()!=null){
                    if(getIntent().getExtras().getBoolean("message")){
                        Intent i = new Intent();
                        i.setAction("com.dalvolio.pna.gate.MSGCLICK");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                    }else if(getIntent().getExtras().getBoolean("sos")){
                        Intent i = new Intent();
                        i.setAction("com.dalvolio.pna.SOS");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                    }else if(getIntent().getExtras().getBoolean("TEMPFREE")){
                        Log.w(TAG, TAG + " intent extra TEMPFREE detected. Functionality of request disabled, write a chat or call operator..");
                    }
                }
                finish();
                break;
            }
            case STEP_STARTERROR: {
                showErrorDialog();
                break;
            }
        }
    }
    /**
     * The message shows lastLicenceStatus between two text resources; only OK continues to
     * STOPSPLASH, so dismissing the dialog another way leaves the splash open.
     */
    public void showErrorDialog(){
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        final Splash splash = this;
        b.setIcon(R.drawable.launcher_icon);
        b.setMessage(getString(R.string.strWeAreSuffering)+" "+lastLicenceStatus+" "+getString(R.string.strWeCanUseRestrictedMode));
        b.setPositiveButton("OK", (dialog, which) -> {
            splash.continueToMain(dialog, which);
        });
        b.show();
    }
    private void continueToMain(DialogInterface dialog, int which) {
        handleSplashStep(STEP_STOPSPLASH);
    }
    /**
     * A failed database write is only logged; the login screen opens anyway.
     */
    private void markFirstStartAndLogin() {
        try {
            Splash.this.getDbService().setBoolean("pna_first_start", true);
        } catch (Throwable t) {
            Log.e(TAG, TAG + " onNoLicenceLogin: Exception beim schreiben der Werte in die db: "+t.getClass().getSimpleName());
        }
        handleSplashStep(STEP_STARTLIZENZ);
    }

    @Override
    public void onDbConnected(){
        Log.d(TAG, TAG + " onDbReady starts. After update? "+selfUpdate);
        if(selfUpdate) sendSoftwareVersion();
        int status = getDbService().getInt("pna_status", 0);
        currentStatus = PnaStatus.fromCode(status);
        if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
            if(!currentStatus.isPnaAlarm()){
                Log.d(TAG, TAG + " onDbReady not scharf start checking and waiting (initReady call)");
                checkLicenceAndStart();
            }else{
                Log.d(TAG, TAG + " onDbReady app is scharf. Start MainActivity without waiting (call STOPSPLASH)");
                handleSplashStep(STEP_STOPSPLASH);
            }
        }else{
            Log.w(TAG, TAG+" ");
        }
    }
}
