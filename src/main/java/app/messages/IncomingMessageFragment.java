/*
 * Shows one stored incoming message, chosen by the "id" argument, with its date, a clock that
 * updates each minute, and up to five quick-answer buttons. onCreateView binds the views and reads
 * the id. onDbReady then loads the message, marks it read, and labels the buttons from the
 * "pna_quick_answers" setting. Long-pressing a quick answer broadcasts its text and returns to the
 * message list. The clock task is scheduled in onResume and cancelled in onPause and onDestroy.
 */
package app.messages;

import android.Manifest.permission;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.base.BaseFragment;

public class IncomingMessageFragment extends BaseFragment {
    /**
     * Set after a long-press send. Because sendQuickAnswer returns false, releasing the long press
     * still delivers a click, and this flag lets onQuickAnswerClick skip its hint for that one
     * click.
     */
    boolean quickAnswerSent = false;
    /**
     * Holds buttons under keys 0 to 4, set in onCreateView. Each key matches an entry's position
     * in the quick-answer setting, and the map size caps how many entries are shown.
     */
    private SparseArray quickAnswerButtons = new SparseArray<>();
    /**
     * Action of every local broadcast sent here. Each broadcast carries the text in "dart" and a
     * boolean "langform" flag.
     */
    private final String sendAction = "com.dalvolio.pna.gate.SEND";
    private int messageId = 0;
    /**
     * Record from selectMsgIn split on ":;". Part 0 is the body, possibly prefixed with
     * "[seconds]"; part 1 holds an older millisecond timestamp.
     */
    private String[] messageParts = null;
    private TextView clockView = null;
    private TextView dateView = null;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy, HH:mm");
    /**
     * Non-null while a clock task is scheduled. startClock tests it to avoid scheduling twice, and
     * onPause clears it so a fresh task can be built.
     */
    private TimerTask clockTask = null;
    private Timer timer = new Timer();
    private Button replyButton;
    private Button deleteButton;
    /**
     * Splits the setting on "~" and gives each non-empty entry to the button at the same position,
     * showing it with that text. For "Ja~~Auftrag", button 0 shows "Ja", button 1 keeps its layout
     * state, and button 2 shows "Auftrag". Entries past the fifth are ignored. If reading fails,
     * pref stays empty and no button changes.
     */
    private void showQuickAnswers() {
        String pref = "";
        try {
            pref = getDb().getString("pna_quick_answers", "");
        } catch (Throwable w) {
            Log.e("w4s:ShowMsgIn ", "w4s:ShowMsgIn  erro getting " +
                    "pna_quick_answers: " + w.getMessage());
            w.printStackTrace();
        }
        if (pref != null && pref.length() > 0) {
            String[] buts = pref.split("~");
            String temp;
            for (int i = 0; i < buts.length && i < quickAnswerButtons.size(); i++) {
                temp = buts[i];
                if ((temp == null) || (temp.length() == 0))
                    continue;
                Log.d("w4s:ShowMsgIn ", "w4s:ShowMsgIn msgBut_" + i + " val: " + temp);
                Log.d("w4s:ShowMsgIn ", "w4s:ShowMsgIn Buttons: " + quickAnswerButtons + " get i: " + quickAnswerButtons.get(i));
                // A separate final copy is needed because temp changes on each pass and the lambda
                // must capture a fixed value.
                final String valFin = temp;
                ((Button) quickAnswerButtons.get(i)).setText(temp);
                ((Button) quickAnswerButtons.get(i)).setVisibility(View.VISIBLE);
                ((Button) quickAnswerButtons.get(i)).setOnLongClickListener(view1 -> sendQuickAnswer(valFin, view1));
                ((Button) quickAnswerButtons.get(i)).setOnClickListener(view1 -> onQuickAnswerClick(view1));
            }
        }
    }
    /**
     * Always broadcasts the chosen text with langform true. It then checks the text for "Auftrag",
     * "Storno erhalten" and "LKW leer" in that order and sends at most one extra command
     * broadcast, with langform false. After that it shows a toast, returns to IncomingMsgFragment
     * and sets quickAnswerSent.
     */
    private boolean sendQuickAnswer(String temp, View view12) {
        Intent mIntent = new Intent();
        mIntent.setAction(sendAction);
        mIntent.putExtra("dart", temp);
        mIntent.putExtra("langform", true);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(mIntent);
        Log.d("w4s:ShowMsgIn ", "w4s:ShowMsgIn taxt: " + temp);
        if (temp.trim().contains("Auftrag")) {
            Log.d("w4s:ShowMsgIn ", "w4s:ShowMsgIn Auftrag erhalten");
            mIntent = new Intent();
            mIntent.setAction(sendAction);
            // Without READ_PHONE_STATE the method stops here. The first broadcast has already gone
            // out, but the command, toast, navigation and flag are skipped, so the following tap
            // shows the hint.
            if (ContextCompat.checkSelfPermission(getActivity(), permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                return false;
            mIntent.putExtra("dart", "FRCMD,_#gateid#_,WDtour,,2");
            mIntent.putExtra("langform", false);
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(mIntent);
        } else if (temp.trim().contains("Storno erhalten")) {
            mIntent = new Intent();
            mIntent.setAction(sendAction);
            mIntent.putExtra("dart", "FRCMD,_#gateid#_,WDtour,,6");
            mIntent.putExtra("langform", false);
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(mIntent);
        } else if (temp.trim().contains("LKW leer")) {
            mIntent = new Intent();
            mIntent.setAction(sendAction);
            mIntent.putExtra("dart", "FRCMD,_#gateid#_,WDtour,,3");
            mIntent.putExtra("langform", false);
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(mIntent);
        }
        Toast toast = Toast.makeText(getActivity(), getString(R.string.alert_answer_sent), Toast.LENGTH_LONG);
        toast.show();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.switchFragment(IncomingMsgFragment.class);
        quickAnswerSent = true;
        return false;
    }
    /**
     * A tap that does not end a long-press send shows the long-press hint. The flag is cleared
     * either way, so only one click is suppressed.
     */
    private void onQuickAnswerClick(View view1) {
        if (!quickAnswerSent) {
            Toast.makeText(getActivity(), getString(R.string.quick_answer_devto), Toast.LENGTH_LONG).show();
        }
        quickAnswerSent = false;
    }

    private void onHomeClick(View view2) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.switchFragment(IncomingMsgFragment.class);
    }

    private void onNewAnswerClick(View view3) {
        Bundle bundle = new Bundle();
        // The "##new" answer argument goes to WriteMessageFragment, whereas onReplyClick opens it
        // without arguments.
        bundle.putString("answer", "##new");
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.switchFragmentWithArgs(WriteMessageFragment.class, bundle);
    }

    private void onContactsClick(View view4) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.switchFragment(PredefinedListFragment.class);
    }

