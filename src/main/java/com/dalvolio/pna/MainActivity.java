/*
 * Runs the main screen. One fragment at a time is shown from a back stack whose entries are named
 * by fragment class, and a row of image buttons switches between them. A kiosk lock is driven by
 * settings read through getDbService(). onCreate builds the views and restores fragments, while
 * database work waits for onDbConnected or for an onResume with a non-null service; both paths
 * call onInitFinished. onResume registers four local receivers and a ten-second missed-call timer,
 * and onPause removes them. Every dialog goes through the single dialog field, and NFC tags are
 * queued for sending with a 120-second repeat filter.
 */
package com.dalvolio.pna;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.dalvolio.pna.services.GpsService;
import com.dalvolio.pna.services.PNAKioskService;
import com.dalvolio.pna.services.W4sMainService;

import net.mellalio.DbActivity;
import net.mellalio.MessageEncoder;

import app.emergency.EmergencyFragment;
import app.emergency.PnaStatus;
import app.emergency.SosSmsSender;

import app.messages.ArchiveFragment;
import app.messages.GasolineFragment;
import app.messages.IncomingMessageFragment;
import app.messages.IncomingMsgFragment;
import app.messages.OutgoingMessageFragment;
import app.messages.PredefinedListFragment;
import app.messages.WriteMessageFragment;

import app.kiosk.KioskFragment;

import dialog.OldLicenseDialogFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.settings.PnaBasicSettingsFragment;

import app.alert.AlertPhoneHandler;
import app.alert.ClassResolver;
import app.alert.DeviceUtils;
import app.alert.DisplayOverlayDialog;
import app.alert.IntConstants;
import app.alert.LicenceChecker;
import app.alert.NfcTagLocation;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends DbActivity, whose getDbService() supplies every stored setting read here. Nearly every
 * call to it sits in its own try block, because a failed read must fall back to a default and not
 * abort the surrounding lifecycle step. startupLockOrUnlock and onResume also check it for null
 * first.
 */
@SuppressLint("NewApi")
public class MainActivity extends DbActivity {

    /**
     * Fallback fragment in three cases: pna_start_fragment is missing or unresolvable, a requested
     * class cannot be instantiated, or switchFragment gets null with an empty back stack.
     */
    private static Class defaultFragment = EmergencyFragment.class;

    private NfcAdapter nfcAdapter;
    private TextView telButton;


    private LinearLayout buttonContainer;

    /**
     * Constant false. In the shown code it is only written to the log in onCreate.
     */
    public final boolean mini = false;
    /**
     * Set in onInitFinished from pna_tel_btn and cleared again when the device has no telephony
     * feature. Only while it is true are the tel button listeners attached and the button made
     * visible.
     */
    public boolean telEnabled = false;
    /**
     * lockDevice sets this from DeviceUtils.isKioskServiceRunning, and it is set to true whenever
     * this activity starts PNAKioskService. unlockDevice leaves it unchanged.
     */
    boolean kioskServiceRunning = false;
    /**
     * Null means pna_home_show has not been read yet. isHomeShown caches the value for the life of
     * this instance and uses true when the read throws.
     */
    private Boolean homeShown = null;
    /**
     * Guards enableNfcForegroundDispatch against registering twice, and lets
     * disableNfcForegroundDispatch skip the adapter calls when nothing is registered.
     */
    private boolean nfcDispatchEnabled = false;
    /**
     * Null until isChatEnabled first reads pna_hide_chat. After that it is cached for this
     * instance, so a changed setting only takes effect in a new activity.
     */
    private Boolean chatEnabled = null;
    private TextView incomingChatBar = null;
    /**
     * Both message receivers are non-null exactly while registered. The register methods skip when
     * the field is set, and onPause and the crash handler unregister them and reset the field to
     * null.
     */
    private MsgArrivedReceiver msgArrivedReceiver = null;
    private MsgClickReceiver msgClickReceiver = null;
    /**
     * Single slot for the overlay dialog. Each show method destroys the previous one before
     * creating a new DisplayOverlayDialog, and the button handlers destroy it and clear the field.
     * onPause and onDestroy drop it too, so a dialog does not outlive the visible activity.
     */
    private DisplayOverlayDialog dialog = null;
    /**
     * Filled by the update receiver from the AVAILUPDATE broadcast extras. onUpdateOkClick passes
     * them on to Downloader unchanged.
     */
    private String pluginsSetting = "", ftpSetting = "";
    private HorizontalScrollView fragmentScroll = null;
    private BroadcastReceiver finishReceiver = null,
            updateReceiver = null;

    /**
     * Keeps the onCreate bundle. While it is non-null, onInitFinished skips start-fragment
     * selection because the fragment manager restores the back stack itself. Nothing resets it, so
     * this holds for every later resume of a recreated instance.
     */
    Bundle savedState = null;
    /**
     * Null until first read. onInitFinished defaults pna_extras_on_home to true, while onNewIntent
     * defaults it to false, and whichever runs first fixes the cached value. It is false whenever
     * the kiosk function is disabled at that moment.
     */
    Boolean gotoExtrasOnHome = null;

    /**
     * Created lazily by ensureFragmentListener and added to the support fragment manager once. It
     * refreshes button selection after every back stack change.
     */
    FragmentManager.OnBackStackChangedListener fragmentListener = null;

    /**
     * Static, so other components can read it without a reference to the activity. It is set true
     * in onCreate and onResume, and set false in onStop and onDestroy only when identity still
     * names this instance.
     */
    public static boolean isVisible;
    /**
     * toString() of the most recently created instance. It lets onStop and onDestroy of an older
     * instance, running after a newer one was created, leave isVisible alone.
     */
    public static String identity;

    // Timer, der regelmaessig die Anzeige verpasster Anrufe aktualisiert.
    TimerTask statusTask = null;
    /**
     * The Timer is created once and kept across pauses; only the task is cancelled and rebuilt, by
     * onPause and startStatusTimer. The crash handler purges it and drops both references.
     */
    Timer statusTimer = null;
    /**
     * Cached pna_gate_sms_tel, with "none" as the stored default. It stays null after a failed
     * read, so the next getGateSmsNumber call tries the database again.
     */
    String gateSmsNumber = null;
    private boolean kioskFunction = false;
    /**
     * Set by onNewIntent when a GateUnlock request arrives before the database is ready, or when
     * unlocking throws. onInitFinished then performs the unlock and clears the flag.
     */
    boolean gateUnlockPending = false;

    /**
     * lockButton exists only if buildFragmentButtons ran while the kiosk function was enabled, and
     * setLockByStatus does nothing without it. A non-null extrasButton keeps addExtrasButton from
     * adding a second Extras button.
     */
    private ImageView lockButton = null, extrasButton = null;
    /**
     * Set by each showPasswordDialog from the freshly inflated view, and read by
     * checkPasswordInput. It keeps pointing at the last dialog's field after that dialog is gone.
     */
    public EditText passwordInput;
    public NfcAdapter.ReaderCallback readerCallback;
    /**
     * Derived once from pna_inhouse_position by getInhouseLocationSetting. nfcInhouse gates both
     * NFC dispatch and handleNfcIntent.
     */
    boolean nfcInhouse = false,
            bleInhouse = false;


    /**
     * Empty input does nothing and leaves the dialog open. A correct password unlocks with
     * unlockDevice(true), and a wrong one shows a toast. In both of those cases the dialog is
     * closed and the keyboard hidden, so after a wrong entry the user must tap the lock button
     * again. Any exception is only logged.
     */
    public void checkPasswordInput() {
        if (passwordInput != null) {
            try {
                String strInput = passwordInput.getText().toString();
                Log.d("w4s:MainActivity ", "w4s:MainActivity  onEditorAction.");
                if (strInput != null && strInput.length() > 0) {
                    if (checkPassword(strInput)) {
                        unlockDevice(true);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        // The null assignment sits outside the if and always runs, so the field is
                        // cleared even when no dialog was set.
                        if (dialog != null) dialog.destroy();  dialog = null;
                    } else {
                        Toast.makeText(MainActivity.this, getResources()
                                .getString(R.string.wrong_unlock_pw), Toast.LENGTH_LONG).show();
                        if (dialog != null) dialog.destroy();  dialog = null;
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            } catch (Throwable t) {
                Log.e("w4s:MainActivity ","w4s:MainActivity  error onEditorAction password input: ", t);
            }
        } else Log.e("w4s:MainActivity ","w4s:MainActivity  onEditorAction: edit text is null error");
    }

    /**
     * Receives incoming chat text through a local broadcast. A leading bracketed timestamp is
     * removed before the text goes to the red bar, and empty text is logged and not shown.
     */
    private class MsgArrivedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            try {
                final String strMsg = intent.getStringExtra("chat_msg");
                if (strMsg != null && strMsg.length() != 0) {
                    Log.d("w4s:MainActivity ", "w4s:MainActivity  MsgArrivedReceiver: incoming chat msg-> show red bar");
                    // erstmal alles [ zahl ] weg
                    //parse:[1499779427207]-[w4st]
                    int idx = 0;
                    // Worked example: for "[1499779427207]-[w4st]" the length exceeds 13, it
                    // starts with "[", the second char is a digit and the first "]" sits at index
                    // 14. So idx stays 14 and the bar shows "-[w4st]".
                    if ( strMsg.length() > 13  /*[1499779427207]*/) {
                        if ( strMsg.startsWith("[" ) ) {
                            if (  Character.isDigit(strMsg.charAt(1)) ) {
                                idx = strMsg.indexOf("]");
                                // A closing bracket before index 11 means the number is too short
                                // to be a timestamp. For example "[12]hello world" gives idx 3,
                                // which resets to 0, and the text is shown unchanged.
                                if ( idx < 11 ) {
                                    idx = 0;
                                }
                            }
                        }
                    }
                    // entferne timestamp am anfang
                    if ( idx > 0 ) {
                        // Cuts everything up to and including the first "]". Any further bracket
                        // groups stay in the text.
                        showIncomingChat(strMsg.substring(strMsg.indexOf("]") + 1), false);
                    } else {
                        showIncomingChat(strMsg, false);
                    }
                } else {
                    Log.e("w4s:MainActivity ", "w4s:MainActivity  MsgArrivedReceiver: chat_msg is empty! Do NOT display!");
                }
            } catch (Throwable t) {
                Log.e("w4s:MainActivity ", "w4s:MainActivity  onReceive incoming chat error: ", t);
            }
        }
    }

