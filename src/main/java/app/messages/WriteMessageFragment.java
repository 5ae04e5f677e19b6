/*
 * Compose screen for a chat message, optionally opened with a quote passed as the "answer"
 * argument, where "##new" means no quote. Pressing send hides the keyboard, removes any overlay
 * view, stores the text as outgoing, queues the MessageEncoder-wrapped text for sending, signals
 * the connection service and then switches screens. Two static flags are shared with other code:
 * active marks the screen as shown between onCreateView and onPause, and actualMessage picks the
 * screen to return to and is cleared on pause. onActivityCreated must run before a send or a
 * pause, because it fetches the input method manager that both use.
 */
package app.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Vibrator;
import android.text.Selection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;
import com.dalvolio.pna.services.ConnectionService;

import java.util.TimeZone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.mellalio.MessageEncoder;
import app.base.BaseFragment;

public class WriteMessageFragment extends BaseFragment {
    private static final String TAG = "w4s:WriteMsg ";
    private static final String TAG2 = "w4s:WriteMsg";

    /**
     * Static, so setActualMsg can set it from anywhere. When it is true at send time the screen
     * returns to IncomingMessageFragment without vibrating; otherwise it vibrates for 100 ms and
     * returns to IncomingMsgFragment.
     */
    private static boolean actualMessage;

    /**
     * Kind value stored with every outgoing record that saveMessage writes.
     */
    private static int messageKind = 9;
    private InputMethodManager inputMethodManager;
    private EditText inputField;
    private Button sendButton;
    private static boolean active;      // Zeigt an, dass dieses Fragment gerade sichtbar ist
    private TextView clockView = null;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
    /**
     * Non-null while scheduled; onPause resets it so onResume can schedule a fresh task.
     */
    private TimerTask clockTask = null;
    private Timer clockTimer = new Timer();
    /**
     * Quote text taken from the "answer" argument and shaped in onCreateView.
     */
    String quotedText = "";
    Messenger messenger = null;
    private Vibrator vibrator;
    private String draftText = "";
    WindowManager windowManager = null;
    AlertDialog dialog = null;
    LinearLayout overlayLayout = null;
    Button replyButton = null;

    /**
     * Looks up the window service once and caches it for overlay removals.
     */
    private WindowManager getWindowManager() {
        if (windowManager == null)
            windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        return windowManager;
    }

    //*************************************************************************************************************

    private void onSendClick(View v) {

        //hier den Text speichern und übergang zu Weiterleiten abhängig von ActualMessage
        closeAndNavigate();

    }

    private void openPredefinedList(View v) {
        ((MainActivity)getActivity()).switchFragment(PredefinedListFragment.class);
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isActualMsg() {
        return actualMessage;
    }

    private void openHome(View v) {
        ((MainActivity)getActivity()).switchFragment(IncomingMsgFragment.class);
    }
    private void openArchive(View v) {
        ((MainActivity)getActivity()).switchFragment(ArchiveFragment.class);
    }

    /**
     * Hides the keyboard first, while the input field still has its window token, then removes the
     * overlay, saves and switches. Both branches save before switching and clear actualMessage
     * afterwards, so the flag affects only one send.
     */
    private void closeAndNavigate () {
        inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);

        if (overlayLayout != null)
            getWindowManager().removeView(overlayLayout);

        if (isActualMsg()) {
            saveMessage();
            ((MainActivity)getActivity()).switchFragment(IncomingMessageFragment.class);
            setActualMsg(false);

        } else {
            vibrator.vibrate(100L);
            saveMessage();
            ((MainActivity)getActivity()).switchFragment(IncomingMsgFragment.class);
            setActualMsg(false);
        }
    }

