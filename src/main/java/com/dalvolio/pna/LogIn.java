/*
 * Runs a login screen that collects a licensee and an auth value, works out a device ID and tracks
 * missing storage and install-unknown-apps permissions before any login is sent. The ID comes
 * either from LicenceChecker's device lookup or from buildAltImei over the two fields, and it is
 * kept in the static imeiId that the static LoginTask reads too. Next saves both fields to the
 * settings DB and starts a SettingsLoader, and the local broadcast receiver registered in onResume
 * handles the com.dalvolio.pna.KMP_RESULT reply. On "success" a LoginTask posts the form to the
 * licence server and turns the reply into a result code, which onPostExecute acts on through
 * LogInCallback by opening Downloader or Splash or by showing a toast. Views are wired in
 * initViews, which runs from onDbConnected and again on each resume once the DB service is there.
 */
package com.dalvolio.pna;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalvolio.pna.db.DBShare;
import com.dalvolio.pna.services.GpsService;

import host.AppHost;

import java.util.ArrayList;
import java.util.HashMap;

import app.alert.SettingsLoader;
import app.alert.FormPoster;
import app.alert.LicenceChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import net.mellalio.DbActivity;

public class LogIn extends DbActivity {

  /**
   * Every log call also puts this prefix in front of its message, so it shows twice in each log
   * line.
   */
  static String logTag = "w4s:LogIn ";
  /**
   * Non-null exactly while registered: registerKmpReceiver returns early when it is set, and
   * onPause unregisters it and clears it.
   */
  private BroadcastReceiver kmpReceiver = null;
  ProgressDialog progressDialog;
  /**
   * Static flag, set true in onResume and false in onPause and onDestroy.
   */
  public static boolean resumed = false;

  /**
   * The last LoginTask started by the result receiver, kept so that onDestroy can cancel it; each
   * success broadcast replaces it.
   */
  LoginTask downloadTask = null;

  /**
   * Field text and selection read back from the saved instance state in onCreate; null means
   * nothing was saved, and initViews then falls back to the stored settings.
   */
  String savedLicensee = null, savedAuth = null;
  int savedLicenseeSelStart = 0, savedAuthSelStart = 0,
      savedLicenseeSelEnd = 0, savedAuthSelEnd = 0;

  /**
   * Boolean setting that onImeiModeChanged writes; below API 29 initViews reads it to choose which
   * radio button starts checked.
   */
  public static String altImeiPrefKey = "pna_alt_imei";
  public static String licenseePrefKey="pna_lizenz_lizenznehmer";
  public static String authPrefKey="pna_lizenz_auth";

  /**
   * Shared with the static LoginTask, which reads it through getImeiId in onPreExecute; an empty
   * string means no usable ID yet.
   */
  private static String imeiId = "";
  /**
   * Filled from a resource in initViews and shown by onRequestPermissionsResult when
   * READ_PHONE_STATE is the first permission still pending.
   */
  private static String imeiMissingText = "";


  static String getImeiId(){
    return imeiId;
  }

  static void setImeiId(String n){
    imeiId = n;
  }


  EditText licenseeField, authField;


  TextView imeiText;
  RadioGroup imeiModeGroup;
  RadioButton imeiRadio, altImeiRadio;
  Button backButton, nextButton;


  boolean useAltImei = false;

  boolean backPressedToExit=false;

  /**
   * Results that carry any other request code are only logged in onRequestPermissionsResult.
   */
  int permissionRequestCode = 1877;
  /**
   * While this or missingInstallPermission is true, imeiText shows a permission hint instead of
   * the ID, and onResume makes a tap on it open the matching settings page.
   */
  boolean missingStoragePermission = false;
  boolean missingInstallPermission = false;
  /**
   * Raw list of permission names still to ask for; while it is non-empty, Next requests them
   * instead of logging in. READ_PHONE_STATE is added only if absent, and the storage entry only
   * when the list is empty.
   */
  public ArrayList pendingPermissions = new ArrayList();