    /**
     * Because isClicked is passed as true, showIncomingChat always takes its hide branch here,
     * whatever the comes extra holds.
     */
    private class MsgClickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            showIncomingChat(intent.getStringExtra("comes"), true);
        }
    }



    /**
     * Compares DeviceUtils.md5Hex of the typed text with the stored pna_unlock_pw, so the stored
     * setting must hold the hash and not the plain password. A null input or a null stored value
     * never matches.
     */
    private boolean checkPassword(String strPw) {
        if ( strPw != null ) {
            String strUnlockPw = null;
            try { strUnlockPw = getDbService().getString("pna_unlock_pw", null); } catch (Throwable t) {  strUnlockPw = "";  t.printStackTrace(); }
            String strInputHash = DeviceUtils.md5Hex(strPw);
            return strUnlockPw != null && strUnlockPw.equals(strInputHash);
        } else {
            return false;
        }
    }


    /**
     * Explains the usage-access permission that onKioskLockClick needs before the lock can be
     * switched on. OK opens the usage access settings, and Cancel or back only closes the dialog.
     */
    private void showUsageAccessDialog() {
        if (dialog != null) dialog.destroy();
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.used_apps_permission_title)
                .setMessage(R.string.used_apps_permission_msg)
                .setPositiveButton("OK", (d, i) -> onUsageAccessClick(d, i))
                .setNegativeButton(this.getResources().getString(android.R.string.cancel), (d, i) -> onUsageCancelClick(d, i))
                .setOnCancelListener(d -> onUsageCancel(d));
        dialog = new DisplayOverlayDialog(MainActivity.this);
        dialog.showIfHigherPriority(builder, IntConstants.DIALOG_PRIORITY_HIGH);
    }


    /**
     * Shows the lock button with its on or off drawable while the kiosk function is enabled, and
     * hides it otherwise. The change is posted to the button row's message queue, so the call may
     * come from any thread and the view changes later on the UI thread.
     */
    private void setLockByStatus() {
        if (buttonContainer == null) {
            Log.e("w4s:MainActivity ","w4s:MainActivity  setLockByStatus error: buttonContainer is not set");
            return;
        } else if (buttonContainer == null) {
            buttonContainer = (LinearLayout) findViewById(R.id.buttonContainer);
        }
        // lockButton is only created by buildFragmentButtons when the kiosk function was enabled
        // at that time. Until then there is nothing to show or hide.
        if ( lockButton == null ) return;
        if ( isKioskFunctionEnabled() ) {
            Log.d("w4s:MainActivity ", "w4s:MainActivity  setLockByStatus: post returned " + buttonContainer.post(() -> showLockButton()));
        } else if (lockButton != null) {
            Log.d("w4s:MainActivity ", "w4s:MainActivity  setLockByStatus: post returned " + buttonContainer.post(() -> hideLockButton()));
        }
    }


    /**
     * Highlights the button whose content description equals the class name on top of the back
     * stack and deselects the others. The Gate button stays highlighted for every message
     * fragment, and the lock button's "LOCK_KIOSK" never matches a fragment, so it is always
     * deselected.
     */
    private void updateFragmentButtons() {
        if (buttonContainer == null) return;
        String[] arFrag = getCurrentFragments();

        for (int iCtr = 0; iCtr < buttonContainer.getChildCount(); iCtr++) {
            ImageButton img = (ImageButton) buttonContainer.getChildAt(iCtr);
            String btnClass = img.getContentDescription() != null ? img.getContentDescription().toString() : null;
            if ( btnClass == null ) Log.e("w4s:MainActivity ", "w4s:MainActivity  setFragmentButtonSelected: button #" + iCtr + " getContentDescription was null!");

            // Index of the newest back stack entry. For example [EmergencyFragment, KioskFragment]
            // gives len 1, so KioskFragment decides which button is lit.
            int len = arFrag != null ? arFrag.length - 1 : 0;
            if (btnClass != null && btnClass.length() > 0) {
                // With an empty back stack or a blank top name, the method returns at the first
                // described button. That button and all later ones keep their previous selection.
                if (arFrag != null && arFrag.length != 0 && arFrag[len] != null && arFrag[len].trim().length() != 0) {
                    // Der Gate-Button bleibt fuer alle Nachrichten-Fragmente ausgewaehlt.
                    if ( btnClass.equals(IncomingMsgFragment.class.getName()) && (
                            arFrag[len].equals(IncomingMsgFragment.class.getName())
                            || arFrag[len].equals(ArchiveFragment.class.getName()) ||
                                    arFrag[len].equals(OutgoingMessageFragment.class.getName())
                                            || arFrag[len].equals(WriteMessageFragment.class.getName())
                                            || arFrag[len].equals(IncomingMessageFragment.class.getName())
                                            || arFrag[len].equals(PredefinedListFragment.class.getName())
                                            || arFrag[len].equals(GasolineFragment.class.getName()))) {
                    } else if ( arFrag[len].equals(btnClass) ) {
                    } else {
                        // A non-matching button is deselected here. continue skips the selection
                        // and focus request that follow for matching buttons.
                        img.setSelected(false);
                        continue;
                    }
                    img.setSelected(true);
                    try {
                        // Requests focus for the selected child so the enclosing horizontal scroll
                        // view can bring it into view. A failure is only logged and does not
                        // affect the selection.
                        buttonContainer.requestChildFocus(img, img);
                    } catch (Throwable ex) {
                        Log.e("w4s:MainActivity ", "w4s:MainActivity  setFragmentButtonSelected: error on requestChildFocus (scrolling): ", ex);
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * OK handler of the overlay-permission dialog: closes the dialog, tells the kiosk service that
     * settings screens are now allowed, then opens the system overlay permission screen.
     */
    private void onOverlaySettingsClick(DialogInterface dialog, int which) {
        // If the field is already cleared, the raw DialogInterface is dismissed instead. Either
        // way the field ends up null. The other dialog handlers below repeat this pattern.
        if (this.dialog != null) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
        // wir senden erst jetzt an den KioskService de intent, ab jetzt dürfen settings bildschirme aufgemacht werden.
        try {
            Intent intent = new Intent("KIOSK_ALLOW_SUBSETTINGS");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ","w4s:MainActivity  error sending broadcast NAKioskService.ALLOW_SUB_SETTINGS"); t.printStackTrace();
        }

        try {
            Log.w("w4s:MainActivity ","w4s:MainActivity  startActivity " + Settings.ACTION_MANAGE_OVERLAY_PERMISSION );
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ","w4s:MainActivity  error opening Settings.ACTION_MANAGE_OVERLAY_PERMISSION");
            t.printStackTrace();
        }
    }

    /**
     * During an active call the button shows the call drawable with no text and no animation.
     * Otherwise it shows the off drawable, and with unread missed calls it shows their count and
     * blinks, fading from 0 to 1 over one second with an infinite reverse repeat. Runs every ten
     * seconds from the status timer and once from onInitFinished.
     */
    private void updateMissedCallBadge() {
        if (null == telButton) return;

        boolean isOngoingCall = AlertPhoneHandler.isCallActive(this);
        if (isOngoingCall) {
            telButton.setBackgroundResource(R.drawable.tel_btn_call);
            telButton.setText("");
            telButton.clearAnimation();
        } else {
            telButton.setBackgroundResource(R.drawable.tel_btn_off);
            // getMissedCallCount returns "0" when the call-log permission is missing, so without
            // permission the badge stays blank. The count is queried twice when it is non-zero.
            String miss = getMissedCallCount().toString();
            if (!miss.equals("0")) {
                telButton.setText(getMissedCallCount());
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(1000);
                anim.setStartOffset(20);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(Animation.INFINITE);
                telButton.startAnimation(anim);
            } else {
                telButton.setText("");
                telButton.clearAnimation();
            }
        }
    }

    private void onOverlayCancelClick(DialogInterface dialog, int which) {
        if (this.dialog != null) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
    }

    private void onOverlayCancel(DialogInterface dialog) {
        if (this.dialog != null) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
    }

    /**
     * Unlike the show methods, this reuses an existing DisplayOverlayDialog instead of destroying
     * it, and returns whether showIfHigherPriority accepted the builder. Only showDialogById uses
     * it.
     */
    private boolean showOverlayDialog(AlertDialog.Builder builder, int priority) {
        if (dialog == null) dialog = new DisplayOverlayDialog(this);
        return dialog.showIfHigherPriority(builder, priority);
    }

    /**
     * Asks the user to grant the draw-over-other-apps permission. OK leads to
     * onOverlaySettingsClick, and Cancel or back only closes the dialog. Shown at high priority,
     * replacing any current dialog.
     */
    public void showDrawOverlayDialog() {
        if ( dialog != null ) dialog.destroy();
        dialog = new DisplayOverlayDialog(this);
        dialog.showIfHigherPriority(new AlertDialog.Builder(this)
                .setTitle(R.string.overlay_permission_title)
                .setMessage(R.string.overlay_permission_msg)
                .setPositiveButton("OK", (d, i) -> onOverlaySettingsClick(d, i))
                .setNegativeButton(getResources().getString(android.R.string.cancel), (d, i) -> onOverlayCancelClick(d, i))
                .setOnCancelListener(d -> onOverlayCancel(d)), IntConstants.DIALOG_PRIORITY_HIGH);
    }


    /**
     * Shows the red chat bar for real text. Empty text, text starting with "warning=", or a click
     * request hides and clears it instead. Showing also adds window flags that dismiss the
     * keyguard, show over the lock screen and turn the screen on. The click listener is set on
     * every call, whatever the branch.
     */
    public void showIncomingChat(String strMsg, boolean isClicked) {
        try {
            Log.d("w4s:MainActivity ", "w4s:MainActivity  incoming chat raw: " + strMsg + " ;; klicked?" + isClicked);
            // Hat der Server LEERE Chat messages geschickt? Ignorieren..
            if (strMsg != null && strMsg.length() != 0 && !strMsg.startsWith("warning=") && !isClicked) {
                incomingChatBar.setText(strMsg);
                incomingChatBar.setVisibility(View.VISIBLE);
                // A TextView only runs a marquee while selected, so selection is set here and
                // cleared whenever the bar is hidden.
                incomingChatBar.setSelected(true);
                try {
                    Log.w("w4s:MainActivity ", "w4s:MainActivity  onReceive messageArrived: openWakeLock");
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                incomingChatBar.setText("");
                incomingChatBar.setVisibility(View.GONE);
                incomingChatBar.setSelected(false);
            }
            incomingChatBar.setOnClickListener(v -> onIncomingChatClick(v));

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Installs a process-wide default handler. Each onCreate installs a new one, so the most
     * recently created instance handles crashes from any thread.
     */
    public void installCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handleUncaughtException(thread, ex));
    }

    /**
     * Clears the red bar first so it does not stay up over the message screen, then switches to
     * IncomingMsgFragment.
     */
    private void startIncomingChat() {
        try {
            incomingChatBar.setText("");
            incomingChatBar.setVisibility(View.GONE);
            incomingChatBar.setSelected(false);
            switchFragment(IncomingMsgFragment.class);
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  error dismissing redchatbar on startIncomingChat");
            t.printStackTrace();
        }
    }

    /**
     * Returns true when the device lacks telephony; in that case it also shows a toast and makes
     * the button INVISIBLE, which keeps its space in the layout. With telephony, or before
     * telButton is found, it returns false and changes nothing.
     */
    public boolean hideTelButtonIfNoTelephony() {
        if ( createDialIntent() == null && telButton != null) {
            Toast.makeText(this, getString(R.string.toast_no_tel), Toast.LENGTH_LONG).show();
            telButton.setVisibility(View.INVISIBLE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the bar, then startIncomingChat clears it again and opens the message fragment. Any
     * failure in that call is swallowed.
     */
    private void onIncomingChatClick(View view) {
        incomingChatBar.setText("");
        incomingChatBar.setVisibility(View.GONE);
        incomingChatBar.setSelected(false);

        try { startIncomingChat(); } catch (Throwable ex) {}
    }

    /**
     * Only id 4, the update offer, builds a dialog, shown at normal priority with OK starting
     * Downloader and Later dismissing. Ids 1 and 3 only log, and any other id does nothing.
     */
    private void showDialogById(int iId) {
        try {
            int priority = -1;
            AlertDialog.Builder builder = null;
            if ( iId == 1 ) {
                Log.d("w4s:MainActivity ", "w4s:MainActivity  no watch your driving dialog in pna..");
                return;
            } else if ( iId == 3 ) {
                Log.e("w4s:MainActivity ", "w4s:MainActivity  FTP download dialog was called for.. all FTP download functionality has been disabled for this product. Do nothing.");
            } else if ( iId == 4 ) {
                priority = IntConstants.DIALOG_PRIORITY_NORMAL;
                builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.update_aviable_title))
                        .setIcon(R.drawable.dlg_icon3)
                        .setPositiveButton("OK",(d, i) -> onUpdateOkClick(d, i))
                        .setNegativeButton(getString(R.string.btn_later),(d, i) -> onCancelDialogClick(d, i));
            }
            if (builder != null) {
                showOverlayDialog(builder, priority);
            }
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  exception in OnCreateDialog: " + (t.getMessage() == null ? "null" : t.getMessage()));
            t.printStackTrace();
        }
    }


    private void openSettingsFragment() {
        switchFragment(PnaBasicSettingsFragment.class);
    }


    /**
     * Opens the dialer when telephony exists. Otherwise hideTelButtonIfNoTelephony hides the
     * button and shows a toast.
     */
    public void openDialer() {
        Intent intent = createDialIntent();
        if ( intent != null ) {
            startActivity(intent);
        } else {
            hideTelButtonIfNoTelephony();
        }
    }

    /**
     * Also serves as the telephony check for the tel button. ACTION_DIAL without a number just
     * opens the dialer, and null means the device has no telephony feature.
     */
    public Intent createDialIntent() {
        if ( getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ) {
            return new Intent(Intent.ACTION_DIAL);
        } else {
            return null;
        }
    }

    /**
     * Reads pna_kiosk_function on every call without caching, so a changed setting is seen at
     * once. A read error counts as disabled.
     */
    public boolean isKioskFunctionEnabled() {
        try {
            return kioskFunction = getDbService().getBoolean("pna_kiosk_function", false);
        } catch(Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  error getting pna_kiosk_function assume false");
            return false;
        }
    }

    /**
     * Default uncaught-exception handler. It broadcasts FINISH, releases the CPU wake lock, closes
     * both overlays, mutes the alert, unregisters receivers, stops the status task, schedules a
     * restart unless the last crash was within ten seconds, then finishes and exits. Each step has
     * its own try so one failure cannot skip the rest.
     */
    private void handleUncaughtException(Thread thread, Throwable ex) {
        try {
            Intent local = new Intent();
            local.setAction("com.dalvolio.pna.FINISH");
            local.putExtra("update", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(local);
            Log.e("w4s:ExHandler", "w4s:ExHandler: caught: ", ex);
            Log.e("w4s:ExHandler", "w4s:ExHandler: restart LiFa (Alarmmanager)");
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  error in exceptionhandler: " + t.getClass().getSimpleName());
            t.printStackTrace();
        }
        try {
            if (!W4sMainService.setCpuWakeLock(false, getApplicationContext())) {
                Log.e("w4s:ExHandler", "w4s:ExHandler: failed releasing wakelock");
            }
        } catch (Throwable t) {
            Log.e("w4s:ExHandler", "w4s:ExHandler: error releasing wakelock");
        }
        try {
            W4sMainService.closeFloatingChatOverlay(getWindowManager());
        } catch (Throwable t) {}
        try {
            W4sMainService.closeMainOverlay(getWindowManager());
        } catch (Throwable t) {}
        try {
            W4sMainService.muteAlertSound();
            W4sMainService.alarmActive = false;
        } catch (Throwable t) {}

        // Obtained outside the try blocks because the restart scheduling below needs it.
        AlarmManager alarm = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
        try {
            Intent local = new Intent();
            local.setAction("com.dalvolio.pna.FINISH");
            local.putExtra("update", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(local);
        } catch (Throwable t) {}


        // Only the task is cancelled and the timer purged. The timer thread is not stopped here;
        // System.exit at the end ends the whole process.
        if ( statusTask != null ) {
            statusTask.cancel();
        }
        if ( statusTimer != null ) {
            statusTimer.purge();
        }
        statusTimer = null;
        statusTask = null;
        if ( finishReceiver != null ) {
            try {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver);
            } catch (Throwable x) { }
            finishReceiver = null;
        }
        if ( updateReceiver != null ) {
            try {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(updateReceiver);
            } catch (Throwable x) { }
            updateReceiver = null;
        }
        if ( msgClickReceiver != null ) {
            try {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(msgClickReceiver);
            } catch (Throwable x) { }
            msgClickReceiver = null;
        }
        if ( msgArrivedReceiver != null ) {
            try {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(msgArrivedReceiver);
            } catch (Throwable x) { }
            msgArrivedReceiver = null;
        }
        try {
            // kein Neustart, wenn der letzte Absturz weniger als 10 Sekunden her ist
            SharedPreferences settings = getSharedPreferences("pre_db_settings", Context.MODE_PRIVATE);
            // Worked example: a crash stored at 100000 ms and a new one at 105000 ms differ by
            // 5000, which is not above 10000, so no restart. At 111000 ms the difference is 11000,
            // so Splash is scheduled and 111000 becomes the new stamp. The default 0 means the
            // first crash always restarts.
            long millis = settings.getLong("last_uncaught_exception", 0);
            long current = new Date().getTime();
            if ((current - millis) > 10000) {
                Log.w("w4s:MainActivity ", "w4s:MainActivity  MainActivityExHandler startActivity Splash delayed 2000" );
                Intent i = new Intent(this, Splash.class);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.putExtra("errorrestart", true);
                i.putExtra("error_time", System.currentTimeMillis());
                // ELAPSED_REALTIME is measured from boot and does not wake a sleeping device, so
                // the restart fires about two seconds later or when the device next wakes. The
                // errorrestart and error_time extras tell Splash why it was started.
                alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, PendingIntent.getActivity(MainActivity.this, 0,
                        i, PendingIntent.FLAG_IMMUTABLE));
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("last_uncaught_exception", current);
                // commit writes synchronously, so the new stamp is stored before System.exit ends
                // the process. An asynchronous apply could be lost.
                editor.commit();
                Log.e("MainActivityExHandler", "MainActivityExHandler: restart LiFa (Alarmmanager) in abaout 2 seconds");
            } else {
                Log.e("MainActivityExHandler", "MainActivityExHandler: NO RESTART as last crash is less than 10 seconds before!");
            }
        } catch (Throwable exc) {}
        finish();
        // Ends the process with status 2 so the scheduled Splash starts in a fresh process.
        System.exit(2);
    }



    /**
     * Runs on the UI thread through setLockByStatus's post. A failed or throwing read of
     * pna_kiosk_hot counts as hot in isKioskHot, so the locked drawable is shown.
     */
    private void showLockButton() {
        try {
            boolean hot = isKioskHot();
            Log.d("w4s:MainActivity ", "w4s:MainActivity  setLockByStatus runOnUI. Hot? " + hot);
            lockButton.setVisibility(View.VISIBLE);
            if (hot) {
                lockButton.setBackgroundResource(R.drawable.sperre_on);
                Log.d("w4s:MainActivity ", "w4s:MainActivity  set lock to sperre_on");
            } else {
                Log.d("w4s:MainActivity ", "w4s:MainActivity  set lock to sperre_off");
                lockButton.setBackgroundResource(R.drawable.sperre_off);
            }
        } catch (Throwable te) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  eroro in setLockByStatus");
            Log.e("w4s:MainActivity ", "w4s:MainActivity  setLockByStatus.runOnUi error: ", te);
        }
    }

    private void hideLockButton() {
        try {
            lockButton.setVisibility(View.GONE);
        } catch (Throwable te) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  setLockByStatus.runOnUi error: ", te);
        }
    }

    /**
     * Positive answer of the exit dialog. A running test alarm is reset, the SMS for the gate
     * number is sent, a FINISH broadcast with update and shutdown extras goes out, and then this
     * activity finishes. Each step has its own try, so a failed step still lets the exit continue.
     */
    private void onExitConfirmClick(DialogInterface dialog, int which) {
        try {
            // wenn man im Test ist soll der Status aufhören.
            int iStatus = getDbService().getInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode());
            // Status codes of 0 or below are not checked for a test alarm, and only a test state
            // is reset before exiting.
            if ( iStatus > 0 && PnaStatus.fromCode(iStatus).isTestAlarm() ) {
                Log.d("w4s:MainActivity ", "w4s:MainActivity  onExit (with dialog): reset test to unscharf" );
                getDbService().setInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode());
            }
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  error on test status reset. This should be no problem. Error=" + t.getClass().getSimpleName());
            t.printStackTrace();
        }
        try {
            String strIMEI = getImei();
            String strTel = getGateSmsNumber();
            // The SMS goes out only with a non-empty IMEI and a gate number other than the stored
            // default "none". Otherwise the exit continues without it.
            if (strIMEI != null && strIMEI.length() > 0 && strTel != null && strTel.length() > 0
                    && !strTel.equals("none") ) {
                SosSmsSender.sendSosSms(this, getDbService(), strIMEI, strTel);
            } else {
                Log.e("w4s:MainActivity ", "w4s:MainActivity  UnscharfSMS Fehler: kann keine unscharf sms an den server senden da keine imei oder keine server sms nummer. Hoffentlich ist der server schon auf unscharf..");
            }
        } catch(Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  UnscharfSMS Fehler beim Versenden der unscharf SMS: hoffentlich hat der Server das als tcp bekommen. Error: " + t.getClass().getSimpleName());
            t.printStackTrace();
        }
        try {
            Log.d("w4s:MainActivity ","w4s:MainActivity  onClick exit (no Home): sendBroadcast com.dalvolio.pna.FINISH");
            Intent local = new Intent("com.dalvolio.pna.FINISH");
            local.putExtra("update", true);
            local.putExtra("shutdown", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(local);
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  unable to send finish_all intent with shutdown extra, services may continue to run. " +
                    t.getClass().getSimpleName());
            t.printStackTrace();
        }
        finish();
        if ( this.dialog != null ) this.dialog.destroy();
    }

    private void onExitCancelClick(DialogInterface dialog, int which) {
        if ( this.dialog != null ) this.dialog.destroy();
    }


    /**
     * Back key handler, wired through the OnBackPressedDispatcher callback, which consumes every
     * back press. While the status is an alarm nothing happens. A running test is stopped instead
     * of exiting. Otherwise the exit dialog appears, unless this app is the default launcher.
     */
    public void onBackPressedExit() {
        PnaStatus eStat = PnaStatus.PNA_SCHARF;
        try {
            // If this read throws, eStat keeps PNA_SCHARF instead of the database default; the log
            // message states that the activity then does not exit.
            eStat = PnaStatus.fromCode(getDbService().getInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode()));
        } catch(Throwable t) {
            Log.e("w4s:MainActivity ","w4s:MainActivity  onBackPressed: current state of pna could not be read from DB. Do not exit.");
        }
        boolean isHome = DeviceUtils.getDefaultLauncherPackage(this).equals(getPackageName());

        // Nicht scharf: ein laufender Test wird sofort beendet, sonst wird der Beenden-Dialog gezeigt.
        if ( !eStat.isPnaAlarm()) {
            // Stopping a test writes PNA_UNSCHARF_USER, broadcasts UI_ACTION with acttion_what 7
            // and signal_test_stopped_sound, turns off GPS if GpsService is active, and shows a
            // toast. The activity stays open.
            if ( eStat.isTestAlarm() ) {
                try {
                    Log.d("w4s:MainActivity ", "w4s:MainActivity  onExit (with dialog): reset test to unscharf");
                    getDbService().setInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode());
                    Intent intent = new Intent();
                    intent.setAction("com.dalvolio.pna.emergency.UI_ACTION");
                    intent.putExtra("acttion_what", 7);
                    intent.putExtra("signal_test_stopped_sound", true);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    if (GpsService.isActive) {
                        getGpsService().disableGps();
                    }
                } catch (Throwable t) {
                    Log.e("w4s:MainActivity ", "w4s:MainActivity  onBackPressed while in Selftest: terminating Test via setting PNA_UNSCHARF_USER failed: " + t.getClass().getSimpleName());
                    t.printStackTrace();
                }
                try {Toast.makeText(this, getString(R.string.toast_pna_test_stopped_back_press), Toast.LENGTH_LONG).show(); } catch (Throwable tt) {}
            } else {
                // As default launcher this activity is the home screen, so back never offers to
                // exit it.
                if ((!isHome)) {
                    showExitDialog();
                }
            }
        }
    }


    /**
     * Asks whether to terminate, at normal priority. Yes runs onExitConfirmClick, and No only
     * destroys the dialog.
     */
    public void showExitDialog() {
        if ( dialog != null ) dialog.destroy();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_exit_title);
        DialogInterface.OnClickListener yesListener = (d, i) -> onExitConfirmClick(d, i);
        DialogInterface.OnClickListener noListener = (d, i) -> onExitCancelClick(d, i);
        builder.setPositiveButton(R.string.terminte, yesListener);
        builder.setNegativeButton(R.string.dont_terminate, noListener);
        dialog = new DisplayOverlayDialog(this);
        dialog.showIfHigherPriority(builder, IntConstants.DIALOG_PRIORITY_NORMAL);
    }


    /**
     * Builds the kiosk unlock dialog around an inflated view. The dialog is shown before its
     * fields are wired, so the view must already be inflated and passed to the builder. Both the
     * OK button and the keyboard's editor action run checkPasswordInput.
     */
    private void showPasswordDialog() {
        if ( dialog != null ) dialog.destroy();
        View passwordView = getLayoutInflater().inflate(R.layout.kiosk_unlock_password_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(passwordView);
        dialog = new DisplayOverlayDialog(this);
        dialog.showIfHigherPriority(builder, IntConstants.DIALOG_PRIORITY_NORMAL);

        TextView btnOk = (Button)passwordView.findViewById(R.id.btn_ok);
        passwordInput = (EditText)passwordView.findViewById(R.id.kiosk_unlock_password);
        TextView hint = (TextView)passwordView.findViewById(R.id.kiosk_unlock_password_hint);
        // The hint always shows the kiosk_unlock_password_error text, also on first display.
        hint.setText(R.string.kiosk_unlock_password_error);

        btnOk.setOnClickListener(v -> onPasswordOkClick(v));

        passwordInput.setOnEditorActionListener((v, a, ex) -> onPasswordEditorAction(v, a, ex));

        passwordInput.requestFocus();
        // Password variation with no suggestions, so the typed text is masked and kept out of the
        // keyboard's suggestion list.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
    }

    private void onPasswordOkClick(View view) {
        checkPasswordInput();
    }

    private void onUsageCancelClick(DialogInterface dialog, int which) {
        if (this.dialog != null) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
    }

    private void onUsageCancel(DialogInterface dialog) {
        if (this.dialog != null) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
    }

    /**
     * OK handler of the usage-access dialog: closes it and opens the system usage access settings,
     * logging if the screen cannot be started.
     */
    private void onUsageAccessClick(DialogInterface dialog, int which) {
        if (this.dialog != null) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
        try {
            Log.w("w4s:MainActivity ","w4s:MainActivity  onClick overlayDialog OK: startActivity " + Settings.ACTION_USAGE_ACCESS_SETTINGS );
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ","w4s:MainActivity  error opening Settings.ACTION_USAGE_ACCESS_SETTINGS");
            t.printStackTrace();
        }
    }


    /**
     * Idempotent while a task exists. It reuses or creates the Timer and schedules a task that
     * fires immediately and then every 10 * 1000 = 10000 ms. onPause cancels and nulls the task,
     * so each onResume starts a fresh one.
     */
    private void startStatusTimer() {
        if ( statusTask != null ) return;

        if ( statusTimer == null ) {
            statusTimer = new Timer();
        }
        final MainActivity that = this;
        statusTask = new TimerTask() {
            @Override public void run() {
                // The task runs on the timer thread. It only refreshes the badge while the
                // activity is at least RESUMED, so a paused screen is not touched.
                if ( that.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) ) {
                    // The Thread object is only used as a Runnable. runOnUiThread calls its run
                    // method on the UI thread, and no separate thread is started.
                    that.runOnUiThread(new Thread() {
                        public void run() {
                            refreshMissedCallBadge(that);
                        }
                    });
                }
            } };
        statusTimer.schedule(statusTask, 0, 10 * 1000);
    }

    static void refreshMissedCallBadge(MainActivity that) {
        that.updateMissedCallBadge();
    }

    /**
     * Marks the kiosk hot before opening the home-app settings. When onInitFinished next reaches
     * checkKioskOnResume, the device is locked if this app is now the default launcher; otherwise
     * it is unlocked, which clears the flag again.
     */
    private void onHomeSettingsClick(DialogInterface dialog, int which) {
        if (this.dialog != null) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
        try {
            getDbService().setBoolean("pna_kiosk_ishot", true);
            Log.d("w4s:MainActivity ", "w4s:MainActivity  dialog ok click: startActivity " + Settings.ACTION_HOME_SETTINGS );
            startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  ShowDeleteDefaultLauncherDialog.posBtnClick: error setting pna_kiosk_ishot or launching home settings: " + t.getMessage());
        }
    }

    private void onHomeCancelClick(DialogInterface dialog, int which) {
        if ( this.dialog != null ) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
    }

    private void onHomeCancel(DialogInterface dialog) {
        if ( this.dialog != null ) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
    }


    /**
     * OK handler used when lockWithHomeApp finds the launcher package "android". After marking the
     * kiosk hot it starts a plain HOME intent in a new task, so the system can let the user pick
     * this app as home. Any error is logged.
     */
    private void onLockDownOkClick(DialogInterface dialog, int which) {
        try {
            if (this.dialog != null) this.dialog.destroy();
            else dialog.dismiss();
            this.dialog = null;
            try {
                getDbService().setBoolean("pna_kiosk_ishot", true);
            } catch (Throwable td) {
                Log.e("w4s:MainActivity ", "w4s:MainActivity  onLockClicked: unable to set kiosk hot in db: " + td.getMessage());
            }
            Log.w("w4s:MainActivity ", "w4s:MainActivity  onLockClicked: startActivity HOME for Default to w4s");
            Intent setIntent = new Intent(Intent.ACTION_MAIN);
            setIntent.addCategory(Intent.CATEGORY_HOME);
            setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(setIntent);
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  error in LockDownActivationDialog onClick: ", t);
        }
    }

    private void onLockDownCancelClick(DialogInterface dialog, int which) {
        if ( this.dialog != null ) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
    }

    private void onLockDownCancel(DialogInterface dialog) {
        if ( this.dialog != null ) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
    }

    /**
     * Starts Downloader with the plugins and ftp values from the last update broadcast, then
     * finishes this activity.
     */
    private void onUpdateOkClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Log.w("w4s:MainActivity ", "w4s:MainActivity  dialog update ok: startActivity Downloader");
        Intent intent = new Intent(this, Downloader.class);

        intent.putExtra("plugins", pluginsSetting);
        intent.putExtra("ftp", ftpSetting);
        startActivity(intent);
        this.finish();
    }

    private static void onCancelDialogClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Stops PNAKioskService, writes pna_kiosk_ishot false, broadcasts on_lock_unlock so listeners
     * can react, and refreshes the lock button. Each step is independent, so a failed stop still
     * clears the flag.
     */
    private void unlockDevice(boolean onErrorSetUnlocked) {
        Log.d("w4s:MainActivity ", "w4s:MainActivity  lockDevice..");
        try {
            Intent intent = new Intent(this, PNAKioskService.class);
            intent.setAction("com.dalvolio.pna.kiosk.START_KIOSK");
            intent.putExtra("intent_sender", "MainActivity: full unlock");
            // stopService picks the service by its component. The action and extra on this intent
            // do not change which service is stopped.
            getBaseContext().stopService(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            getDbService().setBoolean("pna_kiosk_ishot", false);
            Log.d("w4s:MainActivity ", "w4s:MainActivity  device unlocked (pna_kiosk_ishot set to false)");

        } catch(Throwable t) {
            Log.e("w4s:MainActivity ",  "w4s:MainActivity  unlockDevice: error on setting pna_kiosk_ishot to false: ", t);
        }
        try {
            Intent intent = new Intent("com.dalvolio.pna.on_lock_unlock");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } catch (Throwable tt) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  error: broadcast for locked / unlocked change failed. This is no serious error, expect things to go normal.");
        }
        setLockByStatus();
    }

    /**
     * Counterpart of unlockDevice. It writes pna_kiosk_ishot true, broadcasts on_lock_unlock,
     * starts PNAKioskService if DeviceUtils reports it is not running, and refreshes the lock
     * button.
     */
    private void lockDevice() {
        Log.d("w4s:MainActivity ", "w4s:MainActivity  lockDevice..");

        try {
            getDbService().setBoolean("pna_kiosk_ishot", true);
            Log.d("w4s:MainActivity ", "w4s:MainActivity  device locked (pna_kiosk_ishot set to true)");
        } catch(Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  lockDevice: error on setting pna_kiosk_ishot to true: ", t);
        }
        try {
            Intent intent = new Intent("com.dalvolio.pna.on_lock_unlock");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } catch (Throwable tt) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  error: broadcast for locked / unlocked change failed. This is no serious error, expect things to go normal.");
        }
        kioskServiceRunning = DeviceUtils.isKioskServiceRunning(getApplicationContext());
        if ( !kioskServiceRunning ) {
            Log.d("w4s:MainActivity ", "w4s:MainActivity  PNA should be hot but PNAKioskService is not running. Starting..");
            Intent intent = new Intent(this, PNAKioskService.class);
            intent.setAction("com.dalvolio.pna.kiosk.START_KIOSK");
            kioskServiceRunning = true;
            try {
                // From Android O on, a service started while the app may be in the background must
                // go through startForegroundService. Older versions use startService.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) getBaseContext().startForegroundService(intent);
                else getBaseContext().startService(intent);
            } catch (Throwable txe) {
                txe.printStackTrace();
            }
        }
        setLockByStatus();
    }

    /**
     * The default false applies when the key is missing. Only a thrown read leaves hot null and
     * returns true, so an unreadable state counts as locked and a lock click then asks for the
     * password.
     */
    private boolean isKioskHot() {
        Boolean hot = null;
        try {
            hot = getDbService().getBoolean("pna_kiosk_ishot", false);
        } catch(Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  exception on getIsKioskHot: ", t);
        }
        if ( hot == null ) {
            Log.w("w4s:MainActivity ", "w4s:MainActivity  pna_kiosk_ishot got null from db! return true");
            return true;
        } else {
            return hot;
        }
    }

    /**
     * Three cases by current default launcher. If it is this app, lock at once. If it is
     * "android", show the lockdown dialog that starts a HOME intent. Any other launcher gets a
     * dialog that opens the home-app settings.
     */
    private void lockWithHomeApp() {
        Log.d("w4s:MainActivity ", "w4s:MainActivity  getHomeAppAndLock begins..");
        String strHomePkgCurrent = DeviceUtils.getDefaultLauncherPackage(getBaseContext());
        Log.d("w4s:MainActivity ", "w4s:MainActivity  getHomeAppAndLock current home package name: " + strHomePkgCurrent);
        if (strHomePkgCurrent.equals(getPackageName())) {
            lockDevice();
        } else if (strHomePkgCurrent.equals("android")) {
            showLockDownDialog();
        } else {
            showHomeDefaultDialog();
        }
    }


    /**
     * Builds its message from three string resources joined by spaces. A failure to build or show
     * is logged, and the field may then hold a dialog that was never shown.
     */
    public void showLockDownDialog() {
        if ( dialog != null ) dialog.destroy();
        String strMessage = getResources().getString(R.string.dialog_lockdown_msg_start) + " "
                + getResources().getString(R.string.dialog_lockdown_msg_app) + " "
                + getResources().getString(R.string.dialog_lockdown_msg_end);
        try {
            dialog = new DisplayOverlayDialog(this);
            dialog.showIfHigherPriority(new AlertDialog.Builder(MainActivity.this)
                    .setTitle(getResources().getString(R.string.main_pw_pres_home_title))
                    .setMessage(strMessage)
                    .setPositiveButton("OK", (d, i) -> onLockDownOkClick(d, i))
                    .setNegativeButton(getResources().getString(android.R.string.cancel), (d, i) -> onLockDownCancelClick(d, i))
                    .setOnCancelListener(d -> onLockDownCancel(d)), IntConstants.DIALOG_PRIORITY_HIGH);
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  error on ShowLockDownActivationDialog: ", t);
        }
    }

    /**
     * Asks the user to make this app the home app. OK opens the home settings after marking the
     * kiosk hot, and Cancel or back only closes the dialog.
     */
    public void showHomeDefaultDialog() {
        if ( dialog != null ) dialog.destroy();
        dialog = new DisplayOverlayDialog(this);
        dialog.showIfHigherPriority(new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.main_pw_pres_home_title))
                .setMessage(getResources().getString(R.string.main_pw_press_home_message))
                .setPositiveButton("OK", (d, i) -> onHomeSettingsClick(d, i))
                .setNegativeButton(getResources().getString(android.R.string.cancel), (d, i) -> onHomeCancelClick(d, i))
                .setOnCancelListener(d -> onHomeCancel(d)), IntConstants.DIALOG_PRIORITY_HIGH);
    }

    /**
     * OK handler of the battery-optimization dialog: closes it, allows settings screens through
     * the kiosk broadcast, then opens the battery optimization settings.
     */
    private void onBatteryOptimizationClick(DialogInterface dialog, int which) {
        if (this.dialog != null) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
        // wir senden erst jetzt an den KioskService de intent, ab jetzt dürfen settings bildschirme aufgemacht werden.
        try {
            Intent intent = new Intent("KIOSK_ALLOW_SUBSETTINGS");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ","w4s:MainActivity  error sending broadcast NAKioskService.ALLOW_SUB_SETTINGS"); t.printStackTrace();
        }
        try {
            Log.w("w4s:MainActivity ","w4s:MainActivity  startActivity " + Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS );
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ","w4s:MainActivity  error opening Settings.ACTION_MANAGE_OVERLAY_PERMISSION");
            t.printStackTrace();
        }
    }

    private void onBatteryOptimizationCancelClick(DialogInterface dialog, int which) {
        if (this.dialog != null) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
    }

    private void onBatteryOptimizationCancel(DialogInterface dialog) {
        if (this.dialog != null) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
    }

    /**
     * High-priority dialog that asks the user to exclude the app from battery optimization. Any
     * current dialog is replaced first.
     */
    public void showBatteryOptimizationDialog() {
        if ( dialog != null ) dialog.destroy();
        dialog = new DisplayOverlayDialog(MainActivity.this);
        dialog.showIfHigherPriority(new AlertDialog.Builder(MainActivity.this)
                .setTitle(getResources().getString(R.string.battery_optimization_title))
                .setMessage(getResources().getString(R.string.battery_optimization_msg))
                .setPositiveButton("OK", (d, i) -> onBatteryOptimizationClick(d, i))
                .setNegativeButton(getResources().getString(android.R.string.cancel), (d, i) -> onBatteryOptimizationCancelClick(d, i))
                .setOnCancelListener(d -> onBatteryOptimizationCancel(d)), IntConstants.DIALOG_PRIORITY_HIGH);
    }

    /**
     * Called only for configuration changes the activity is declared to handle itself. Besides the
     * superclass call it only logs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.w("w4s:MainActivity ","w4s:MainActivity  onConfigurationChanged");
    }


    /**
     * OK handler of the NFC dialog: closes it, sends the same KIOSK_ALLOW_SUBSETTINGS broadcast as
     * the other settings handlers, then opens the NFC settings.
     */
    private void onNfcSettingsClick(DialogInterface dialog, int which) {
        if (this.dialog != null) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
        try {
            Intent intent = new Intent("KIOSK_ALLOW_SUBSETTINGS");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ","w4s:MainActivity  error sending broadcast NAKioskService.ALLOW_SUB_SETTINGS"); t.printStackTrace();
        }

        try {
            Log.w("w4s:MainActivity ","w4s:MainActivity  startActivity " + Settings.ACTION_NFC_SETTINGS );
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ","w4s:MainActivity  error opening Settings.ACTION_MANAGE_OVERLAY_PERMISSION");
            t.printStackTrace();
        }
    }

    private void onNfcCancelClick(DialogInterface dialog, int which) {
        if ( this.dialog != null ) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
    }

    private void onNfcCancel(DialogInterface dialog) {
        if ( this.dialog != null ) this.dialog.destroy();
        else dialog.dismiss();
        this.dialog = null;
    }

    /**
     * High-priority dialog asking the user to switch NFC on. Any current dialog is replaced first.
     */
    public void showNfcDialog() {
        if ( dialog != null ) dialog.destroy();

        dialog = new DisplayOverlayDialog(this);
        dialog.showIfHigherPriority(new AlertDialog.Builder(this)
                .setTitle("NFC")
                .setMessage(R.string.nfc_enable_message)
                .setPositiveButton("OK", (d, i) -> onNfcSettingsClick(d, i))
                .setNegativeButton(getResources().getString(android.R.string.cancel), (d, i) -> onNfcCancelClick(d, i))
                .setOnCancelListener(d -> onNfcCancel(d)), IntConstants.DIALOG_PRIORITY_HIGH);
    }

    /**
     * Returning true consumes every editor action, including a hardware Enter event, and each one
     * triggers a password check.
     */
    private boolean onPasswordEditorAction(TextView view, int i1, KeyEvent keyEvent) {
        checkPasswordInput();
        return true;
    }

    /**
     * A long press always opens the dialer, even when there are missed calls to show.
     */
    private boolean onTelButtonLongClick(View view) {
        openDialer();
        return true;
    }

    /**
     * A plain tap opens the dialer during a call or when no missed calls are pending. Otherwise it
     * opens the call log through ACTION_VIEW with the CallLog type, so the missed calls can be
     * seen.
     */
    private void onTelButtonClick(View view) {
        try {
            boolean ongoing = AlertPhoneHandler.isCallActive(MainActivity.this);
            if ( ongoing || getMissedCallCount().equals("0")) {
                openDialer();
            } else {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setType(CallLog.Calls.CONTENT_TYPE);
                startActivity(intent);
            }
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ","w4s:MainActivity  onClick Tel (no ongoing call): exception= " + t.getClass().getSimpleName());
            t.printStackTrace();
        }
    }

    private void onGateButtonClick(Class frag, View clickedbtn) {
        Log.d("w4s:MainActivity ", "w4s:MainActivity button: switchFragment to " + frag);
        // FragmentTransaction.commit is asynchronous, so the back stack may still show the old top
        // here. The back stack listener refreshes the buttons again once the change lands. The
        // other button handlers rely on the same pattern.
        switchFragment(frag);
        updateFragmentButtons();
    }

    private void onStartupButtonClick(Class frag, View clickedbtn) {
        Log.d("w4s:MainActivity ", "w4s:MainActivity button: switchFragment to " + frag);
        switchFragment(frag);
        updateFragmentButtons();
    }

    private void onExtrasButtonClick(View view) {
        switchFragment(KioskFragment.class);
        updateFragmentButtons();
    }

    /**
     * Reader-mode callback. The tag is sent unless it has the same id as the last sent tag and
     * that one was scanned less than 120 s ago. Example: a tag sent at 0 s and read again at 90 s
     * gives 90000 / 1000 = 90, so it is skipped; at 125 s it is sent.
     */
    private void onNfcTagDiscovered(Tag tag) {
        Log.d("w4s:MainActivity ", "w4s:MainActivity  onTagDiscovered (NFC)");
        if (tag != null) {
            try {
                NfcTagLocation loc = new NfcTagLocation(tag);
                // lastNfcTag only changes when a tag is sent, so skipped reads do not extend the
                // window. The 120 s count from the last sent scan.
                if (lastNfcTag == null || !lastNfcTag.sameIdAs(loc) ||
                        ((System.currentTimeMillis() - lastNfcTag.getScanTime()) / 1000L) >= 120L) {
                    sendNfcTagToGate(loc);
                }
            } catch (Throwable t) {
                Log.e("w4s:MainActivity ", "w4s:MainActivity  error on NfcLocation from Tag or sendNfcTagToGate: " + t.getMessage());
            }
        } else {
            Log.w("w4s:MainActivity ", "w4s:MainActivity  onTagDiscovered: tag was null!");
        }
    }

    private void onEmergencyButtonClick(Class fragment, View v) {
        Log.d("w4s:MainActivity ", "w4s:MainActivity button: switchFragment to " + fragment);
        switchFragment(fragment);
        updateFragmentButtons();
    }

    /**
     * Needs an adapter, the NFC inhouse setting, and no active registration. It then registers
     * foreground dispatch, which delivers tags to onNewIntent, and also reader mode, which
     * delivers them to onNfcTagDiscovered.
     */
    public void enableNfcForegroundDispatch() {
        if ( getNfcAdapter() == null ) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  enableNfcForegroundDispatch error: nfc adapter is null");
            return;
        }
        getInhouseLocationSetting();
        if ( !nfcInhouse ) {
            Log.v("w4s:MainActivity ", "w4s:MainActivity  enableNfcForegroundDispatch called with disabled nfc setting.NOP.");
            return;
        }
        if ( nfcDispatchEnabled ) {
            Log.v("w4s:MainActivity ", "w4s:MainActivity  enableNfcForegroundDispatch: already enabled.. nop" );
            return;
        }
        // SINGLE_TOP makes a dispatched tag reuse this running activity through onNewIntent
        // instead of creating a new instance.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE lets the system fill the tag extras into the intent when it fires;
        // handleNfcIntent reads them from there.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        // One filter covers the NDEF, tag and tech actions in the default category with any MIME
        // type. The tech list is empty.
        String[][] techList = new String[][]{};
        IntentFilter[] intentFilter = new IntentFilter[]{ new IntentFilter() };
        intentFilter[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intentFilter[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        intentFilter[0].addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        intentFilter[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            intentFilter[0].addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e("w4s:MainActivity ","w4s:MainActivity  illegal mimimi type!");
        }
        getNfcAdapter().enableForegroundDispatch(this, pendingIntent, intentFilter, techList);
        readerCallback = tag -> onNfcTagDiscovered(tag);
        // Reader mode for NFC-A, B, F and V with no extras bundle. Tags found this way go to
        // readerCallback.
        getNfcAdapter().enableReaderMode(this, readerCallback, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
        nfcDispatchEnabled = true;
    }

    public void disableNfcForegroundDispatch() {
        if ( getNfcAdapter() == null ) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  disableNfcForegroundDispatch error: nfc adapter is null");
            return;
        }
        // Both registrations are removed together and the flag reset, so a later enable call
        // registers again.
        if ( nfcDispatchEnabled ) {
            getNfcAdapter().disableForegroundDispatch(this);
            getNfcAdapter().disableReaderMode(this);
            nfcDispatchEnabled = false;
            Log.d("w4s:MainActivity ", "w4s:MainActivity  NFC foreground dispatch has been disabled");
        } else {
            Log.v("w4s:MainActivity ", "w4s:MainActivity  NFC foreground dispatch is already disabled. NOP");
        }
    }


    /**
     * Fetched lazily. On a device without NFC the result is null and is fetched again on the next
     * call; callers check for null.
     */
    public NfcAdapter getNfcAdapter() {
        if (null == nfcAdapter) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        }
        return nfcAdapter;
    }

    /**
     * Registers a one-time receiver for the FINISH action, sent by the crash handler and by the
     * exit dialog among others. It copies the fullscreen setting to preferences before finishing,
     * so a restart applies it. A second call is ignored while registered.
     */
    public void registerFinishReceiver() {
        if (finishReceiver != null) {
            Log.d("w4s:MainActivity ", "w4s:MainActivity  finishReceiver already registered.");
            return;
        }
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("w4s:MainActivity ", "w4s:MainActivity  finish comes call activity.finish()");
                keepFullscreenSetting(); // Neustart nach ##setset## oder Einstellungen
                MainActivity.this.finish();
            }
        };
        try {
            IntentFilter f = new IntentFilter();
            f.addAction("com.dalvolio.pna.FINISH");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver, f);
            Log.d("w4s:MainActivity ", "w4s:MainActivity  com.dalvolio.pna.FINISH receiver registered");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Listens for incoming_msg broadcasts and feeds them to the chat bar. A second call is ignored
     * while the receiver is registered.
     */
    public void registerMsgReceiver() {
        if (msgArrivedReceiver == null) {
            Log.d("w4s:MainActivity ", "w4s:MainActivity  registering MsgArrivedReceiver.");
            msgArrivedReceiver = new MsgArrivedReceiver();
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(msgArrivedReceiver, new IntentFilter("com.dalvolio.pna.gate.incoming_msg"));
        } else {
            Log.d("w4s:MainActivity ", "w4s:MainActivity  MsgArrivedReceiver already registered");
        }
    }

    public String getGateSmsNumber() {
        if (null == gateSmsNumber) {
            try {
                gateSmsNumber = getDbService().getString("pna_gate_sms_tel", "none");
            } catch (Throwable t) {
                Log.e("w4s:MainActivity ", "w4s:MainActivity  error loading sms tel from db!: " + t.getClass().getSimpleName());
                t.printStackTrace();
            }
        }
        return gateSmsNumber;
    }

    /**
     * Listens for MSGCLICK broadcasts, which hide the chat bar. Like the other register methods it
     * is called from every onResume and skips when already registered.
     */
    public void registerMsgClickReceiver() {
        if (msgClickReceiver != null) {
            Log.d("w4s:MainActivity ", "w4s:MainActivity  msgClickReceiver already registered");
            return;
        }
        msgClickReceiver = new MsgClickReceiver();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(msgClickReceiver, new IntentFilter("com.dalvolio.pna.gate.MSGCLICK"));
        Log.d("w4s:MainActivity ", "w4s:MainActivity  msgClickReceiver receiver registered");
    }

    /**
     * Inverts pna_hide_chat, so chat is shown unless hidden. A read error counts as enabled and
     * the value is cached for this instance.
     */
    public boolean isChatEnabled() {
        if (null == chatEnabled) {
            try {
                chatEnabled = !getDbService().getBoolean("pna_hide_chat", false);
            } catch (Throwable t) {
                Log.e("w4s:MainActivity ", "w4s:MainActivity  error getting setting pna_gate_show from db: " + t.getClass().getSimpleName());
                t.printStackTrace();
                chatEnabled = true;
            }
        }
        return chatEnabled;
    }

    /**
     * On an update broadcast it stores the plugins and ftp extras and shows dialog 4. An OK there
     * hands them to Downloader.
     */
    public void registerUpdateReceiver() {
        if (updateReceiver != null) {
            Log.d("w4s:MainActivity ", "w4s:MainActivity  updateAvailReceiver already registered");
            return;
        }
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity.this.pluginsSetting = intent.getExtras().getString("plugins");
                MainActivity.this.ftpSetting = intent.getExtras().getString("ftp");
                MainActivity.this.showDialogById(4);
            }
        };
        try {
            IntentFilter f = new IntentFilter();
            f.addAction("com.dalvolio.pna.AVAILUPDATE");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(updateReceiver, f);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Decides whether buildFragmentButtons adds the second EmergencyFragment button with the main
     * drawable. A read error counts as shown.
     */
    public boolean isHomeShown() {
        if (null == homeShown) {
            try {
                homeShown = getDbService().getBoolean("pna_home_show", false);
                Log.d("w4s:MainActivity ", "w4s:MainActivity  Home Bildschirm anzeigen? " + homeShown);
            } catch (Throwable t) {
                Log.e("w4s:MainActivity ", "w4s:MainActivity  error getting setting pna_home_show: " + t.getClass().getSimpleName());
                t.printStackTrace();
                homeShown = true;
            }
        }
        return homeShown;
    }

    /**
     * Queues the tag's command through insertToSend, with arguments 3 and false, when the command
     * is non-empty. The tag is then remembered for the 120-second repeat filter. It returns true
     * even when the command was empty and nothing was queued, and false for a null tag or an
     * exception.
     */
    public boolean sendNfcTagToGate(NfcTagLocation tagLocation) {
        if (tagLocation != null) {
            try {
                String strNfcIdCommand = tagLocation.buildCommand();
                if (strNfcIdCommand != null && strNfcIdCommand.length() > 0) {
                    getDbService().insertToSend(strNfcIdCommand, 3, false);
                }
                lastNfcTag = tagLocation;
                return true;
            } catch (Throwable t) {
                Log.e("w4s:MainActivity ","w4s:MainActivity  error on sending NFC Tag Id (SendMessage) to Server: " + t.getClass().getSimpleName());
                t.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public NfcTagLocation getLastNfcTag() { return lastNfcTag; }
    private NfcTagLocation lastNfcTag = null;

    /**
     * Lower-cased pna_inhouse_position. Null until the first read succeeds; after that
     * getInhouseLocationSetting does not read the database again.
     */
    private String inhousePosition = null;

    /**
     * Maps the setting to the two flags. A value starting with "none" or "off" clears both, "both"
     * or "mixed" sets both, any value containing "nfc" sets nfcInhouse, and exactly "ble" sets
     * bleInhouse. For example "nfc_ble" sets only nfcInhouse. A read error leaves the flags
     * unchanged and the position null.
     */
    public String getInhouseLocationSetting() {
        if ( inhousePosition == null ) {
            try {
                inhousePosition = getDbService().getString("pna_inhouse_position", "none").toLowerCase();
                if ( inhousePosition == null ) inhousePosition = "none";

                if ( inhousePosition.startsWith("none") || inhousePosition.startsWith("off") ) {
                    Log.d("w4s:MainActivity ", "w4s:MainActivity  no inhouse position configured");
                    nfcInhouse = bleInhouse = false;
                } else {
                    if ( inhousePosition.toLowerCase().equals("both") || inhousePosition.toLowerCase().equals("mixed") ) {
                        Log.d("w4s:MainActivity ", "w4s:MainActivity  NFC inhouse position configured");
                        Log.d("w4s:MainActivity ", "w4s:MainActivity  BLE inhouse position configured");
                        nfcInhouse = bleInhouse = true;
                    } else {
                        if ( inhousePosition.toLowerCase().contains("nfc") ) {
                            Log.d("w4s:MainActivity ", "w4s:MainActivity  NFC inhouse position configured");
                            nfcInhouse = true;
                        }
                        if ( inhousePosition.equalsIgnoreCase("ble") ) {
                            Log.d("w4s:MainActivity ", "w4s:MainActivity  BLE inhouse position configured");
                            bleInhouse = true;
                        }
                    }
                }

            } catch (Throwable t) {
                Log.e("w4s:MainActivity ",  "w4s:MainActivity  getInhouseLocationSetting error reading from db: " + t.getClass().getSimpleName());
                t.printStackTrace();
            }
        }
        return inhousePosition;
    }


    /**
     * Hintergrundbild aus einer Datei laden, sonst aus den Ressourcen.
     */
    protected void setBackgroundImage() {
        try {
            int iOrientation = getResources().getConfiguration().orientation;
            String strBgPathNoOrientation = Environment.getExternalStorageDirectory().getAbsolutePath() + "/w4n/bg_";
            File landFile = new File(strBgPathNoOrientation + "land.png"), portFile = new File(strBgPathNoOrientation + "port.png");
            View bg = findViewById(R.id.llRoot);
            // Image files are used only if both orientations exist, so a single file alone falls
            // back to the built-in drawables.
            if ( !landFile.exists() || !portFile.exists() ) {
                if ( iOrientation == Configuration.ORIENTATION_LANDSCAPE ) bg.setBackgroundResource(R.drawable.background_landscape);
                else bg.setBackgroundResource(R.drawable.background_portrait);
            } else {
                Bitmap bg_image;
                // Only the current orientation's file is decoded. Turning the device later does
                // not reload it unless the method runs again.
                if ( iOrientation == Configuration.ORIENTATION_LANDSCAPE ) bg_image = BitmapFactory.decodeFile(landFile.getAbsolutePath());
                else bg_image = BitmapFactory.decodeFile(portFile.getAbsolutePath());
                Drawable drawableBackground = new BitmapDrawable(getResources(), bg_image);
                bg.setBackground(drawableBackground);
            }
        } catch (Throwable t2) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  error on setBackgroundImage: " + t2.getMessage());
            t2.printStackTrace();
        }
    }


    /**
     * Called on every resume with a database. With no password, an empty one or "none" it unlocks
     * and shows a toast. With a password and the kiosk function off it unlocks. With both, the
     * stored hot flag decides between lockDevice and unlockDevice. A null service or a failed
     * password read returns without doing anything.
     */
    public void startupLockOrUnlock() {
        String strPwLocal = null;
        if ( getDbService() == null ) { Log.e("w4s:MainActivity ", "w4s:MainActivity  startupLockOrUnlock: db not ready. Stop."); return; }
        try { strPwLocal = getDbService().getString("pna_unlock_pw", null); } catch (Throwable td) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  startupLockOrUnlock: error reading pna_unlock_pw, stop");
            return;
        }
        // wenn wir schon sperren bevor es überhaupt ein PW gibt, kommen wir nie wieder rein.
        if ( strPwLocal != null && strPwLocal.length() != 0 && !strPwLocal.equalsIgnoreCase("none") ) {
            if ( isKioskFunctionEnabled() ) {
                if ( isKioskHot() ) { Log.w("w4s:MainActivity ", "w4s:MainActivity  startupLockOrUnlock: pw set and db says device is hot, lock!");
                    lockDevice(); } else { Log.w("w4s:MainActivity ", "w4s:MainActivity  startupLockOrUnlock: pw set and db says device is not hot, unlock!");
                    unlockDevice(false); } } else {
                Log.w("w4s:MainActivity ", "w4s:MainActivity  keine Kiosk Funktion. unlock ausf\u00c3\u00bchren, falls Bully noch l\u00c3\u00a4uft.");
                unlockDevice(true);
            }
        } else {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  startupLockOrUnlock: no pw set, unlock device!");
            unlockDevice(true);
            Toast.makeText(MainActivity.this, getResources().getString(R.string.kiosk_no_pw_no_lock), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Handles tags from foreground dispatch. It requires the NFC inhouse setting, a non-empty
     * action, an armed status and one of the three NFC actions, then reads the tag and applies the
     * same 120-second repeat filter as reader mode. It returns true only when sendNfcTagToGate
     * queued the tag.
     */
    public boolean handleNfcIntent(Intent intent) {
        getInhouseLocationSetting();
        if ( !nfcInhouse ) {
            Log.v("w4s:MainActivity ", "w4s:MainActivity  tryHandleNfcIntent: nfc inhouse location not configured.. ignoring nfc tag intents. NOP.");
            return false;
        }
        if ( intent == null ) {
            Log.w("w4s:MainActivity ", "w4s:MainActivity  tryHandleNfcIntent: given intent is null");
            return false;
        }
        String strAction = intent.getAction();
        if ( strAction == null || strAction.length() == 0 ) {
            Log.w("w4s:MainActivity ", "w4s:MainActivity  tryHandleNfcIntent: intent action is null/empty"); return false;
        }
        try {
            // If reading pna_status throws, the armed check is skipped and the tag is still
            // processed.
            int iStatusCode = getDbService().getInt("pna_status", PnaStatus.PNA_UNSCHARF_USER.getCode() );
            PnaStatus st = PnaStatus.fromCode(iStatusCode);
            if ( !st.isPnaAlarm() ) {
                Log.w("w4s:MainActivity ", "w4s:MainActivity  NFC intent aber PNA ist nicht scharf.. ignorieren!");
                return false;
            }
        } catch (Throwable th) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  error checking pna_status");
        }
        Log.d("w4s:MainActivity ", "w4s:MainActivity  tryHandleNfcIntent: action=" + strAction);
        if (!strAction.equalsIgnoreCase(NfcAdapter.ACTION_NDEF_DISCOVERED) &&
                !strAction.equalsIgnoreCase(NfcAdapter.ACTION_TAG_DISCOVERED) &&
                    !strAction.equalsIgnoreCase(NfcAdapter.ACTION_TECH_DISCOVERED)) {
            Log.d("w4s:MainActivity ", "w4s:MainActivity  tryHandleNfcIntent: non-nfc action is ignored. " );
            return false;
        }
        Log.d("w4s:MainActivity ", "w4s:MainActivity  tryHandleNfcIntent: NFC discovered.. getTag" );

        try {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if ( tag != null ) {
                try {
                    Log.d("w4s:MainActivity ", "w4s:MainActivity  tryHandleNfcIntent: NFC discovered.. got tag.. new NfcLocation..");
                    NfcTagLocation tagLocation = new NfcTagLocation(tag);
                    tagLocation.logDetails("w4s:MainActivity ");
                    if ( lastNfcTag == null || !lastNfcTag.sameIdAs(tagLocation) ||
                            ((System.currentTimeMillis() - lastNfcTag.getScanTime()) / 1000) >= 120 ) {
                        return sendNfcTagToGate(tagLocation);
                    } else {
                        return false;
                    }
                } catch (Throwable t) {
                    Log.e("w4s:MainActivity ", "w4s:MainActivity  error on NfcLocation from Tag or sendNfcTagToGate: " + t.getMessage());
                    return false;
                }
            } else {
                Log.e("w4s:MainActivity ", "w4s:MainActivity  tryHandleNfcIntent: no tag from getParcelableExtra(NfcAdapter.EXTRA_TAG)");
                return false;
            }
        } catch(Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  error getting extra tag from nfc event: "+ t.getClass().getSimpleName());
            t.printStackTrace();
            return false;
        }
    }


    /**
     * Override of DbActivity's hook for the connected database. It saves the fullscreen setting
     * first so it survives a restart, then runs onInitFinished.
     */
    @Override
    public void onDbConnected() {
        Log.d("w4s:MainActivity ", "w4s:MainActivity  onDbReady()");
        keepFullscreenSetting();
        onInitFinished();
    }

    /**
     * commit writes synchronously, so the value is on disk even when finish follows at once, as in
     * the finish receiver.
     */
    private void keepFullscreenSetting() {
        try {
            // onCreate liest pna_fullscreen vor der DB aus pre_db_settings: gilt ab dem nächsten Start
            getSharedPreferences("pre_db_settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("pna_fullscreen", getDbService().getBoolean("pna_fullscreen", false)).commit();
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  unable to keep pna_fullscreen in pre_db_settings: " + t.getClass().getSimpleName());
        }
    }


    /**
     * Main database-dependent setup, run from onDbConnected and from every onResume with a
     * database. It checks the licence, prepares the tel button and chat bar, picks the start
     * fragment when there is no saved state, sends the start broadcasts, loads the background,
     * shows badges, and builds the button row once. Everything after the licence step shares one
     * outer try, so an exception skips the rest.
     */
    protected void onInitFinished() {
        Log.d("w4s:MainActivity ","w4s:MainActivity  onInitFinished: db ready.. start");

        // Stays 0 when LicenceChecker throws, so the licence dialog is skipped in that case.
        int iLic = 0;
        try {
            LicenceChecker licenceChecker = new LicenceChecker(this, getDbService());
            Log.d("w4s:MainActivity ", "w4s:MainActivity  checkLicense status = " + licenceChecker.licenceStatus);
            iLic = licenceChecker.licenceStatus;
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  unable to read licenseExpiredFlag (db exception)");
        }
        try {
            // Two specific licence status values show OldLicenseDialogFragment through the
            // platform fragment manager. If showing it throws, the rest of the setup is skipped.
            if ( iLic == -1718 || iLic == -2090 ) {
                if (dialog != null) dialog.destroy();
                OldLicenseDialogFragment dial = new OldLicenseDialogFragment();
                dial.show(getFragmentManager(), "w4s:MainActivity ");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return;
        }

        try {

            try {
                telEnabled = getDbService().getBoolean("pna_tel_btn", false);
            } catch (Throwable t) {
                Log.e("w4s:MainActivity ","w4s:MainActivity  unable to get pna_tel_btn assuming false! So no TelButton!");
            }
            if (telEnabled) {
                telEnabled = !hideTelButtonIfNoTelephony();
            }
            // Listeners are attached only while telEnabled is true; the button becomes visible
            // further below.
            if (telEnabled) {
                telButton.setOnClickListener(v -> onTelButtonClick(v));
                telButton.setOnLongClickListener(v -> onTelButtonLongClick(v));
            }

            if (!isChatEnabled()) {
                Log.d("w4s:MainActivity ", "w4s:MainActivity  no chat plugin in plugin table. Do NOT show Text!");
                incomingChatBar.setVisibility(View.GONE);
                incomingChatBar.setSelected(false);
            }

            // A restored instance already has its fragments back from the fragment manager, so
            // only the saved keys are logged.
            if (savedState != null) {
                Log.d("w4s:MainActivity ","w4s:MainActivity  onInitFinished retained Fragment sollte schon geladen sein");
                for (String key : savedState.keySet())
                    Log.d("w4s:MainActivity ","w4s:MainActivity  onInitFinished retained state:  Key=" + key);
            } else {
                Intent startIntent = getIntent();
                // getIntent() keeps returning the launch intent, because onNewIntent does not
                // replace it. So this goto handling runs again on every resume of this instance.
                if (startIntent != null && getIntent().hasExtra("goto")) {
                    String strGoto = getIntent().getStringExtra("goto");
                    if (strGoto != null && strGoto.equals("Settings") ) {
                        switchFragment(PnaBasicSettingsFragment.class);
                    } else if ( strGoto != null && strGoto.startsWith("fragment:") ) {
                        // Example: "fragment:app.kiosk.KioskFragment" splits into two parts and
                        // the second is resolved. A name that itself contains ":" gives more than
                        // two parts and is ignored entirely.
                        String[] ars = strGoto.split(":");
                        if ( ars != null && ars.length == 2 && ars[1] != null && ars[1].length() > 0 ) {
                            try {
                                Class<?> cls = ClassResolver.resolveClass(ars[1]);
                                if ( cls != null ) {
                                    switchFragment(cls);
                                } else {
                                    Log.d("w4s:MainActivity ","w4s:MainActivity  goto fragment error: class " + ars[1] + " could not be found. Do not switch fragment.");
                                }
                            } catch (Throwable t) {
                                Log.e("w4s:MainActivity ", "w4s:MainActivity  goto fragment startparameter: error loading fragment: " + t.getClass().getSimpleName());
                                t.printStackTrace();
                            }
                            // Forces the pending commit to run so the back stack check below sees
                            // its result. If it is still empty, because the class was unknown or
                            // could not be created, the stored start fragment is loaded.
                            getSupportFragmentManager().executePendingTransactions();
                            String[] frags = getCurrentFragments();
                            if ( frags == null || frags.length == 0 ) {
                                String strFragmentName = defaultFragment.getName();
                                try {
                                    strFragmentName = getDbService().getString("pna_start_fragment", strFragmentName);
                                } catch (Throwable ty) {
                                    ty.printStackTrace();
                                }
                                Class<?> cls = ClassResolver.resolveClass(strFragmentName);
                                if ( cls != null ) {
                                    switchFragment(cls);
                                } else {
                                    switchFragment(EmergencyFragment.class);
                                }
                            }
                        }
                    }
                } else {
                    // No goto extra: start from pna_start_fragment. The checks below may still
                    // override it with KioskFragment.
                    String strFragmentName = defaultFragment.getName();
                    try {
                        strFragmentName = getDbService().getString("pna_start_fragment", defaultFragment.getName());
                    } catch (Throwable ty) {
                        ty.printStackTrace();
                    }
                    // A pending or delivered GateUnlock unlocks the device, clears both markers so
                    // it happens once, and skips the kiosk check.
                    if ( getIntent() != null && ( getIntent().hasExtra("GateUnlock") || gateUnlockPending ) ) {
                        try { unlockDevice(true); gateUnlockPending = false; getIntent().removeExtra("GateUnlock"); } catch (Throwable td) { td.printStackTrace(); }
                    } else {
                        // Re-applies the stored lock state on each pass. It locks only when the
                        // kiosk is hot and this app is the default launcher, and unlocks
                        // otherwise.
                        checkKioskOnResume();
                        // Freigabe des Play Stores fuer eine begrenzte Zeit
                        if ( getIntent() != null && getIntent().hasExtra("allow_playstore") ) {
                            getIntent().removeExtra("allow_playstore"); // nur einmal je Start, nicht bei jedem onResume
                            int iPlaystoreSeconds = 0;
                            try { iPlaystoreSeconds = getDbService().getInt("kiosk_playstore_sec", 0); } catch (Throwable tr) {
                                Log.e("w4s:MainActivity ", "w4s:MainActivity  error on setting pna_kiosk_playstore_active to false: " + tr.getClass().getSimpleName());
                                tr.printStackTrace();
                                iPlaystoreSeconds = 0;
                            }
                            // Only acts when the kiosk is hot and kiosk_playstore_sec is above 0.
                            // It then marks pna_kiosk_playstore_active, chooses KioskFragment,
                            // scrolls the button row to its right end, and starts PNAKioskService
                            // with the allow_playstore extra.
                            if ( isKioskHot() && iPlaystoreSeconds > 0 ) {
                                try { getDbService().setBoolean("pna_kiosk_playstore_active", true); } catch (Throwable td) {
                                    Log.e("w4s:MainActivity ", "w4s:MainActivity  error on setting pna_kiosk_playstore_active to false: " + td.getClass().getSimpleName());
                                    td.printStackTrace();
                                }
                                try {
                                    strFragmentName = KioskFragment.class.getName();
                                    try {
                                        fragmentScroll.fullScroll(View.FOCUS_RIGHT);
                                    } catch (Throwable tx) {
                                        Log.e("w4s:MainActivity ", "w4s:MainActivity  on Home pressed: error scrolling to Fragment Extra Button: ", tx);
                                    }
                                } catch (Throwable tx) {
                                    tx.printStackTrace();
                                }
                                Log.d("w4s:MainActivity ", "w4s:MainActivity  starting PNAKioskService with extra allow_playstore");
                                Intent intent = new Intent(this, PNAKioskService.class);
                                intent.setAction("com.dalvolio.pna.kiosk.START_KIOSK");
                                intent.putExtra("allow_playstore", true);
                                kioskServiceRunning = true;
                                try {
                                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) getBaseContext().startForegroundService(intent);
                                    else getBaseContext().startService(intent);
                                } catch (Throwable txe) {
                                    txe.printStackTrace();
                                }
                            }
                        } else {

                            Intent intent = getIntent();
                            // The launch intent can ask to show the screen over the keyguard. The
                            // same window flags are used for incoming chat.
                            if (intent != null && intent.hasExtra("unlock_lock_screen")) {
                                Log.d("w4s:MainActivity ", "w4s:MainActivity  unlock_lock_screen received. Unlocking..");
                                Window window = getWindow();
                                window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                            }

                            // Here the stored default is true, unlike in onNewIntent. The first of
                            // the two to run decides the cached value.
                            if (gotoExtrasOnHome == null) {
                                try {
                                    if (isKioskFunctionEnabled()) {
                                        gotoExtrasOnHome = getDbService().getBoolean("pna_extras_on_home", true);
                                    } else {
                                        gotoExtrasOnHome = false;
                                    }
                                } catch (Throwable te) {
                                    Log.e("w4s:MainActivity ", "w4s:MainActivity  onInitFinished: error reading gotoExtrasOnHomeBtn");
                                }
                            }

                            Log.d("w4s:MainActivity ", "w4s:MainActivity  onInitFinished gotoExtrasOnHomeBtn=" + gotoExtrasOnHome);
                            // A launch through the HOME category, meaning this app was opened as
                            // the home screen, shows KioskFragment instead of the start fragment.
                            if (gotoExtrasOnHome != null && gotoExtrasOnHome && getIntent() != null) {

                                String action = getIntent().getAction();
                                Log.d("w4s:MainActivity ", "w4s:MainActivity  onInitFinished: intent action=" + action);
                                Set<String> categories = getIntent().getCategories();
                                if (categories != null && !categories.isEmpty()) {
                                    for (String category : categories) {
                                        Log.d("w4s:MainActivity ", "w4s:MainActivity  onInitFinished: intent category=" + category);
                                        if (category != null && category.equals(Intent.CATEGORY_HOME)) {
                                            strFragmentName = KioskFragment.class.getName();
                                            try {
                                                fragmentScroll.fullScroll(View.FOCUS_RIGHT);
                                            } catch (Throwable tx) {
                                                Log.e("w4s:MainActivity ", "w4s:MainActivity  on Home pressed: error scrolling to Fragment Extra Button: ", tx);
                                                Log.e("w4s:MainActivity ", "w4s:MainActivity  on Home pressed: error scrolling to Fragment Extra Button: ", tx);
                                            }
                                            break;
                                        }
                                    }
                                }
                            } else {
                                Log.d("w4s:MainActivity ", "w4s:MainActivity  onInitFinished: getIntent() returns null!");
                            }
                        }
                    }

                    // An unknown class name falls back to EmergencyFragment. An empty name goes
                    // through switchFragment(null), which loads the stored start fragment only
                    // when the back stack is empty.
                    if (strFragmentName != null && strFragmentName.length() > 0) {
                        Class<?> cls = ClassResolver.resolveClass(strFragmentName);
                        if ( cls != null) switchFragment(cls); else switchFragment(EmergencyFragment.class);
                    } else {
                        Log.w("w4s:MainActivity ","w4s:MainActivity  oncreate warning: startupFragment is null. Pass to switchFragment should load Standard Fragment..");
                        switchFragment(null);
                    }
                }
            }


            // Sent on every run of this method, as in onCreate, so services listening for
            // START_ALL get the signal again after each resume.
            Intent local = new Intent();
            local.setAction("com.dalvolio.pna.START_ALL");
            local.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(local);
            Log.d("w4s:MainActivity ", "w4s:MainActivity start_ALL broadcast by onInitFinished");

            // Reuses or creates the dialog wrapper and calls refresh on it, which onCreate also
            // does.
            if ( dialog == null ) dialog = new DisplayOverlayDialog(MainActivity.this);
            dialog.refresh();

            setBackgroundImage();

            Log.w("w4s:MainActivity ","w4s:MainActivity  onInitFinished: fire com.dalvolio.pna.kiosk.START");
            Intent intent = new Intent();
            intent.setAction("com.dalvolio.pna.kiosk.START");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            if (telEnabled) {
                telButton.setVisibility(View.VISIBLE);
            }
            long millis = 0;
            // Worked number: 1000 * 60 * 60 * 24 = 86400000 ms, well within int range. The stamp
            // is updated each time more than a day has passed, even though showDialogById(1) only
            // logs.
            try { millis = getDbService().getLong("pna_stvo_last_ms", 0); } catch (Throwable t) { t.printStackTrace(); millis = 0; }
            //24 Stunden
            if ( System.currentTimeMillis() - millis > 1000 * 60 * 60 * 24 ) {
                showDialogById(1); // watchyourdriving
                try { getDbService().setLong("pna_stvo_last_ms", System.currentTimeMillis()); } catch (Throwable t) { t.printStackTrace(); }
            }
            Log.d("w4s:MainActivity ", "w4s:MainActivity onInitFinished getMissed: " + getMissedCallCount() );
            updateMissedCallBadge();

            // The views persist for the activity's lifetime, so later resumes find the row filled
            // and do not add duplicate buttons.
            if ( buttonContainer.getChildCount() == 0 ) buildFragmentButtons(true);
            Log.d("w4s:MainActivity ","w4s:MainActivity  +++ onInitFinished finished+++");
        } catch (Throwable tt) {
            tt.printStackTrace();
        }
    }


    /**
     * Fills the button row in a fixed order: emergency, optional home, gate when chat is on,
     * extras when kiosk is on, settings, and the lock when kiosk is on. Each fragment button's
     * content description holds the class name that updateFragmentButtons compares against the
     * back stack.
     */
    private void buildFragmentButtons(boolean setLocked) {
        Log.d("w4s:MainActivity ", "w4s:MainActivity  buildAllButtonsBelow started. setLock=" + setLocked);
        ImageView img1 = createFragmentButton();
        img1.setContentDescription(EmergencyFragment.class.getName());
        img1.setBackgroundResource(R.drawable.button_emergency_default);
        img1.setOnClickListener(v -> onEmergencyButtonClick(EmergencyFragment.class, v));
        addButtonToContainer(img1);
        Log.d("w4s:MainActivity ", "w4s:MainActivity  emergency button added. View #" + buttonContainer.getChildCount());


        if (isHomeShown()) {
            ImageView img2 = createFragmentButton();
            // Shares the EmergencyFragment description, so both emergency buttons light up
            // together.
            img2.setContentDescription(EmergencyFragment.class.getName());
            img2.setBackgroundResource(R.drawable.main);
            img2.setOnClickListener(v -> onStartupButtonClick(EmergencyFragment.class, v));
            addButtonToContainer(img2);
            Log.d("w4s:MainActivity ", "w4s:MainActivity  StartupFragment button added. View #" + buttonContainer.getChildCount());
        }

        if (isChatEnabled()) {
            ImageView img3 = createFragmentButton();
            img3.setBackgroundResource(R.drawable.key);
            img3.setContentDescription(IncomingMsgFragment.class.getName());
            img3.setOnClickListener(v -> onGateButtonClick(IncomingMsgFragment.class, v));
            addButtonToContainer(img3);
            Log.d("w4s:MainActivity ", "w4s:MainActivity  Gate button added. View #" + buttonContainer.getChildCount());
        }

        addExtrasButton();

        ImageView img2 = createFragmentButton();
        img2.setContentDescription(PnaBasicSettingsFragment.class.getName());
        img2.setBackgroundResource(R.drawable.settings);
        img2.setOnClickListener(v -> switchToBasicSettings(PnaBasicSettingsFragment.class, v));
        addButtonToContainer(img2);
        Log.d("w4s:MainActivity ", "w4s:MainActivity  BasicSettings button added. View #" + buttonContainer.getChildCount());


        if (isKioskFunctionEnabled()) {
            ImageView img5 = createFragmentButton();
            img5.setContentDescription(null);
            if (isKioskHot()) {
                img5.setBackgroundResource(R.drawable.sperre_on);
                Log.d("w4s:MainActivity ", "w4s:MainActivity  lock is set to on (sperre_on) View #" + buttonContainer.getChildCount());
            } else {
                img5.setBackgroundResource(R.drawable.sperre_off);
                Log.d("w4s:MainActivity ", "w4s:MainActivity  lock is set to off (sperre_off) View #" + buttonContainer.getChildCount());
            }
            // A marker that never equals a fragment class name, so updateFragmentButtons always
            // deselects the lock button.
            img5.setContentDescription("LOCK_KIOSK");
            img5.setOnClickListener(v -> onKioskLockClick(v));
            addButtonToContainer(img5);
            Log.d("w4s:MainActivity ", "w4s:MainActivity  Lock Kiosk button added. View #" + buttonContainer.getChildCount());
            lockButton = img5;
            if ( setLocked ) setLockByStatus();
        }

        updateFragmentButtons();
    }

    /**
     * Locks only when pna_kiosk_ishot is true and this app is the default launcher. A hot flag
     * without the launcher role unlocks, which clears the flag, so locking must start again. A
     * read error leaves everything unchanged.
     */
    public void checkKioskOnResume() {
        try {
                boolean bKioskHot = getDbService().getBoolean("pna_kiosk_ishot", false);
                Log.d("w4s:MainActivity ", "w4s:MainActivity  onResumeCheckLocked: kiosk should be hot? " + bKioskHot);
                if ( bKioskHot ) {
                   // lockDevice already refreshes the button, so the second setLockByStatus posts
                   // the same update once more.
                   if (DeviceUtils.getDefaultLauncherPackage(this).equals(getPackageName())) {
                       lockDevice();
                       setLockByStatus();
                   } else {
                       Log.w("w4s:MainActivity ", "w4s:MainActivity  db says kiosk should be hot but we are not home default. unlock device: lock process must be started anew");
                       unlockDevice(true);
                   }
                } else {
                    unlockDevice(true);
                }
        } catch(Throwable t) {
            Log.d("w4s:MainActivity ","w4s:MainActivity  onResumeCheckLocked failed: " + t.getMessage());
        }
    }

    /**
     * Adds the Extras button only while the kiosk function is enabled, and only once per activity
     * because of the extrasButton check.
     */
    public void addExtrasButton() {
        if ( isKioskFunctionEnabled() ) {
            if ( extrasButton != null ) return;
            ImageView img4 = createFragmentButton();
            img4.setContentDescription(KioskFragment.class.getName());
            img4.setBackgroundResource(R.drawable.extras);
            img4.setOnClickListener(v -> onExtrasButtonClick(v));
            extrasButton = img4;
            addButtonToContainer(img4);
            Log.d("w4s:MainActivity ", "w4s:MainActivity  Extras button added. View #" + buttonContainer.getChildCount());
        }
    }

    /**
     * Gives each button its width and height from the dimension resources and a left margin of
     * Buttons_padding, then appends it at the end of the row.
     */
    public void addButtonToContainer(ImageView img1) {
        int hPx = getResources().getDimensionPixelOffset(R.dimen.Buttons_height);
        int wPx = getResources().getDimensionPixelOffset(R.dimen.Buttons_width);
        int padding = getResources().getDimensionPixelOffset(R.dimen.Buttons_padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(wPx, hPx);
        params.setMargins(padding, 0, 0, 0);
        img1.setLayoutParams(params);
        buttonContainer.addView(img1);
    }


    public String[] getCurrentFragments() {
        ensureFragmentListener();
        // Entries are read from bottom to top, so the last array element is the visible fragment.
        // An empty stack yields an empty array, never null.
        int iTotal = getSupportFragmentManager().getBackStackEntryCount();
        if ( iTotal <= 0 ) {
            Log.v("w4s:MainActivity ", "w4s:MainActivity  getCurrentFragments: no fragments in BackStack");
            return new String[]{};
        } else {
            List<String> arFrag = new ArrayList<String>();
            for ( int ctr = 0; ctr < iTotal; ctr++ ) {
                String strName = getSupportFragmentManager().getBackStackEntryAt(ctr).getName();
                arFrag.add(strName);
                Log.d("w4s:MainActivity ", "w4s:MainActivity  getCurrentFragments backstack #" + (ctr + 1) + ":" + strName);
            }
            return arFrag.toArray(new String[iTotal]);
        }
    }

    /**
     * Installed lazily from the first getCurrentFragments call, so the listener exists once the
     * row or a fragment switch has been set up.
     */
    public void ensureFragmentListener() {
        if ( fragmentListener != null ) return;
        fragmentListener = () -> onBackStackChanged();
        getSupportFragmentManager().addOnBackStackChangedListener(fragmentListener);
    }

    private void onBackStackChanged() {
        Log.d("w4s:MainActivity ", "w4s:MainActivity  Fragment onBackStackChanged");
        updateFragmentButtons();
    }

    public void switchFragment(Class<?> fragmentClass) {
        switchFragmentWithArgs(fragmentClass, null);
    }

    /**
     * Pops back to an existing entry of the same class when there is one; otherwise it creates the
     * fragment, adding it to an empty stack or replacing the top entry. Creation failure falls
     * back to defaultFragment.
     */
    public void switchFragmentWithArgs(Class<?> fragmentClass, Bundle args) {
        try {
            // Bei leerem Backstack wird das Startfragment geladen.
            if ( fragmentClass == null ) {
                Log.d("w4s:MainActivity ","w4s:MainActivity  switchFragment: classToStart is empty.. loading standard fragment");
                // A null class is replaced only when the back stack is empty. Otherwise the call
                // ends in the outer catch and nothing changes.
                String[] arr = getCurrentFragments();
                if ( arr == null || arr.length == 0 ) {
                    try {
                        fragmentClass = ClassResolver.resolveClass(getDbService().getString("pna_start_fragment", defaultFragment.getName()));
                        if ( fragmentClass == null ) fragmentClass = defaultFragment;
                    } catch(Throwable t) {
                        Log.e("w4s:MainActivity ", "w4s:MainActivity  switchFragment parameter null/leer OHNE geladenes Fragment und dann geht auch noch das Laden von pna_start_fragment schief. Verarschen kann ich mich alleine! ", t);
                        fragmentClass = defaultFragment;
                    }
                }
            }

            // The loop runs from the top down. A match on top is a no-op, and a match lower down
            // pops the entries above it.
            int iBackstackCount = getSupportFragmentManager().getBackStackEntryCount();
            // Jede Klasse nur einmal.. von top nach unten prüfen. oben ist das aktuellste.
            for (int i = iBackstackCount - 1; i >= 0; i--) {
                try {
                    String classNameInBackstack = getSupportFragmentManager().getBackStackEntryAt(i).getName();
                    if (classNameInBackstack.equals(fragmentClass.getName())) {
                        if (i == iBackstackCount - 1) {
                            Log.d("w4s:MainActivity ", "w4s:MainActivity  switchFragment: fragment " + fragmentClass + " is being shown. No operation.");
                            return;
                        }
                        // Flag 0 keeps the named entry, so it becomes the top. Example:
                        // [EmergencyFragment, PnaBasicSettingsFragment, KioskFragment] asked for
                        // EmergencyFragment pops the two above it.
                        boolean result = getSupportFragmentManager().popBackStackImmediate(fragmentClass.getName(), 0);
                        if (result) {
                            Log.d("w4s:MainActivity ", "w4s:MainActivity  switchFragment: fragment " + fragmentClass.getName() + " found in backstack. popBackStack");
                            updateFragmentButtons();
                            return;
                        }
                        Log.d("w4s:MainActivity ", "w4s:MainActivity  switchFragment: fragment " + fragmentClass.getName() + " found in backstack. BUT popBackStack failed!");
                    }
                } catch (Throwable te) {
                    Log.e("w4s:MainActivity ", "w4s:MainActivity  switchFragment: error in adding fragment to remove from: ", te);
                }
            }
            // keins mit der gefragten Klasse gefunden
            Fragment fragment = null;
            try {
                fragment = createFragment(fragmentClass, args);
            } catch (Throwable t) {
                Log.e("w4s:MainActivity ", "w4s:MainActivity  switchFragment: error in getNewFragment for class " + fragmentClass.getName() + ". Error: " +
                        t.getClass().getSimpleName());
                t.printStackTrace();
            }
            getSupportFragmentManager().beginTransaction();
            if (fragment == null) {
                Log.d("w4s:MainActivity ", "w4s:MainActivity  switchFragment: Fragment class requested not found (" + fragmentClass.getName() + "). Load " + defaultFragment.getName() + " instead");
                fragment = createFragment(defaultFragment, null);
            }
            // The first fragment is added with its class name as both tag and back stack entry
            // name. These names are what getCurrentFragments and the loop above compare.
            if (iBackstackCount == 0) {
                Log.d("w4s:MainActivity ", "w4s:MainActivity  switchFragment: empty backstack. ADD fragment " + fragmentClass);
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.container, fragment, fragmentClass.getName());
                transaction.addToBackStack(fragmentClass.getName());
                transaction.commit();
                updateFragmentButtons();
            } else {
                Log.d("w4s:MainActivity ", "w4s:MainActivity  switchFragment: backstack not empty. Replace fragment " + fragmentClass);
                // The pop is queued before the new commit, so the depth does not grow.
                // [EmergencyFragment] asked for KioskFragment ends as [KioskFragment].
                getSupportFragmentManager().popBackStack();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, fragment);
                transaction.addToBackStack(fragmentClass.getName());
                transaction.commit();
                updateFragmentButtons();
            }
        } catch(Throwable t) {
            Log.e("w4s:MainActivity ","w4s:MainActivity  error on switchFragment: " + t.getClass().getSimpleName() + ";"  + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Instantiates by reflection, which needs a public no-argument constructor. Any failure,
     * including a class that is not a Fragment, is logged and gives null.
     */
    public Fragment createFragment(Class<?> clss, Bundle bundle) {
        if ( clss == null ) return null;
        Fragment fragment = null;
        try {
            fragment = (Fragment) clss.newInstance();
            if (fragment != null && null != bundle) {
                fragment.setArguments(bundle);
            }
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  getNewFragment: error instantiating class " + clss.getName());
        }
        return fragment;
    }


    public ImageView createFragmentButton() {
        // Inflated without a parent, so it has no layout params until addButtonToContainer sets
        // them.
        ImageView btn = (ImageView) getLayoutInflater().inflate(R.layout.launch_button, null, false);
        btn.setBackgroundResource(R.drawable.home_button);
        // These minimums are in pixels, not dp.
        btn.setMinimumHeight(90);
        btn.setMinimumWidth(90);
        return btn;
    }


    private void switchToBasicSettings(Class<?> fragment, View clickedBtn) {
        switchFragment(fragment);
        updateFragmentButtons();
    }


    /**
     * Behaviour depends on the lock state. When locked and not armed it asks for the password;
     * when armed it refuses with a toast. When unlocked it requires a stored password and
     * usage-stats permission before lockWithHomeApp, otherwise it shows a toast or the permission
     * dialog.
     */
    private void onKioskLockClick(View clickedButton) {
        Log.d("w4s:MainActivity ", "w4s:MainActivity  on click kiosk lock..");
        if (isKioskHot()) {
            PnaStatus eStat = PnaStatus.UNDEFINED;
            // A read error leaves UNDEFINED, and the armed check then decides on that value.
            try { eStat = PnaStatus.fromCode(getDbService().getInt("pna_status", 0)); } catch(Throwable t) {
                Log.e("w4s:MainActivity ", "w4s:MainActivity  etLockByStatus() error loading pna_status: ", t);
                t.printStackTrace();
            }
            if ( eStat.isPnaAlarm() ) {
                Toast.makeText(MainActivity.this, R.string.toast_kiosk_can_not_unlock_armed, Toast.LENGTH_LONG).show();
            } else {
                showPasswordDialog();
            }
        } else {
            String strPw = null;
            try { strPw = getDbService().getString("pna_unlock_pw", null); } catch (Throwable t) { t.printStackTrace(); strPw = ""; }
            try {
                if (strPw == null || strPw.length() <= 0 || strPw.toLowerCase().equals("none")) {
                    Toast.makeText(MainActivity.this, R.string.kiosk_no_pw_no_lock, Toast.LENGTH_LONG).show();
                } else if (DeviceUtils.hasUsageStatsPermission(MainActivity.this)) {
                    lockWithHomeApp();
                } else {
                    showUsageAccessDialog();
                }
            } catch(Throwable t) {
                Log.e("w4s:MainActivity ", "w4s:MainActivity  onClick Kiosk lock error: ", t);
            }
        }
    }


    /**
     * Counts call-log rows of the missed type that are still unread, and returns the count as
     * text. Without READ_CALL_LOG it returns "0" without querying.
     */
    private CharSequence getMissedCallCount() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  error getMissed: no permission!");
            return "0";
        }
        // The whole call log is queried with no filter, so the count is built row by row in the
        // loop below.
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        int typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
        int readIndex = cursor.getColumnIndex(CallLog.Calls.IS_READ);
        int missed = 0;
        while (cursor.moveToNext()) {
            String type = cursor.getString(typeIndex);
            int isRead = cursor.getInt(readIndex);
            // Typ 3: verpasster Anruf
            if (Integer.parseInt(type) == CallLog.Calls.MISSED_TYPE && isRead == 0) {
                missed++;
            }
        }
        cursor.close();
        return String.valueOf(missed);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            isVisible = true;
            identity = toString();
            Log.w("w4s:MainActivity ", "w4s:MainActivity *++*++** Main isVisible = true (onCreate) strMainIdentity = " + identity + " **++*++*)");
            installCrashHandler();
            savedState = savedInstanceState;
            Log.d("w4s:MainActivity ", "w4s:MainActivity mini: " + mini);
            try {
                // Reads the preferences copy of pna_fullscreen because the database is not
                // connected yet at this point.
                SharedPreferences prefs = this.getSharedPreferences("pre_db_settings", Context.MODE_PRIVATE);
                boolean fullscreen = prefs.getBoolean("pna_fullscreen", false);
                Log.w("w4s:MainActivity ", "w4s:MainActivity  getting pna_fullscreen. Value=" + fullscreen);
                if (fullscreen) {
                    // setTheme must come before setContentView to affect the window, which is why
                    // this check runs first.
                    setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
                }
            } catch (Throwable tg) {
                Log.e("w4s:MainActivity ", "w4s:MainActivity  exception checking shared pref pna_fullscreen or setTheme: " +
                        tg.getClass().getSimpleName() + " : " + tg.getMessage());
            }

            setContentView(R.layout.main_activity);
            Log.w("w4s:MainActivity ", "w4s:MainActivity  onCreate: contentView set");

            incomingChatBar = (TextView) findViewById(R.id.incoming_chat_bar);
            buttonContainer = (LinearLayout) findViewById(R.id.buttonContainer);
            telButton = (TextView) findViewById(R.id.tel_button);
            fragmentScroll = (HorizontalScrollView) findViewById(R.id.buttonContainerScrollView);

            // statt override onBackKeyPressed
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override public void handleOnBackPressed() { onBackPressedExit(); }});

            // Without saved state nothing is loaded here; onInitFinished picks the start fragment
            // once the database is available.
            if (savedState == null) {
                Log.d("w4s:MainActivity ","w4s:MainActivity  no retained fragment. wait for db to bind then load fragment");
            } else {
                if ( savedState.containsKey("goto") ) {
                    if ( savedState.getString("goto").equals("Settings")) {
                        openSettingsFragment();
                    }
                } else {
                    // After recreation the fragment manager usually restores the back stack. Only
                    // an empty one loads the stored start fragment.
                    String[] frags = getCurrentFragments();
                    if ( frags == null || frags.length == 0 ) {
                        Class<?> cls = null;
                        try {
                            cls = ClassResolver.resolveClass(getDbService().getString("pna_start_fragment", defaultFragment.getName()));
                            if ( cls == null ) cls = defaultFragment;
                        } catch(Throwable t) {
                            Log.e("w4s:MainActivity ", "w4s:MainActivity  switchFragment parameter null/leer OHNE geladenes Fragment und dann geht auch noch das Laden von pna_start_fragment schief. Verarschen kann ich mich alleine! ", t);
                            cls = defaultFragment;
                        }
                        switchFragment(cls);
                    } else {
                        Log.d("w4s:MainActivity ", "w4s:MainActivity  onCreate: fragment manager has backstack with loaded fragment(s): no need to switchFragments..");
                    }
                }
            }

            Intent local = new Intent();
            local.setAction("com.dalvolio.pna.START_ALL");
            local.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(local);
            Log.d("w4s:MainActivity ", "w4s:MainActivity start_ALL broadcast by onCreate");

            Log.d("w4s:MainActivity ", "w4s:MainActivity  +++ onCreate finished+++");

            if ( dialog == null ) dialog = new DisplayOverlayDialog(this);
            dialog.refresh();

            setBackgroundImage();
            Intent intent = new Intent();
            intent.setAction("com.dalvolio.pna.kiosk.START");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  error on onCreate: " + t.getClass().getSimpleName());
            t.printStackTrace();
        }
    }
    /**
     * Only the current instance resets isVisible. An older instance destroyed after a newer one
     * was created leaves the flag as the newer one set it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( identity != null && !identity.equals(toString())) {
            Log.w("w4s:MainActivity ", "w4s:MainActivity *++*++** onDestroy strMainIdentity = " + identity + " but this has other id = " + toString() + " so this is an old version being terminated while new was already started. isVisible stays " + isVisible + " **++*++*)");
        } else {
            Log.w("w4s:MainActivity ", "w4s:MainActivity *++*++** Main isVisible = false (onDestroy)**++*++*)");
            isVisible = false;
        }
        if ( dialog != null ) { dialog.destroy(); dialog = null; }
        Log.d("w4s:MainActivity ","w4s:MainActivity --- onDestroy ---");
    }

    /**
     * Handles intents delivered to the running instance in turn: NFC tags, goto targets,
     * GateUnlock, keyguard dismissal, and a HOME press that opens KioskFragment when
     * gotoExtrasOnHome is true.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            Log.e("w4s:MainActivity ", "w4s:MainActivity  on newIntent: intent is null error");
            return;
        }
        Log.d("w4s:MainActivity ", "w4s:MainActivity  onNewIntent. Action=" + intent.getAction());
        // The result is ignored, so an NFC intent still goes through the goto and unlock checks
        // below.
        handleNfcIntent(intent);
        if (intent.hasExtra("goto")) {
            String strGoto = intent.getStringExtra("goto");
            if (strGoto == null) strGoto = "";
            if (strGoto.equals("Settings")) {
                Log.d("w4s:MainActivity ", "w4s:MainActivity  starting settings fragment");
                openSettingsFragment();
            } else if (strGoto.equals("incoming_chat")) {
                Log.d("w4s:MainActivity ", "w4s:MainActivity  goto: starting incoming chat fragment");
                startIncomingChat();
            } else if (strGoto.equals("document_arrived")) {
                Log.d("w4s:MainActivity ", "w4s:MainActivity document_arrived WARNING! This functionality has been removed");
            } else if (strGoto.startsWith("fragment:")) {
                // Same "fragment:Name" format as in onInitFinished. An unresolvable class is only
                // logged here and does not load a fallback.
                String[] ars = strGoto.split(":");
                if (ars != null && ars.length == 2 && ars[1] != null && ars[1].length() > 0) {
                    String strFragment;
                    try {
                        Log.w("w4s:MainActivity ", "w4s:MainActivity  goto parameter requests switch to fragment " + ars[1]);
                        strFragment = ars[1];
                    } catch (Throwable t) {
                        Log.e("w4s:MainActivity ", "w4s:MainActivity  goto fragment startparameter: error loading fragment: " + t.getClass().getSimpleName());
                        t.printStackTrace();
                        strFragment = null;
                    }
                    if (strFragment == null) {
                        Log.w("w4s:MainActivity ", "w4s:MainActivity goto fragment " + ars[1] + " not found. Starting default fragment..");
                        try {
                            strFragment = getDbService().getString("pna_start_fragment", defaultFragment.getName());
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    if (strFragment != null && strFragment.length() > 0) {
                        try {
                            Class<?> cls = ClassResolver.resolveClass(strFragment);
                            if (cls != null) {
                                switchFragment(cls);
                            } else {
                                Log.w("w4s:MainActivity ", "w4s:MainActivity  no fragment to switch found. Name was: " + strFragment);
                            }
                        } catch (Throwable t) {
                            Log.e("w4s:MainActivity ", "w4s:MainActivity  error on goto switchFragment: " + t.getClass().getSimpleName());
                            t.printStackTrace();
                        }
                    } else {
                        Log.w("w4s:MainActivity ", "w4s:MainActivity  no fragment to switch to found..");
                    }
                }
            }
        }
        // With no database, the pending flag is set before the unlock attempt so that
        // onInitFinished repeats it later. An exception during the attempt sets the flag as well.
        if (intent.hasExtra("GateUnlock")) {
            if (getDbService() == null) {
                gateUnlockPending = true;
            }
            try {
                unlockDevice(true);
            } catch (Throwable t) {
                t.printStackTrace();
                gateUnlockPending = true;
            }
        }
        if (intent.hasExtra("unlock_lock_screen")) {
            Log.d("w4s:MainActivity ", "w4s:MainActivity  unlock_lock_screen received. Unlocking..");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Here the stored default is false, unlike in onInitFinished; the first of the two to run
        // caches the value.
        if (gotoExtrasOnHome == null) {
            try {
                if (isKioskFunctionEnabled()) {
                    gotoExtrasOnHome = getDbService().getBoolean("pna_extras_on_home", false);
                } else {
                    gotoExtrasOnHome = false;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        Log.d("w4s:MainActivity ", "w4s:MainActivity  onNewIntent gotoExtrasOnHomeBtn=" + gotoExtrasOnHome);
        if (gotoExtrasOnHome != null && gotoExtrasOnHome) {
            Log.d("w4s:MainActivity ", "w4s:MainActivity  onNewIntent: intent action=" + intent.getAction());
            Set<String> categories = intent.getCategories();
            if (categories != null && !categories.isEmpty()) {
                for (String category : categories) {
                    Log.d("w4s:MainActivity ", "w4s:MainActivity  onNewIntent: intent category=" + category);
                    // Pressing Home while this app is the launcher delivers the HOME category.
                    // That opens KioskFragment and scrolls the button row to its right end.
                    if (category != null && category.equals(Intent.CATEGORY_HOME)) {
                        switchFragment(KioskFragment.class);
                        try {
                            fragmentScroll.fullScroll(View.FOCUS_RIGHT);
                        } catch (Throwable t) {
                            Log.e("w4s:MainActivity ", "w4s:MainActivity  on Home pressed: error scrolling to Fragment Extra Button: ", t);
                        }
                        return;
                    }
                }
            } else {
                Log.d("w4s:MainActivity ", "w4s:MainActivity  onNewIntent: no categories");
            }
        } else {
            Log.d("w4s:MainActivity ", "w4s:MainActivity  onNewIntent: gotoExtrasOnHomeBtn is false.. no category check");
        }
    }


    /**
     * Logs native heap and runtime memory in MB, dividing bytes by 1048576 = 1024 * 1024.
     */
    public static void logHeapUsage() {
        Double allocated = (double) Debug.getNativeHeapAllocatedSize() / 1048576.0;
        Double available = (double) Debug.getNativeHeapSize() / 1048576.0;
        Double free = (double) Debug.getNativeHeapFreeSize() / 1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        Log.d("w4s:MainActivity ", "===================HEAP (onSaveInstanceState)====================");
        Log.d("w4s:MainActivity ", "HEAP native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        // The Runtime values are divided as longs before conversion. A total of 52953088 bytes is
        // 50.5 MB but prints as 50.00.
        Log.d("w4s:MainActivity ", "NOHEAP Memory: allocated: " + df.format(Double.valueOf((double) (Runtime.getRuntime().totalMemory() / 1048576))) + "MB of " +
                df.format(Double.valueOf((double) (Runtime.getRuntime().maxMemory() / 1048576))) + "MB (" + df.format(Double.valueOf((double) (Runtime.getRuntime().freeMemory() / 1048576))) + "MB free)");
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        logHeapUsage();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.w("w4s:MainActivity ",  "w4s:MainActivity  onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        if ( identity != null && !identity.equals(toString())) {
            Log.w("w4s:MainActivity ", "w4s:MainActivity *++*++** onStop strMainIdentity = " + identity + " but this has other id = " + this + " so this is an old version being terminated while new was already started. isVisible stays " + isVisible + " **++*++*)");
        } else {
            Log.w("w4s:MainActivity ", "w4s:MainActivity *++*++** Main isVisible = false (onStop)**++*++*)");
            isVisible = false;
        }
        try {
            // onPause normally cancels the task already; this covers a stop without that. The
            // field is nulled in finally either way.
            if ( statusTask != null ) statusTask.cancel();
        } catch(Throwable t) {t.printStackTrace(); } finally {
            statusTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("w4s:MainActivity ","w4s:MainActivity  onPause isFinishing=" + isFinishing());
        // Dropping the dialog here means a dialog never survives leaving the screen, for example
        // to a settings page it opened.
        if ( dialog != null ) { dialog.destroy(); dialog = null; }
        // The null assignment is outside the if and always runs.
        if ( statusTask != null ) statusTask.cancel(); statusTask = null;
        if ( finishReceiver != null ) {
            try { LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver); } catch (Throwable t) { }
            finishReceiver = null;
        }
        if ( updateReceiver != null ) {
            try { LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(updateReceiver); } catch (Throwable t) { }
            updateReceiver = null;
        }
        if ( msgClickReceiver != null ) {
            try { LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(msgClickReceiver); } catch (Throwable t) { }
            msgClickReceiver = null;
        }
        if ( msgArrivedReceiver != null ) {
            try { LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(msgArrivedReceiver); } catch (Throwable t) { }
            msgArrivedReceiver = null;
        }
        Log.d("w4s:MainActivity ","w4s:MainActivity --- onPause finished---");
    }

    /**
     * Runs on every return to the foreground. It marks the activity visible, closes the floating
     * chat overlay, lets the screen turn on, and starts W4sMainService if needed. It then
     * registers the receivers and the status timer, and does the database work when the service is
     * ready.
     */
    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        Log.w("w4s:MainActivity ",  "w4s:MainActivity *++*++** Main isVisible = true (onResume)**++*++*)");
        W4sMainService.closeFloatingChatOverlay(getWindowManager());
        Log.w("w4s:MainActivity ","w4s:MainActivity  onResume: MainActivity.isVisible=" + isVisible);

        // setTurnScreenOn exists from O_MR1 on. Older versions rely on the window flags set
        // elsewhere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
        }

        try {
            // MessageEncoder.isServiceRunning decides whether to start the service.
            // W4sMainService.active only changes the log message.
            if ( !MessageEncoder.isServiceRunning(this) ) {
                if ( !W4sMainService.active ) {
                    Log.d("w4s:MainActivity ", "w4s:MainActivity  MainService is not running. Starting..");
                } else {
                    Log.w("w4s:MainActivity ", "w4s:MainActivity  MainService.active is still true.. Who is right here?!");
                }
                Intent servIntent = new Intent(getBaseContext(), W4sMainService.class);
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) getBaseContext().startForegroundService(servIntent);
                else getBaseContext().startService(servIntent);
            }
        } catch (Throwable t) {
            Log.e("w4s:MainActivity ",  "w4s:MainActivity  onResume: error starting Main Service: " + t.getClass().getSimpleName());
            t.printStackTrace();
        }

        registerMsgReceiver();
        registerMsgClickReceiver();
        registerFinishReceiver();
        registerUpdateReceiver();
        startStatusTimer();

        // Before the database connects this is skipped and onDbConnected runs onInitFinished
        // later. Because later resumes run it again, its parts check for earlier work, such as the
        // button row's child count.
        if (getDbService() != null) {
            startupLockOrUnlock();
            setLockByStatus();
            onInitFinished();
        }
        Log.d("w4s:MainActivity ", "w4s:MainActivity +++onResume ends+++");
    }

}