    private void startClock() {
        if (clockTask == null) {
            clockTask = new TimerTask() {
                @Override
                public void run() {
                    if (clockView != null) {
                        clockView.post(new Thread() {
                            @Override
                            public void run() {
                                clockView.setText (simpleDateFormat.format(new Date()));
                            }
                        });
                    }
                }
            };
            // At 09:15:20 the offset is (60 - 20) * 1000 = 40000 ms, so the first update lands at
            // 09:16:00.
            int offset = (60 - new Date().getSeconds()) * 1000;
            clockView.setText (simpleDateFormat.format(new Date()));
            clockTimer.schedule(clockTask, offset, 60000);      // every minute, beginning at next minute
        }
    }

    // Speichert und sendet
    private void saveMessage() {
        // Empty or whitespace-only input stores and queues nothing; it only shows a toast.
        String send;

        //Save the input-text, cause the user probably pressed the send button
        String input = inputField.getText().toString();
        Log.w(TAG, TAG2 + "  input text= " + input);


        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.setTime(new Date());

        // Only the exact two-character sequence "\n\r" becomes a space; a lone "\n" or "\r" stays
        // in the text.
        String withoutNewlines = input.replace("\n\r", " ");


        try {
            // use trim to check, whether the msg has content other than '\n', ' ', '\t'
            String withoutNewlinesAndTabs = withoutNewlines.trim();

            // For example, " Hi\n" trims to "Hi" and is sent, while "  \n\t" trims to "" and only
            // the toast appears.
            if (withoutNewlinesAndTabs.length() > 0) {

                send = withoutNewlinesAndTabs;

                Log.d(TAG, TAG2 + "  input with time: " + send);

                // The raw input, quote and line breaks included, is stored as the outgoing record,
                // while the trimmed text is what gets wrapped and queued. The record is written
                // before queueing, so it stays even if queueing fails.
                getDb().insertMsgOut("msg_out", messageKind, input, " ", new Date().getTime());

                String cmd2send = MessageEncoder.wrapChatText(send);
                Log.d(TAG, TAG2 + "  finished chat cmd: " + cmd2send);

                // Queueing failures are only logged here; errors outside this block reach the
                // outer catch, which shows the "nothing to send" toast.
                try {
                    getDb().insertToSend(cmd2send, 3, false);

                    ConnectionService.LocalBinder communicator = getCommu();
                    // The service is signalled only when getCommu() returns a binder; the queued
                    // text stays in the database either way.
                    if (communicator != null) {
                        communicator.signalNewMessage();
                    }
                }
                catch (Throwable e) {
                    Log.e(TAG, TAG2 + "  error on inserting msg into db: " + e);
                }

            } else {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.nomessagetosend), Toast.LENGTH_LONG).show();

            }
        } catch (Throwable e) {
            // Any other failure while saving shows the same toast as empty input.
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.nomessagetosend), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Static setter for actualMessage; onPause resets the flag to false.
     */
    public static void setActualMsg (boolean value) {
        actualMessage = value;
    }


    // ++ Fragment LifeCycle +++