  // Switches between the device IMEI and an ID built from licensee and auth
  private void onImeiModeChanged(RadioGroup rGrp, int id){
    // The install hint is set after the storage hint, so it wins when both are missing; the ID
    // text below is only shown when neither is missing.
    if(missingStoragePermission){
      imeiText.setText(getText(R.string.name_or_ok));
    }
    if(missingInstallPermission){
      imeiText.setText(getText(R.string.install_unknown_apps));
    }
    if(id == R.id.imeiAlt){
      useAltImei = true;
      // Built from the fields as they are now; the text watchers keep it current while the user
      // types afterwards.
      imeiId = LicenceChecker.buildAltImei(
          licenseeField.getText().toString(),
          authField.getText().toString());
      if(!missingStoragePermission && !missingInstallPermission) {imeiText.setText("ID = " + imeiId);}
      try{
        // getDbService may fail before the DB is bound; catching here lets the mode switch take
        // effect even when the choice is not stored.
        getDbService().setBoolean(altImeiPrefKey, true);
      } catch(Throwable tbo){
        Log.e(logTag, logTag + " OnCheckedChangeListener: error saving " + altImeiPrefKey + ": " + tbo.getMessage());
      }
    }
    else{
      useAltImei = false;
      // Without READ_PHONE_STATE the ID is cleared and the permission queued, so the next Next tap
      // asks for it instead of logging in.
      if(ContextCompat.checkSelfPermission(this,
          Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
        imeiId = LicenceChecker.getLicenceDeviceId(this, getDbService());
        if(!missingStoragePermission && !missingInstallPermission) {imeiText.setText("IMEI = " + imeiId);}
      }
      else{
        imeiId = "";
        if(!missingStoragePermission && !missingInstallPermission) {imeiText.setText(getText(R.string.no_IMEI_found));}
        if(!pendingPermissions.contains(Manifest.permission.READ_PHONE_STATE)){pendingPermissions.add(Manifest.permission.READ_PHONE_STATE);}
      }
      try{
        getDbService().setBoolean(altImeiPrefKey, false);
      } catch(Throwable tbo){
        Log.e(logTag, logTag + " OnCheckedChangeListener: error saving " + altImeiPrefKey + ": " + tbo.getMessage());
      }
    }
  }

  /**
   * Hides the keyboard first, then either starts the login or asks for every pending permission; a
   * grant does not log in by itself, so the user taps Next again afterwards.
   */
  private void onNextClick(View view) {
    try{
      InputMethodManager inputMethodManager =
          (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
      if(inputMethodManager!=null){
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
      }
    } catch(Throwable tbo){
      tbo.printStackTrace();
    }

    if(pendingPermissions.isEmpty()){
      try{
        getDbService().putSetting(licenseePrefKey, licenseeField.getText().toString());
        getDbService().putSetting(authPrefKey, authField.getText().toString());
      } catch(Throwable tbo){
        tbo.printStackTrace();
      }

      try{
        // The comparison with getImei is only logged; a mismatch does not stop the login.
        String idFromMethod = getImei();
        if(imeiId.equals(idFromMethod)){
          Log.d(logTag, logTag + " imei here and from getImei are same");
        }
        else{
          Log.e(logTag, logTag + " imei here and from getImei different! Here: " + imeiId + " from getIMEI: " + idFromMethod);
        }
      }
      catch(Throwable tbo){
        Log.e(logTag, logTag + " error comparing imeis: " + tbo.getMessage());
        tbo.printStackTrace();
      }



      // The spinner stays until the KMP_RESULT receiver cancels it; setCancelable(true) in
      // onCreate lets the user dismiss it sooner.
      progressDialog.show();

      Log.w(logTag, logTag + " button update: new CallSettings");
      // The loader object is not kept; the only result path here is the KMP_RESULT receiver
      // registered in onResume.
      new SettingsLoader(
          createAppHost(),
          this.licenseeField.getText().toString(),
          this.authField.getText().toString(), imeiId, false);
    }
    else{
      // toArray fills the presized array and returns it; the cast is needed because the list is a
      // raw type.
      String[] arr = new String[pendingPermissions.size()];
      ActivityCompat.requestPermissions(this, (String[]) pendingPermissions.toArray(arr),
          permissionRequestCode);
    }
  }

  /**
   * Acts only while a permission is missing. The install page comes first, and the storage page is
   * offered only once install permission is granted.
   */
  private void onImeiClick(View view){
    if(missingStoragePermission || missingInstallPermission) {

      if(missingInstallPermission){
        try{
          Log.w(logTag, logTag + " onClickImei startActivity ACTION_MANAGE_UNKNOWN_APP_SOURCES. Allow settings in Kiosk and open manage unkown sources page");
          Intent intentPan = new Intent("KIOSK_ALLOW_SUBSETTINGS");
          // Sent through LocalBroadcastManager, so only receivers in this app's process get it,
          // and it is sent before the settings page opens.
          LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentPan);

          Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
          startActivity(intent);
        } catch(Throwable tbo){
          Log.e(logTag, logTag + " error opening Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES");
        }
      }
      else{
        // The listener is removed so repeated taps do not open the page again; onResume sets it
        // back if storage access is still missing.
        imeiText.setOnClickListener(null);
        Log.w(logTag, logTag + " onClickImei startActivity ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION. Allow settings in Kiosk and open manage all file access page");
        // From Android 11 all-files access can only be granted on this package's settings page;
        // below that the runtime WRITE_EXTERNAL_STORAGE dialog is used, and its answer arrives in
        // onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
          Intent intentPan = new Intent("KIOSK_ALLOW_SUBSETTINGS");
          LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentPan);

          Intent intent = new Intent();
          intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
          Uri uri = Uri.parse("package:" + getPackageName());
          intent.setData(uri);
          try{
            startActivity(intent);
          } catch(ActivityNotFoundException tbo){
            Log.d(logTag, logTag + " activity not found for ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
            tbo.printStackTrace();
          } catch(Throwable tbo){
            Log.d(logTag, logTag + " error for intent " + Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION +" : " + tbo.getClass().getSimpleName());
            tbo.printStackTrace();
          }
        }
        else{
          String[] arr = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
          ActivityCompat.requestPermissions(this, arr,
              permissionRequestCode);
        }
      }
    }
  }

