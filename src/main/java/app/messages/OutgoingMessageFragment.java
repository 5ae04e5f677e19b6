/*
 * Shows one stored sent message, chosen by the "id" argument, with the date taken from its
 * "[seconds]" prefix and a clock updated each minute. onCreateView binds the views and reads the
 * id, and onDbReady loads the text. A long press on delete removes the record and opens the
 * archive. The clock task is scheduled in onResume and cancelled in onPause and onDestroy.
 */
package app.messages;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.base.BaseFragment;

public class OutgoingMessageFragment extends BaseFragment {

    /**
     * Stays 0 when onCreateView finds no "id" argument.
     */
    private int messageId = 0;
    private TextView clockView = null;
    private TextView dateView = null;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private TimerTask clockTask = null;
    private Timer timer = new Timer();
    private void onHomeClick(View view2) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.switchFragment(IncomingMsgFragment.class);
    }

    private void onNewAnswerClick(View view3) {

        Bundle bundle = new Bundle();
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
     * A tap on delete only shows the hint; the long press is what deletes.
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
     * Deletes from "msg_out", clears the id only if that call did not throw, then opens
     * ArchiveFragment. Returning true stops a click from following the long press.
     */
    private boolean onDeleteLongClick(View view6) {
        try {
            getDb().deleteMsgById(getMessageId(), "msg_out");
            setMessageId(0);
        } catch (Throwable w) {
            w.printStackTrace();
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.switchFragment(ArchiveFragment.class);
        return true;
    }

    /**
     * Shows the text after the first "]", or all of it when there is none, because indexOf gives
     * -1 and the cut then starts at 0. The digits between the leading "[" and that "]" are
     * seconds, so "[1234567890]Hello" shows "Hello" dated 1234567890000 ms. A non-numeric prefix
     * throws after the text is set, and the delete listeners are bound either way.
     */
    private void loadMessage() {
        try {
            String msg_out;
            String timestampStr;
            msg_out = getDb().selectMsgOut(messageId, "msg_out");
            messageView.setText(msg_out.substring(msg_out.indexOf("]") + 1));
            Log.e("w4s:ShowMsgOut ", " huese: " + msg_out);
            // the stored message starts with [timestamp]
            timestampStr = "";
            int i = msg_out.indexOf("]");
            // An index of 0 means the text starts with "]", so no date is read.
            if (i > 0) {
                timestampStr = msg_out.substring(1, i);
            }
            long timestampL = -1;
            if (timestampStr.length() > 0) {
                Log.d("w4s:ShowMsgOut ", "w4s:ShowMsgOut  msg timestamp = " + timestampStr);
                timestampL = Long.parseLong(timestampStr);
            }
            Date msgData = null;
            if (timestampL > 0) {
                msgData = new Date(timestampL * 1000);
            }
            // Without a positive timestamp, dateView keeps its existing text.
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy, HH:mm");
            if (msgData != null) {
                dateView.setText(dateFormat.format(msgData));
            }
        } catch (Throwable e) {
            Log.e("w4s:ShowMsgOut ", "w4s:ShowMsgOut  error showMsg:  " + e.getMessage());
            e.printStackTrace();
        }
        deleteButton.setOnClickListener(view6 -> onAlertClick(view6));
        deleteButton.setOnLongClickListener(view6 -> onDeleteLongClick(view6));
    }

    /**
     * Accessors the anonymous TimerTask uses to reach clockView and timeFormat.
     */
    static TextView getClockView(OutgoingMessageFragment om) {
        return om.clockView;
    }

    static SimpleDateFormat getTimeFormat(OutgoingMessageFragment om) {
        return om.timeFormat;
    }

    /**
     * The first run comes at the next minute boundary (15000 ms away at 45 seconds past), then
     * every 60000 ms. The null check prevents a second task on repeated resumes.
     */
    private void startClock() {
        if (clockTask == null) {
            clockTask = new TimerTask() {
                @Override
                public void run() {
                    if (getClockView(OutgoingMessageFragment.this) != null) {
                        // Posted so the update runs on the UI thread; the Thread here serves only
                        // as a Runnable and is never started.
                        getClockView(OutgoingMessageFragment.this).post(new Thread() {
                            @Override
                            public void run() {
                                getClockView(OutgoingMessageFragment.this).setText(getTimeFormat(OutgoingMessageFragment.this).format(new Date()));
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

    /**
     * Cancels the task and the Timer, which ends its thread. The Timer cannot schedule again after
     * this.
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
        Log.d("w4s:ShowMsgOut ", "w4s:ShowMsgOut  onDestroy finished");
    }

    /**
     * Cancels and clears only the task, because a cancelled TimerTask cannot be rescheduled;
     * onResume builds a new one.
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
        Log.d("w4s:ShowMsgOut ", "w4s:ShowMsgOut --- onPause ---");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("w4s:ShowMsgOut ", "w4s:ShowMsgOut  onResume");
        startClock();
    }


    /**
     * Loading waits for this callback because it reads through getDb.
     */
    @Override
    public void onDbReady() {
        loadMessage();
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Log.d("w4s:ShowMsgOut ", "w4s:ShowMsgOut  onCreate finished");
    }

    TextView messageView;
    Button deleteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated before any view is looked up on the root view.
        inflateLayout(R.layout.msgout_fragment, container);
        deleteButton = getRootView().findViewById(R.id.menuList_MessageDel);
        // Without an id the views are still built, and loadMessage later queries id 0.
        if (getArguments() != null && getArguments().containsKey("id")) {
            messageId = getArguments().getInt("id");
        } else {
            Log.d("w4s:ShowMsgOut ", "w4s:ShowMsgOut  error! argument id is not set. Unable to load chat without id.");
        }
        messageView = getRootView().findViewById(R.id.menuList_MessageText);
        messageView.setMovementMethod(new ScrollingMovementMethod());
        dateView = getRootView().findViewById(R.id.menuList_IncomingMsgDate);
        clockView = getRootView().findViewById(R.id.menuList_IncomingMsgClock);
        // Shows the time at once; the minute updates start in onResume.
        clockView.setText(timeFormat.format(new Date()));
        Log.d("w4s:ShowMsgOut ", "w4s:ShowMsgOut Mouvment set");
        final ImageButton homeBut = getRootView().findViewById(R.id.menuHome);
        homeBut.setOnClickListener(view15 -> onHomeClick(view15));
        final ImageButton newAnswBut = getRootView().findViewById(R.id.menuNew);
        newAnswBut.setOnClickListener(view14 -> onNewAnswerClick(view14));
        final ImageButton contactsButton = getRootView().findViewById(R.id.menuContacts);
        contactsButton.setOnClickListener(view13 -> onContactsClick(view13));
        final ImageButton archiveButton = getRootView().findViewById(R.id.menuArchive);
        archiveButton.setOnClickListener(view12 -> onArchiveClick(view12));
        Log.d("w4s:ShowMsgOut ", "w4s:ShowMsgOut onCreateView finisched");
        return getRootView();
    }

}