/*  Start
 *  Resume  >  Running
 *  Pause
 *  Stop
 */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d (TAG, TAG2 + " +++ onAttach +++");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);           // setting hasMenu

        // While the fragment is created but not resumed, the window neither resizes nor pans for
        // the keyboard; onResume switches to panning.
        getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        Log.d (TAG, TAG2 + " +++ onCreate +++");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        inflateLayout(R.layout.fragment_writemsg, container);

        sendButton = (Button) getRootView().findViewById(R.id.btnSend);
        inputField = (EditText) getRootView().findViewById(R.id.inputfield);

        clockView = (TextView) getRootView().findViewById(R.id.ipfClock);
        clockView.setText (simpleDateFormat.format(new Date()));


        // show the quoted text in the inputField
        inputField.setScroller(new Scroller(getActivity()));
        inputField.setVerticalScrollBarEnabled(true);
        inputField.requestFocus();

        // Without arguments, getArguments() returns null and the call throws, so the fallback
        // treats the screen as a new message.
        try {
            quotedText = getArguments().getString ("answer");    // hier den vollen Text zitieren ...
        } catch (Throwable e) {
            quotedText = "##new";
        }

        // Keeps the text after the first "]", or all of it when there is none, since indexOf gives
        // -1. A "Betreff:" text keeps only its first "\n\r" line. Another text over 60 chars keeps
        // only its last 50: an 80-char text becomes "... " plus chars 30 to 79, or "  ... " when
        // it began with two spaces.
        if (! quotedText.equals("##new")) {
                quotedText = quotedText.substring(quotedText.indexOf("]")+1);
                if (quotedText.startsWith("Betreff:")) {
                    quotedText = quotedText.split("\n\r")[0];
                } else {
                    if (quotedText.length() > 60) {
                        if (quotedText.startsWith("  "))
                            quotedText = "  ... " + quotedText.substring(quotedText.length()-50);
                        else
                            quotedText = "... " + quotedText.substring(quotedText.length()-50);
                    }
                }
                // Wraps the quote in "<" and ">" lines followed by a blank line, then moves the
                // cursor to the end so typing starts below the quote.
                inputField.append("<\n" + quotedText + "\n>\n\n");
                Selection.setSelection(inputField.getEditableText(), inputField.getText().length());
        }

        sendButton.setOnClickListener((v) -> onSendClick(v));

        ImageButton buttonShowList = (ImageButton) getRootView().findViewById(R.id.btnShowList);
        buttonShowList.setOnClickListener((v) -> openPredefinedList(v));

        ImageButton buttonHome = (ImageButton) getRootView().findViewById(R.id.home);
        buttonHome.setOnClickListener((v) -> openHome(v));

        ImageButton buttonSettings = (ImageButton) getRootView().findViewById(R.id.btnShowSettings);
        buttonSettings.setOnClickListener((v) -> openArchive(v));

        // Marks the screen as shown; onPause clears the flag again.
        setActive(true);
        Log.d (TAG, TAG2 + "  onCreateView finished");
        return getRootView();
    }

    /**
     * Although called on an instance, this writes the static field, so all instances share the
     * value that isActive() returns.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void onDbReady() {
        // Enables the reply button, when one is set, once the database is ready.
        if (replyButton != null)
            replyButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        startClock();
        getCommu();
        // While resumed, the window pans so the focused input field stays visible above the
        // keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (clockTask != null) clockTask.cancel();
        } catch (Throwable e) {}
        clockTask = null;

        inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);

        // The reference is cleared after removal, so the view is removed from the window only once
        // on this path.
        if (overlayLayout != null) {
            getWindowManager().removeView(overlayLayout);
            overlayLayout = null;
        }
        // Clears both static flags, so other code no longer sees this screen as shown or the
        // message as current.
        setActualMsg(false);
        setActive(false);

        Log.d (TAG, TAG2 + " --- onPause ---");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (clockTask != null) clockTask.cancel();
        } catch (Throwable e) {}
        clockTask = null;
        // After this cancel the Timer takes no new tasks, so the clock can't restart on this
        // instance.
        clockTimer.cancel();
        Log.d (TAG, TAG2 + "  onDestroy finished");
    }

    // restores the saved text and shows the soft keyboard
    @Override
    public void onActivityCreated (Bundle bundle) {
        super.onActivityCreated (bundle);

        // Runs after onCreateView, so a saved "text" replaces the freshly appended quote with what
        // the user had typed, which already held the quote.
        if (bundle != null) {
            inputField.setText (bundle.getString ("text"));       // stand vorher drin (Zitat z.B.)
        }

        // Fetched here, so closeAndNavigate and onPause can only work after this method has run.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        inputMethodManager.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saves the whole input, quote included, under "text" for onActivityCreated to restore.
        outState.putString ("text", inputField.getText().toString());       // stand vorher drin (Zitat z.B.)
        Log.d (TAG, TAG2 + " ++onSavaInstanceState++");
    }

}