  @Override
  public void onDbConnected(){

    initViews();
  }

  public AppHost createAppHost(){
    // Handed to SettingsLoader: it exposes this activity as the context and its DB binder, and
    // getGpsBinder returns null because this screen has no GPS binder.
    AppHost hostCallback = new AppHost() {

      @Override
      public Context getContext() {
        return LogIn.this;
      }

      @Override
      public DBShare.ShareBinder getDatabase(){
        return LogIn.this.getDbService();
      }


      @Override
      public GpsService.GpsBinder getGpsBinder() {
        return null;
      }



    };
    return hostCallback;
  }

  /**
   * Goes back to MainActivity and finishes this screen so it does not stay on the back stack.
   */
  public void onBackClick(View view){
    Log.w(logTag, logTag + " onBackClick startActivity MainActivity");
    Intent mainActivity = new Intent(this, MainActivity.class);
    startActivity(mainActivity);
    this.finish();
  }

  @Override
  public void onBackPressed(){
    if(backPressedToExit){
      finish();
    }
    else{
      Log.w(logTag, logTag + " onBackPressed startActivity MainActivity");
      Intent mainActivity = new Intent(this, MainActivity.class);
      startActivity(mainActivity);
      this.finish();
    }
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    if (bundle != null) {
      if(bundle.containsKey("oc_lizenznehmer")){
        savedLicensee = bundle.getString("oc_lizenznehmer");
        savedLicenseeSelStart = bundle.getInt("oc_lizenznehmer_selection_start");
        savedLicenseeSelEnd = bundle.getInt("oc_lizenznehmer_selection_end");
      }
      if(bundle.containsKey("oc_auth")){
        savedAuth = bundle.getString("oc_auth");
        savedAuthSelStart = bundle.getInt("oc_auth_selection_start");
        savedAuthSelEnd = bundle.getInt("oc_auth_selection_end");
      }
    }

    setContentView(getLayoutInflater().inflate(R.layout.log_in, null, false));

    this.backButton = (Button) findViewById(R.id.Back);
    this.licenseeField = (EditText) findViewById(R.id.lizenznehmer);
    this.authField = (EditText) findViewById(R.id.auth);
    this.nextButton = (Button) findViewById(R.id.next);
    this.imeiText = (TextView) findViewById(R.id.tvIMEI);
    this.imeiModeGroup = (RadioGroup) findViewById(R.id.radioGroupImei);
    this.imeiRadio = (RadioButton)findViewById(R.id.imeiKMP);
    this.altImeiRadio = (RadioButton)findViewById(R.id.imeiAlt);

    // Created once and shown from onNextClick.
    this.progressDialog = new ProgressDialog(this);
    this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    this.progressDialog.setMessage("Loading... ");
    this.progressDialog.setCancelable(true);

    Log.d(logTag, logTag + " onCreate finished");
  }

  @Override
  public void onDestroy(){
    super.onDestroy();
    this.resumed = false;
    try{
      if(this.downloadTask != null){
        this.downloadTask.cancel(true);
        Log.w(logTag, logTag + " LogIn onDestroy cancel currentAsyncDownloadTask");
      }
    } catch(Throwable exi){
      Log.w(logTag, logTag + " LogIn onDestroy Error canceling currentAsyncDownloadTask: " + exi.getMessage());
    }
    Log.d(logTag, logTag + " onDestroy finished");
  }

