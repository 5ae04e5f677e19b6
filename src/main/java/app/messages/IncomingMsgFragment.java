/*
 * Shows the inbox. Rows from the msg_in table are split into a list of ids and a list of
 * shortened, dated texts with flags, which an InboxAdapter binds to the ListView. fillLists
 * rebuilds these lists and a fresh adapter; it runs on onDbReady, on each local incoming_msg
 * broadcast received while the fragment is resumed, and after the list is cleared. Tapping a row
 * broadcasts MSGCLICK and opens IncomingMessageFragment with that row's id. The clear button only
 * shows a hint on a tap and deletes every incoming message on a long press, while a header clock
 * ticks each full minute between onResume and onPause.
 */
package app.messages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.adapters.InboxAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.base.BaseFragment;

public class IncomingMsgFragment extends BaseFragment {

    private ListView messageList;
    private Button clearButton;

    /**
     * Shared by all instances and passed as the row limit to selectAll.
     */
    private static int queryLimit;
    /**
     * messageIds and messageTexts stay index-aligned, because each id row and the record row after
     * it add one entry to each list; a list position can therefore look up its id directly.
     */
    public List messageIds = new ArrayList();
    public List messageTexts = new ArrayList();
    /**
     * Parallel to messageTexts; fillLists explains how each flag is set.
     */
    public List readFlags = new ArrayList();
    /**
     * Flat list from selectAll that alternates ids and records: even indices hold ids, odd indices
     * hold time::msg::read strings.
     */
    public List dbRows = null; ////// Array<String>
    Messenger messenger = null;

    private InboxAdapter messageAdapter = null;

    private TextView timeView = null;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private TimerTask clockTask = null;
    private Timer clockTimer = new Timer();

    // ============================================ METHODES =================================================
    private void setupAdapter() {
        // A new adapter is built and attached on every refresh, replacing the previous one along
        // with its item click listener.
        messageAdapter = new InboxAdapter(getLayoutInflater());
        messageAdapter.setData(messageTexts, readFlags);
        messageList.setAdapter(messageAdapter);
        messageList.setOnItemClickListener((parent, view, position, id) -> onMessageClick(parent, view,  position, id));
    }