    private void onArchiveClick(View view5) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.switchFragment(ArchiveFragment.class);
    }

    /**
     * A short tap on delete only shows a toast; deletion needs a long press.
     */
    private void onAlertClick(View view6) {
        try {
            Toast toast = Toast.makeText(getActivity(), R.string.alert_delete_msg, Toast.LENGTH_LONG);
            toast.show();
        } catch (Throwable w) {
            w.printStackTrace();
        }
    }

    /**
     * Deletes the record from "msg_in", resets the id to 0 even if the delete threw, and returns
     * to the list. Returning true consumes the long press, so the delete hint does not follow.
     */
    private boolean onDeleteLongClick(View view6) {
        try {
            getDb().deleteMsgById(getMessageId(), "msg_in");
        } catch (Throwable w) {
            w.printStackTrace();
        }
        setMessageId(0);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.switchFragment(IncomingMsgFragment.class);
        return true;
    }

    private void onReplyClick(View view7) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.switchFragment(WriteMessageFragment.class);
    }

    /**
     * Any failure while decoding or displaying is logged and ends that part. The delete and reply
     * listeners are still bound, and the message is still marked read.
     */
    private void loadMessage() {
        String msgTime = "";
        int tmpInt = 0;
        Date msgData = null;
        try {
            messageParts = getDb().selectMsgIn(messageId).split(":;");
            Log.v("w4s:ShowMsgIn ", "w4s:ShowMsgIn  msgraw = " + messageParts[0]);
            // The new format needs a leading "[", a digit after it, and "]" at index 11 or later.
            // For "[1234567890]Hi there" the "]" is at 11, so msgTime becomes "1234567890" and the
            // body becomes "Hi there".
            long timestp = 0;
            // new format: [timestamp] message content; otherwise the timestamp is taken from the second part
            if ((messageParts[0].length() > 13)
                    && (messageParts[0].startsWith("["))
                    && (Character.isDigit(messageParts[0].charAt(1)))
                    && ((tmpInt = messageParts[0].indexOf("]")) >= 11)) {
                // timestamp in new format found.
            } else {
                // Also reached when "]" exists but sits before index 11, because the indexOf
                // result was already stored in tmpInt. Zero means no new-format timestamp.
                tmpInt = 0; // set as blank
            }
            if ( tmpInt > 0 ) {
                msgTime = messageParts[0].substring(1, tmpInt);
                messageParts[0] = messageParts[0].substring(tmpInt + 1);
            }
            if (msgTime.length() == 0) {
                msgTime = messageParts[1]; // Try with old Format
            }
            if (msgTime.length() > 0) {
                try {
                    timestp = Long.parseLong(msgTime);
                } catch (Throwable e) {
                    Log.e("w4s:ShowMsgIn ", "w4s:ShowMsgIn  timestamp of message could not be parsed. Time will not be displayed.");
                    timestp = -1;
                }
            }
            if (timestp > 0) {
                // New-format values are seconds and are scaled, so 1234567890 becomes
                // 1234567890000 ms. Old-format values are already milliseconds.
                msgData = new Date(tmpInt > 0 ? timestp * 1000 : timestp); // the old format keeps milliseconds
            }
            // A body ending in "</html>", ignoring case and outer spaces, is rendered as HTML.
            // tmpInt is reused from here on as a scan position.
            if (messageParts[0].trim().toLowerCase().endsWith("</html>")) {  // HTML code found
                // Each pass cuts one "<!--...-->" block, so "a<!--x-->b" becomes "ab". The loop
                // stops once an opening marker has no closing marker after it.
                while ((tmpInt = messageParts[0].indexOf("<!--")) >= 0 && messageParts[0].indexOf("-->", tmpInt) >= 0) {   // remove HTML comment tags
                    int iend = messageParts[0].indexOf("-->", tmpInt) + 3;
                    messageParts[0] = messageParts[0].substring(0, tmpInt) + messageParts[0].substring(iend);
                }
                messageView.setText(Html.fromHtml(messageParts[0]));
            } else {    // plain text message found
                messageView.setText(messageParts[0]);
            }
            // Without a positive timestamp, dateView keeps its existing text.
            if (msgData != null) {
                dateView.setText(dateFormat.format(msgData));
            }
        } catch (Throwable e3) {
            e3.printStackTrace();
        }
        Log.e("w4s:ShowMsgIn ", "w4s:ShowMsgIn  setting del onClick");
        deleteButton.setOnClickListener(view6 -> onAlertClick(view6));
        deleteButton.setOnLongClickListener(view6 -> onDeleteLongClick(view6));
        replyButton.setOnClickListener(view7 -> onReplyClick(view7));
        try {
            getDb().setReadStatus(messageId, "yes");
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
    }

    /**
     * The first run comes at the next minute boundary: at 45 seconds past, getSeconds gives 45, so
     * the delay is 15000 ms, then 60000 ms between runs. The time is also set at once.
     */
    private void startClock() {
        if (clockTask == null) {
            clockTask = new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer thread, so the update is posted to the UI thread.
                    // The posted Thread is used only as a Runnable and is never started.
                    if (getClockView(IncomingMessageFragment.this) != null) {
                        getClockView(IncomingMessageFragment.this).post(new Thread() {
                            @Override
                            public void run() {
                                getClockView(IncomingMessageFragment.this).setText(getTimeFormat(IncomingMessageFragment.this).format(new Date()));
                            }
                        });
                    }
                }
            };
            Date firstRun = new Date();
            int sec = firstRun.getSeconds();
            int startMS = (60 - sec) * 1000;
            clockView.setText(timeFormat.format(new Date()));
            timer.schedule(clockTask, startMS, 60000);
        }
    }

    static TextView getClockView(IncomingMessageFragment om) {
        return om.clockView;
    }

    static SimpleDateFormat getTimeFormat(IncomingMessageFragment om) {
        return om.timeFormat;
    }

    /**
     * Cancels the task and then the Timer itself, which ends its thread. After this, the Timer
     * cannot schedule again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (clockTask != null) {
                clockTask.cancel();
            }
        } catch (Throwable e) {
        }
        clockTask = null;
        timer.cancel();
        Log.d("w4s:ShowMsgIn ", "w4s:ShowMsgIn  onDestroy finished");
    }

    /**
     * Cancels and clears only the task. A cancelled TimerTask cannot be rescheduled, so onResume
     * builds a new one through startClock.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (clockTask != null) {
                clockTask.cancel();
            }
        } catch (Throwable e) {
        }
        clockTask = null;
        Log.d("w4s:ShowMsgIn ", "w4s:ShowMsgIn --- onPause ---");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("w4s:ShowMsgIn ", "w4s:ShowMsgIn  onResume");
        startClock();
    }

    /**
     * loadMessage runs before showQuickAnswers. Both read through getDb, so they wait for this
     * callback rather than running in onCreateView.
     */
    @Override
    public void onDbReady() {
        loadMessage();
        showQuickAnswers();
    }

    public int getMessageId() {
        return messageId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Log.d("w4s:ShowMsgIn ", "w4s:ShowMsgIn  onCreate finished");
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    TextView messageView;

    /**
     * Inflates msgin_fragment, looks up the views and wires the menu buttons; the message itself
     * loads later, in onDbReady.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d("w4s:ShowMsgIn ", "w4s:ShowMsgIn  onCreateView start");
        inflateLayout(R.layout.msgin_fragment, container);
        deleteButton = getRootView().findViewById(R.id.menuList_MessageDel);
        replyButton = getRootView().findViewById(R.id.menuList_MessageReply);
        dateView = getRootView().findViewById(R.id.menuList_IncomingMsgDate);
        quickAnswerButtons.put(0, (getRootView().findViewById(R.id.button0)));
        quickAnswerButtons.put(1, (getRootView().findViewById(R.id.button1)));
        quickAnswerButtons.put(2, (getRootView().findViewById(R.id.button2)));
        quickAnswerButtons.put(3, (getRootView().findViewById(R.id.button3)));
        quickAnswerButtons.put(4, (getRootView().findViewById(R.id.button4)));
        // Bundle.getInt yields 0 when "id" is absent.
        messageId = getArguments().getInt("id");
        Log.d("w4s:ShowMsgIn ", "w4s:ShowMsgIn  id_in = " + messageId);
        messageView = getRootView().findViewById(R.id.menuList_MessageText);
        messageView.setMovementMethod(new ScrollingMovementMethod());
        clockView = getRootView().findViewById(R.id.menuList_IncomingMsgClock);
        // Shows the time right away; the minute updates start in onResume.
        clockView.setText(timeFormat.format(new Date()));
        final ImageButton homeBut = getRootView().findViewById(R.id.menuHome);
        homeBut.setOnClickListener(view15 -> onHomeClick(view15));
        final ImageButton newAnswBut = getRootView().findViewById(R.id.menuNew);
        newAnswBut.setOnClickListener(view14 -> onNewAnswerClick(view14));
        final ImageButton contactsButton = getRootView().findViewById(R.id.menuContacts);
        contactsButton.setOnClickListener(view13 -> onContactsClick(view13));
        final ImageButton archiveButton = getRootView().findViewById(R.id.menuArchive);
        archiveButton.setOnClickListener(view12 -> onArchiveClick(view12));

        return getRootView();
    }

}