  @Override
  protected void onNewIntent(Intent intent){
    super.onNewIntent(intent);

    if(intent!=null){
      boolean hideBack = intent.getBooleanExtra("buttCancel", false);
      if(hideBack){

        if(this.backButton != null){
          this.backButton.setVisibility(View.INVISIBLE);
        }
        backPressedToExit = true;
      }
    }
  }


  @Override
  protected void onPause(){
    super.onPause();
    this.resumed = false;

    Log.d(logTag, logTag + " onPause");

    try{
      if(kmpReceiver != null){
        LocalBroadcastManager.getInstance(getApplicationContext())
            .unregisterReceiver(kmpReceiver);
      }
    } catch(Throwable tbo){tbo.printStackTrace();}
    kmpReceiver = null;

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Log.d(logTag, logTag + "onRequestPermissionsResult..");
    if(requestCode == permissionRequestCode){
      for(int i=0; i<permissions.length; i++){
        String wantPermission = permissions[i];
        Log.d(logTag, logTag + wantPermission + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? " was granted": "was NOT granted") + " by user.");
        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
          pendingPermissions.remove(wantPermission);
        }
      }
      // Everything granted: the device lookup supplies the ID, shown unless the install hint has
      // to stay.
      if(pendingPermissions.size() == 0){
        missingStoragePermission = false;
        imeiId = LicenceChecker.getLicenceDeviceId(LogIn.this, getDbService());
        if(!missingInstallPermission){imeiText.setText("ID = " + imeiId);}
      }
      else{
        // Only the first remaining entry decides which hint is shown.
        if(pendingPermissions.get(0).equals(Manifest.permission.READ_PHONE_STATE)){
          missingStoragePermission = false;
          if(!missingInstallPermission){imeiText.setText(imeiMissingText);}
        }
        else{
          missingStoragePermission = true;
          if(!missingInstallPermission){imeiText.setText(getText(R.string.name_or_ok));}
        }
      }
    }
    else{
      Log.w(logTag, logTag + " wrong requestCode for onRequestPermissionsResult");
    }
  }



  @Override
  protected void onResume(){
    super.onResume();

    registerKmpReceiver();
    this.resumed = true;


    boolean canRequestInstall = false;
    // canRequestPackageInstalls exists from Android 8; on older versions installing needs no
    // runtime grant here.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
      canRequestInstall = getPackageManager().canRequestPackageInstalls();
      if(!canRequestInstall){
        missingInstallPermission = true;
        imeiText.setText(getText(R.string.install_unknown_apps));
        Log.d(logTag, logTag + " onResume: missing install permission.");
      }
      else{
        missingInstallPermission = false;
        Log.d(logTag, logTag + " onResume: install permission granted");
      }
    }
    else{
      missingInstallPermission = false;
      Log.d(logTag, logTag + " onResume: no install permission needed below android 8");
    }


    String stoPerId = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    // From Android 11 the all-files access check decides, but the pending list still holds the
    // WRITE_EXTERNAL_STORAGE name as its storage entry.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
      if(!Environment.isExternalStorageManager()){
        Log.d(logTag, logTag + " onResume: missing MANAGE_EXTERNAL_STORAGE");
        missingStoragePermission = true;
        if(!missingInstallPermission){imeiText.setText(getText(R.string.name_or_ok));}
        // Queued only into an empty list, so at most one storage entry is pending; it is removed
        // again once access is granted.
        if(pendingPermissions.isEmpty()){
          pendingPermissions.add(stoPerId);
        }
      }
      else{
        if(!pendingPermissions.isEmpty()){
          pendingPermissions.remove(stoPerId);
        }
        missingStoragePermission = false;
        Log.d(logTag, logTag + " onResume: MANAGE_EXTERNAL_STORAGE is granted");
      }
    }
    else{
      Log.d(logTag, logTag + " onResume: below android 11 no manage external storage needed.");
      if(ContextCompat.checkSelfPermission(this,
          stoPerId)!= PackageManager.PERMISSION_GRANTED){
        Log.d(logTag, logTag + " onResume: missing WRITE_EXTERNAL_STORAGE");
        missingStoragePermission = true;
        if(!missingInstallPermission){imeiText.setText(getText(R.string.name_or_ok));}
        if(pendingPermissions.isEmpty()){
          pendingPermissions.add(stoPerId);
        }
      }
      else{
        if(!pendingPermissions.isEmpty()){
          pendingPermissions.remove(stoPerId);
        }
        missingStoragePermission = false;
        Log.d(logTag, logTag + " onResume: WRITE_EXTERNAL_STORAGE is granted");
      }
    }

    if(!missingStoragePermission && !missingInstallPermission){
      Log.d(logTag, logTag + " onResume: no permisisons missing: set ID in tvIMEI");
      // An existing ID is kept; only a null or empty one triggers a fresh device lookup.
      if(imeiId == null  ||  imeiId.length() == 0){
        imeiId = LicenceChecker.getLicenceDeviceId(this, getDbService());
      }
      imeiText.setText("ID = " + imeiId);
    }
    else{
      Log.d(logTag, logTag + " onResume: missing install or file permissions. Set onClick to go to settings page(s)");
      // With a permission missing, a tap on the ID text leads to the matching settings page.
      imeiText.setOnClickListener(view->onImeiClick(view));
    }

    // If the DB is not bound yet, onDbConnected calls initViews later.
    if(getDbService() != null){
      initViews();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle bundle){
    super.onSaveInstanceState(bundle);

    String lizenznehmerText = this.licenseeField.getText().toString();
    String authText = this.authField.getText().toString();


    if (lizenznehmerText != null && lizenznehmerText.length() >0) {
      bundle.putString("oc_lizenznehmer", lizenznehmerText);
      bundle.putInt("oc_lizenznehmer_selection_start", this.licenseeField.getSelectionStart());
      bundle.putInt("oc_lizenznehmer_selection_end", this.licenseeField.getSelectionEnd());
    }

    if (authText != null && authText.length() > 0) {
      bundle.putString("oc_auth", authText);
      bundle.putInt("oc_auth_selection", this.savedAuthSelStart);
      bundle.putInt("oc_auth_selection_start", this.authField.getSelectionStart());
      bundle.putInt("oc_auth_selection_end", this.authField.getSelectionEnd());
    }

  }

  /**
   * Returns a new watcher per field. In alternate-ID mode each edit rebuilds the ID, and both
   * fields need at least 3 characters; for example licensee "ab" with auth "xyz" clears the ID and
   * shows the invalid-ID text, and LoginTask would then send an empty imei.
   */
  public TextWatcher createTextWatcher(){
    TextWatcher textChanged = new TextWatcher(){
      @Override
      public void afterTextChanged(Editable s){
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after){}

      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count){
        // In device-ID mode typing leaves the ID unchanged.
        if(useAltImei){
          String auth = authField.getText().toString();
          String licensee = licenseeField.getText().toString();
          if(auth != null && auth.length() >= 3  &&  licensee != null && licensee.length() >= 3){
            setImeiId(LicenceChecker.buildAltImei(licensee, auth));
            if(!missingStoragePermission && !missingInstallPermission) {imeiText.setText("ID = " + getImeiId());}
          }
          else{
            setImeiId("");
            if(!missingStoragePermission && !missingInstallPermission) {imeiText.setText(getText(R.string.imei_invalid));}
          }
        }
      }
    };
    return textChanged;
  }

  /**
   * Called from onDbConnected and from each onResume with a bound DB, so it sets the radio state,
   * ID text and field contents afresh each time.
   */
  public void initViews(){

    backButton.setOnClickListener(this::onBackClick);

    imeiMissingText = getText(R.string.no_IMEI_found).toString();


    // From API 29 the alternate ID is forced and both radio buttons are disabled; below that the
    // stored preference picks the mode.
    if(Build.VERSION.SDK_INT >= 29){
      useAltImei = true;
      altImeiRadio.setChecked(true);
      altImeiRadio.setEnabled(false);
      imeiRadio.setEnabled(false);
    }
    else{
      try{
        useAltImei = getDbService().getBoolean(altImeiPrefKey, false);
      } catch(Throwable tbo){
        Log.e(logTag, logTag + " error reading " + altImeiPrefKey +" : " + tbo.getMessage());
        tbo.printStackTrace();
      }
      if(useAltImei){
        altImeiRadio.setChecked(true);
      }
      else{
        imeiRadio.setChecked(true);
      }
    }

    // On the first run the change listener is attached after the initial check, so that preset
    // does not call onImeiModeChanged.
    imeiModeGroup.setOnCheckedChangeListener(this::onImeiModeChanged);


    authField.addTextChangedListener(createTextWatcher());
    licenseeField.addTextChangedListener(createTextWatcher());

    // Same ID choice as onImeiModeChanged, including queuing READ_PHONE_STATE when it is not
    // granted.
    if(useAltImei){
      imeiId = LicenceChecker.buildAltImei(licenseeField.getText().toString(),
          authField.getText().toString());
      if(!missingStoragePermission && !missingInstallPermission) {imeiText.setText("ID = " + imeiId);}
    }
    else{
      if(ContextCompat.checkSelfPermission(this,
          Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
        imeiId = LicenceChecker.getLicenceDeviceId(this, getDbService());
        if(!missingStoragePermission && !missingInstallPermission) {imeiText.setText("IMEI = " + imeiId);}
      }
      else{
        if(!missingStoragePermission && !missingInstallPermission) {imeiText.setText(getText(R.string.no_IMEI_found));}
        imeiId = "";
        if(!pendingPermissions.contains(Manifest.permission.READ_PHONE_STATE)){pendingPermissions.add(Manifest.permission.READ_PHONE_STATE);}
      }
    }

    // Values restored from the saved instance state win over the stored settings
    String licenseeFromSaves = null;
    String authFromSaved = null;
    if(savedLicensee != null){licenseeFromSaves = savedLicensee;}
    else{
      try{
        licenseeFromSaves = getDbService().getString(licenseePrefKey, null);
      } catch(Throwable tbo){
        tbo.printStackTrace();
        licenseeFromSaves = null;
      }
    }
    if(savedAuth != null){authFromSaved = savedAuth;}
    else{
      try{
        authFromSaved= getDbService().getString(authPrefKey, null);
      } catch(Throwable tbo){
        tbo.printStackTrace();
      }
    }
    // only into an empty field: initViews runs again on each resume and must not overwrite what the user typed
    if(licenseeField.length() == 0){
      if(licenseeFromSaves != null && licenseeFromSaves.length() > 0){licenseeField.setText(licenseeFromSaves);}
      // The saved selection is restored only when its end is above 0; otherwise a focused field
      // gets select-all, so typing replaces the filled-in text.
      if(savedLicenseeSelEnd > 0){
        licenseeField.setSelection(savedLicenseeSelStart, savedLicenseeSelEnd);
      }
      else if(licenseeField.hasFocus()){licenseeField.selectAll();}
    }
    if(authField.length() == 0){
      if(authFromSaved != null && authFromSaved.length() > 0){authField.setText(authFromSaved);}
      if(savedAuthSelEnd > 0){
        authField.setSelection(savedAuthSelStart, savedAuthSelEnd);
      }
      else if(authField.hasFocus()){authField.selectAll();}
    }

    nextButton.setOnClickListener(view->onNextClick(view));
  }

  /**
   * Does nothing while a receiver is already registered, so repeated resumes do not add a second
   * one.
   */
  public void registerKmpReceiver(){

    if (kmpReceiver!=null){
      return;
    }
    kmpReceiver = new BroadcastReceiver(){
      @Override
      public void onReceive(Context context, Intent data){
        try{

          Log.d(logTag, logTag + " onReceive CallSettings. Cancel spinner.");
          progressDialog.cancel();

          String res = data.getStringExtra("set_what");
          // A missing extra becomes the literal "null" so it can appear in the failure toast.
          // Example: "error" shows not_loged_in + ": error" and then opens Splash, which finishes
          // this activity.
          if(res == null) {res = "null";}
          if(res.equals("success")){
            Log.d(logTag, logTag + " CallSettings success. Now loading KmpUpdateCheck to see if there is an update..");
            // The task reads both fields through the callback when it is built, so it posts the
            // values present when the broadcast arrives.
            downloadTask = new LoginTask(new LogInCallback());
            if(downloadTask != null){
              downloadTask.execute("start");
              Log.d(logTag, logTag + "downloader started");
            }
          }
          else{
            LogInCallback callback = new LogInCallback();
            callback.showMessage(getString(R.string.not_loged_in) + ": " + res);
            callback.openSplash();
          }
        } catch(Throwable tbo){
          Log.e(logTag, logTag +" error onReceive: " + tbo.getClass().getSimpleName() + "; " + tbo.getMessage());
          tbo.printStackTrace();
        }
      }
    };

    IntentFilter ift = new IntentFilter();
    ift.addAction("com.dalvolio.pna.KMP_RESULT");
    LocalBroadcastManager.getInstance(getApplicationContext())
        .registerReceiver(kmpReceiver, ift);
    Log.d(logTag, logTag + " KMP settings finished receiver registered");
  }

  // Sends licensee, vehicle and device ID to the licence server and evaluates the answer
  public static class LoginTask extends AsyncTask<String, Integer, String>{

    public LogInCallback callback;
    /**
     * Outcome code read by onPostExecute: 1 success, 2 reply starts with "NOT", 3 wrong name or
     * any reply matching no checked pattern, 4 a 404 page, 5 an exception.
     */
    int resultCode = 3;
    String customerNumber, vehicleId;
    /**
     * The success reply split on ";": index 1 is saved as the licence date, and index 2 and 3 go
     * to the Downloader as plugins and ftp access.
     */
    String[] responseParts = null;
    /**
     * Built on the UI thread in onPreExecute and posted from doInBackground.
     */
    HashMap postParams = null;

    public LoginTask(LogInCallback newCallback){
      this.callback = newCallback;
      this.customerNumber = callback.getLicensee();
      this.vehicleId = callback.getAuth();
    }


    @Override
    protected String doInBackground(String... urls){
      String response="";
      try{

        if(isCancelled()){
          Log.w(logTag, logTag + " doInBackground starts: isCancelled! return asap.");
          return null;
        }
        FormPoster httpPoster = new FormPoster();
        Log.d(logTag, logTag + " downloadData doInBackground now executing httpPost with url= http://admin.licensing.example/Login/DeviceLogin.ashx");
        response = httpPoster.postForm("http://admin.licensing.example/Login/DeviceLogin.ashx", postParams);

        if(isCancelled()){
          Log.w(logTag, logTag + " doInBackground after executeHttpPost: isCancelled. return asap.");
          return null;
        }
        Log.d(logTag, logTag + " downloadData response = " + response);

        // A 404 error page is detected by its text, since the poster returns the page body here.
        if(response.contains("404 - File or directory not found.")){
          String txt = logTag + "downloadData err 404";
          Log.e(logTag, txt);
          resultCode = 4;
          return null;
        }

      } catch(Throwable tbo){
        Log.e(logTag, logTag + " error in doInBackground: " +tbo.getClass().getSimpleName());
        tbo.printStackTrace();
        resultCode = 5;
        return null;
      }

      try{
        // Trimmed so that leading whitespace does not hide the prefixes. Example: "success;A;B;C"
        // splits into [success, A, B, C]; A is saved as the licence date and B and C go to the
        // Downloader.
        response = response.trim();
        if(response.startsWith("success")){
          resultCode = 1;
          responseParts = response.split(";");
          if(responseParts.length < 3){
            Log.e(logTag, logTag + " config array length < 3! (resArr)");
          }

          try{
            callback.saveLicenseDate(responseParts[1]);
          } catch(Throwable tbo){
            String val = responseParts!=null? responseParts.length >= 2? responseParts[1] : "resArr array len < 2" : "resArr was null";
            resultCode = 5;
            Log.e(logTag, logTag + " error saving pna_lizenz_bis (val= " + val + ") : " +tbo.getClass().getSimpleName());
            tbo.printStackTrace();
          }
        }
        else if(response.startsWith("NOT")){
          resultCode = 2;
        }
        else if(response.contains("wrong name")){
          resultCode = 3;
        }
      } catch(Throwable tbo){
        Log.e(logTag, logTag + " error in doInBackground(2): " + tbo.getClass().getSimpleName());
        tbo.printStackTrace();
      }
      return null;
    }


    @Override
    public void onPreExecute(){
      try{
        Log.d(logTag, logTag + " downloadData.onPreExecute()");

        postParams = new HashMap();
        postParams.put("kdnr", this.customerNumber);
        postParams.put("fzg", this.vehicleId);

        if(getImeiId() == null  ||  getImeiId().length() < 4){
          Log.e(logTag, logTag + " onPreExecute. imeiIdShownHere is empty or len < 4. Not acceptable. ");
        }
        postParams.put("imei", getImeiId());
        postParams.put("order", "update");




        Log.d(logTag, logTag + " downloadData onpreEcecute (just before calling kmp). ID (IMEI) = " + getImeiId() +
            " kdnr=" + customerNumber + " fzg=" + vehicleId);
      } catch(Throwable tbo){
        Log.d(logTag, logTag +" error onPreExecute: " + tbo.getClass().getSimpleName());
        tbo.printStackTrace();
      }
    }

    @Override
    protected void onPostExecute(String result){
      super.onPostExecute(result);

      try{
        if(isCancelled()){
          Log.w(logTag, logTag + " onPostExecute: AsyncTask was cancelled!");
          return;
        }

        Log.w(logTag, logTag + " Laufzeit pr\u00fcfung onPostExecute dataDownResp=" + resultCode);

        switch(resultCode){
          case 1:
            try{
              // A failure to store the plugins list does not stop the Downloader from opening.
              callback.savePlugins(responseParts[2]);
            } catch(Throwable tbo){
              tbo.printStackTrace();
            }

            Log.d(logTag, logTag + " onPostExecute startActivity Downloader..");
            callback.openDownloader(responseParts[2], responseParts[3]);
            break;

          case 2:
            Log.e(logTag, logTag + " onPostExecute no login");
            callback.showMessageRes(R.string.not_loged_in);
            break;

          case 3:
            Log.e(logTag, logTag + " onPostExecute wrong imei");
            callback.showMessageRes(R.string.wrong_serial);

            break;

          case 4:
            Log.e(logTag, logTag + " onPostExecute no response from server(4) startActivity Splash");
            // Code 4 is the only failure that also leaves for Splash; the other codes keep the
            // user on this screen to try again.
            callback.showMessageRes(R.string.nogSer);
            callback.openSplash();
            break;

          case 5:
            Log.e(logTag, logTag + " onPostExecute no connectin/response from server(5)");
            callback.showMessageRes(R.string.no_server);
            break;

          default:
            Log.e(logTag, logTag + " onPostExecute default case veh unknown");
            callback.showMessageRes(R.string.wrong_serial);
            break;
        }

      } catch(Throwable tbo){
        Log.e(logTag, logTag + " error in onPostExecute. dataDownResp=" + resultCode + ". Error: " + tbo.getClass().getSimpleName());
        tbo.printStackTrace();
      }
    }

  }

  /**
   * Inner class so it can reach this activity's fields; LoginTask and the result receiver both use
   * it to reach the screen.
   */
  public class LogInCallback {

    /**
     * A failure to show the toast is logged and swallowed.
     */
    private void showToast(String message){
      try{
        Toast.makeText(LogIn.this, message, Toast.LENGTH_LONG).show();
      } catch(Throwable e){
        Log.e(logTag, logTag+" error on LogInCallback.showToast: " + e.getMessage());
      }
    }

    public String getLicensee(){
      return LogIn.this.licenseeField.getText().toString();
    }

    public String getAuth(){
      return LogIn.this.authField.getText().toString();
    }

    /**
     * Opens Splash and finishes this screen.
     */
    public void openSplash(){
      Log.w(logTag, logTag + " onKmpFail: dont start Downloader. KMP might be unresponsive or Login wrong. startActivity Splash");
      Intent splashActivity = new Intent(LogIn.this, Splash.class);
      startActivity(splashActivity);
      finish();
    }

    /**
     * Passes the plugins and ftp parts of the success reply to Downloader as extras, then finishes
     * this screen.
     */
    public void openDownloader(String plugins, String ftpAccess){
      Log.d(logTag, logTag + " onKmpSuccess: startActivity Downloader");
      Intent dlActivity = new Intent(LogIn.this, Downloader.class);
      dlActivity.putExtra("plugins", plugins);
      dlActivity.putExtra("ftp", ftpAccess);
      startActivity(dlActivity);
      finish();
    }

    public void showMessageRes(int resource){
      showMessage(getString(resource));
    }

    /**
     * Posts the toast to the UI thread, so it can be called from any thread.
     */
    public void showMessage(String message){
      runOnUiThread(() -> showToast(message));
    }

    /**
     * Stored under "pna_lizenz_bis"; errors are logged and not rethrown.
     */
    public void saveLicenseDate(String bisStr){
      try{
        getDbService().putSetting("pna_lizenz_bis", bisStr);
        Log.w(logTag, logTag + " lizenz wurde gespeichert: " + bisStr);
      } catch(Throwable tbo){
        Log.e(logTag, logTag + " error saving licence date from kmp: " + tbo.getMessage());
      }
    }

    /**
     * Stored under "plugins"; errors are logged and not rethrown.
     */
    public void savePlugins(String respPlugins){
      try{
        getDbService().putSetting("plugins", respPlugins);
        Log.d(logTag, logTag + " saved plugins from kmp: " + respPlugins);
      } catch(Throwable tbo){
        Log.e(logTag, logTag + " error saving plugins from kmp: " + tbo.getMessage());
      }
    }

  }

}