    private void fillLists() {
        // Refreshes triggered by a broadcast or callback while the fragment is leaving or not
        // resumed return here, and the lists stay as they were.
        if (isDetached() || isRemoving()) {
            Log.w("w4s:IncomingMsgList ", "w4s:IncomingMsgList  fillLists was called while Fragment detatched/removing! Do nothing");
            return;
        }
        if (!isResumed()) {
            Log.w("w4s:IncomingMsgList ", "w4s:IncomingMsgList  fillLists was called before Fragment has resumed! Do nothing");
            return;
        }
        Log.d("w4s:IncomingMsgList ", "w4s:IncomingMsgList  fillLists starting..");
        if (this.messageIds == null) {
            this.messageIds = new ArrayList();
        }
        if (this.messageTexts == null) {
            this.messageTexts = new ArrayList();
        }
        this.messageIds.clear();
        this.messageTexts.clear();
        this.readFlags.clear();
        // If selectAll throws, dbRows keeps its previous rows and the loop below rebuilds the
        // display from those.
        try {
            dbRows = getDb().selectAll("msg_in", queryLimit);
            getDb().getString("pna_settings_info_version", "could not be read");
            Log.e("w4s:IncomingMsgList ", "w4s:IncomingMsgList  from db: #in-messages: " + dbRows.size());
        } catch (Throwable t) {
            Log.e("w4s:IncomingMsgList ", "w4s:IncomingMsgList  error in celectAll msg_in or pna_settings_info_version: " + t.getMessage());
            t.printStackTrace();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy, HH:mm", Locale.getDefault());
        // The clear button is hidden when there is nothing to clear.
        if (this.dbRows.size() == 0) {
            this.clearButton.setVisibility(View.INVISIBLE);
        } else {
            this.clearButton.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < this.dbRows.size(); i++) {
            // Even indices are ids and are stored as strings; odd indices are parsed as records.
            if (i % 2 == 0 || i == 0) {
                messageIds.add((String) dbRows.get(i));
            } else {
                // The first alternative splits only at the :: after a leading run of up to 19
                // digits, and the second only at the last ::, so 1700000000000::a::b::no gives
                // 1700000000000, a::b and no.
                String[] parts = ((String) this.dbRows.get(i)).split("(?<=^-?\\d{1,19})::|::(?=[^:]*$)"); // time::msg::read, msg may hold "::" itself
                // parts[0] must be epoch milliseconds, or parseLong throws and the exception
                // leaves fillLists.
                long timestamp = Long.parseLong(parts[0]);
                Date date = new Date(timestamp);
                int idlen = 0;
                // A prefix counts as an id only if the text is longer than 13 characters, starts
                // with [ followed by a digit, and its first ] sits at index 11 or later; for
                // [1234567890] Hello the ] is at 11, so idlen is 11.
                if (parts[1].length() > 13 && parts[1].startsWith("[") && Character.isDigit(parts[1].charAt(1))) {// skip a leading bracketed numeric id
                    int iEnd = parts[1].indexOf("]");
                    if (iEnd >= 11) {
                        idlen = iEnd;
                    }
                }

                // With an id, at most 49 characters after the ] are shown, so [1234567890] Hello
                // shows a space and Hello; without an id, text over 50 characters is cut to its
                // first 49, and every line is prefixed with the dd.MM.yy, HH:mm time and a bar.
                int l = 50;
                if (idlen > 0) {
                    this.messageTexts.add(formatter.format(date) + " | " + parts[1].substring(idlen + 1, ((parts[1].length() <= l + idlen) ? parts[1].length() : l + idlen)));
                } else if (parts[1].length() > l) {
                    this.messageTexts.add(formatter.format(date) + " | " + parts[1].substring(0, l - 1));
                } else {
                    this.messageTexts.add(formatter.format(date) + " | " + parts[1]);
                }
                // Stores true when the third field is anything but yes, ignoring case, so both yes
                // and YES give false.
                this.readFlags.add(!parts[2].equalsIgnoreCase("yes"));
            }
        }
        Log.e("w4s:IncomingMsgList ", "w4s:IncomingMsgList  #in-messages in List=" + this.messageTexts.size());
        setupAdapter();
    }

    // ============================== Listener ===============================

    private ArrivedReceiver arrivedReceiver;
    /**
     * Registered in onResume and unregistered in onPause, so incoming_msg broadcasts refresh the
     * list only while the fragment is in the foreground; when there is no database the refresh is
     * skipped.
     */
    private class ArrivedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getDb() != null) {
                fillLists();
            }
        }
    }

    private void onMessageClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Sends the same MSGCLICK local broadcast that clearAllMessages sends, and does so before
        // opening the message.
        Intent messageReadIntent = new Intent();
        messageReadIntent.setAction("com.dalvolio.pna.gate.MSGCLICK");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(messageReadIntent);
        Bundle args = new Bundle();
        // The id string at this position must be a decimal int, or parseInt throws.
        args.putInt("id", Integer.parseInt((String) getMessageIds().get(position)));
        Log.d("w4s:IncomingMsgList ", "w4s:IncomingMsgList  Messge-In click: MsgID = " + Integer.valueOf((String) getMessageIds().get(position)));
        ((MainActivity) getActivity()).switchFragmentWithArgs(IncomingMessageFragment.class, args);
    }

    private void openPredefinedScreen(View view){
        ((MainActivity)getActivity()).switchFragment(PredefinedListFragment.class);
    }

    private void openNewMessageScreen(View view){
        Bundle args = new Bundle();
        args.putString("answer", "##new");
        ((MainActivity)getActivity()).switchFragmentWithArgs(WriteMessageFragment.class, args);
    }

    private void openArchiveScreen(View view){
        ((MainActivity)getActivity()).switchFragment(ArchiveFragment.class);
    }

    /**
     * A plain tap on the clear button only shows a hint; deleting needs a long press.
     */
    private void showEmptyToast(View view){
        try {
            Toast.makeText(getActivity(), R.string.msg_note_incomplete, Toast.LENGTH_LONG).show();
        } catch (Throwable ee) {
            ee.printStackTrace();
        }
    }

    private boolean clearAllMessages(View view){
        // Always returns true, even when deletion fails, so the long press is consumed and the tap
        // listener does not also fire.
        boolean consumed = true;
        try {
            // Deletes every row of msg_in, then broadcasts MSGCLICK and rebuilds the now empty
            // list, which also hides the clear button.
            getDb().deleteFromTable("msg_in");
            Intent messageReadIntent = new Intent();
            messageReadIntent.setAction("com.dalvolio.pna.gate.MSGCLICK");
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(messageReadIntent);
            fillLists();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return consumed;
    }

    /**
     * Schedules at most one task at a time; onPause nulls clockTask, so each resume builds a fresh
     * task on the same timer.
     */
    private void startClock(){
        if(this.clockTask == null){
            this.clockTask =  new TimerTask() {
                @Override
                public void run() {
                    // Posting moves the update from the timer thread to the view's UI thread; the
                    // Thread object only serves as a Runnable.
                    if(timeView != null)
                        timeView.post(new Thread(){
                            public void run(){
                                timeView.setText(timeFormat.format(new Date()));
                            }
                        });
                }
            };
            // At 12:30:45 the wait is 15000 ms, so ticks fall at 12:31:00 and every minute after
            // that.
            int wait = (60 - new Date().getSeconds()) * 1000; // warte bis zur nahsten vollen Minutte
            timeView.setText(timeFormat.format(new Date())); // sofort Zeit setzen
            clockTimer.schedule(clockTask,wait,60000);  // und alle 60 sek
        }
    }


    ///region Fragment lifecycle


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if(this.clockTask != null)
                this.clockTask.cancel();
        } catch (Throwable t){}
        this.clockTask = null;
        // Cancelling the timer stops its thread for good, which is why only onDestroy does it and
        // onPause leaves the timer usable.
        this.clockTimer.cancel();
        Log.d("w4s:IncomingMsgList ", "w4s:IncomingMsgList  onDestroy finished");
    }

    @Override
    public void onPause() {


        super.onPause();

        try {
            if(this.clockTask != null)
                this.clockTask.cancel();
        } catch (Throwable t){}
        // A cancelled TimerTask cannot be rescheduled, so the field is cleared and startClock
        // builds a new one.
        this.clockTask = null;

        try {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this.arrivedReceiver);
            // The field is nulled whether or not unregistering succeeds, so the next onResume
            // always registers a new receiver.
            this.arrivedReceiver = null;
        } catch (Throwable t) {
            Log.d("w4s:IncomingMsgList ", "w4s:IncomingMsgList  mArrived schon unregistert");
            this.arrivedReceiver = null;
        }

        Log.d("w4s:IncomingMsgList ", "w4s:IncomingMsgList --- onPause ---" );
    }

    @Override
    public void onResume() {
        IntentFilter msgInFilter = new IntentFilter("com.dalvolio.pna.gate.incoming_msg");
        // Registers only when no receiver is held, which avoids a second registration if onResume
        // runs without an onPause before it.
        if (this.arrivedReceiver == null){

            this.arrivedReceiver = new ArrivedReceiver();
            try {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(this.arrivedReceiver, msgInFilter);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        startClock();
        super.onResume();
    }

    @Override
    public void onDbReady() {
        // fillLists ignores this call unless the fragment is resumed and still attached.
        fillLists();
    }

    public List getMessageIds() {
        return this.messageIds;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setHasOptionsMenu(true); // sagen fragment manager,  mochten wir Optionen Menu benutzen
        Log.d("w4s:IncomingMsgList ", "w4s:IncomingMsgList  onCreate finished");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateLayout(R.layout.incoming_msg_layout, container);
        this.messageList = (ListView) getRootView().findViewById(R.id.messages_list);
        this.clearButton = (Button) getRootView().findViewById(R.id.btn_clear_msg_list);


        timeView = (TextView) getRootView().findViewById(R.id.time_view);
        timeView.setText(timeFormat.format(new Date()));


        ((ImageButton) getRootView().findViewById(R.id.stat_button)).setOnClickListener((view) -> openPredefinedScreen(view));
        ((ImageButton) getRootView().findViewById(R.id.add_button)).setOnClickListener((view) -> openNewMessageScreen(view));
        ((ImageButton) getRootView().findViewById(R.id.settings_button)).setOnClickListener((view) -> openArchiveScreen(view));
        // Tap and long press go to separate handlers; clearAllMessages returns true so a long
        // press does not also trigger the tap.
        this.clearButton.setOnClickListener(view -> showEmptyToast(view));
        this.clearButton.setOnLongClickListener(view -> clearAllMessages(view));


        // Refreshes only when the database is already available; onDbReady also calls fillLists
        // once the database is ready.
        if (getDb() != null) {
            fillLists();
        }
        return getRootView();
    }

    ///endregion
}
