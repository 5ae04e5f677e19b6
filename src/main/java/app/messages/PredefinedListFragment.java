/*
 * Shows the predefined messages from the database in a list, with a clock that ticks each minute
 * and buttons to move to other screens. The list is filled only after onDbReady fires:
 * loadMessages copies every stored text into messages and then binds a fresh TextListAdapter and
 * click handlers over that same list. A long press wraps the chosen text with MessageEncoder,
 * queues it in the database, signals the connection service, records it as outgoing and returns to
 * the incoming list. A short press only shows a hint. An entry starting with "Tank" opens the
 * gasoline screen on either press instead.
 */
package app.messages;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import java.util.Timer;
import java.util.TimerTask;

import app.adapters.TextListAdapter;

import net.mellalio.MessageEncoder;
import app.base.BaseFragment;

public class PredefinedListFragment extends BaseFragment {

    private static final String TAG = "w4s:VorgefDialog ";
    private static final String TAG2 = "w4s:VorgefDialog";

    private ListView messageList;

    private TextView clockView = null;

    /**
     * Format for every clock update: hours and minutes in 24-hour form, e.g. "14:07".
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

    /**
     * Non-null while a clock task is scheduled; onPause resets it to null so the next onResume
     * builds a new task, because a TimerTask that was scheduled once can't be scheduled again.
     */
    private TimerTask clockTask = null;
    /**
     * One Timer per fragment; it is cancelled for good in onDestroy.
     */
    private Timer clockTimer = new Timer();

    public List sentItems = new ArrayList();
    public List messages = new ArrayList();
    public List predefinedTexts = null;
    private TextListAdapter adapter = null;

    public String pendingText = null;

    /**
     * Creates a new adapter on each call and hands it the messages list itself, so the adapter
     * shows whatever that list holds. A long press sends and a short press shows a hint.
     */
    private void bindListeners() {
        adapter = new TextListAdapter(getLayoutInflater());
        adapter.setData(messages);

        messageList.setAdapter(adapter);
        messageList.setOnItemLongClickListener((parent, view, position, id) -> sendMessage (parent, view, position, id));
        messageList.setOnItemClickListener((parent, view, position, id) -> showSelectedMessage (parent, view, position, id));
    }

    /**
     * Runs from onDbReady, so the list stays empty until the database is ready. It clears messages
     * first so repeated calls don't duplicate entries, then copies each predefined text, cast to
     * String, before binding the adapter.
     */
    private void loadMessages() {
        Log.d (TAG, TAG2 + "  filllist started");
        messages.clear();
        try {
            predefinedTexts = getDb().selectAllPredefined();

        } catch (Throwable e) {
            Log.e (TAG, TAG2 + "  error in fillLists / selectAllPredefined: " + e.getMessage());
            e.printStackTrace();

        }

        int size = predefinedTexts.size();
        Log.d (TAG, TAG2 + "  comes size = " + size);

        for (int i=0; i<size; i++) {
            Log.d (TAG, TAG2 + "  filllist comes= " + (String)predefinedTexts.get(i));
            messages.add((String)predefinedTexts.get(i));
        }

        bindListeners();
    }


    // on LONG click on MsgList-item
    // -> Send predefined msg
    private boolean sendMessage (AdapterView<?> parent, View view, int position, long id) {
        String send;

        // Guards positions beyond the current list: with 3 messages and position 3, 3 < 4 holds,
        // so the adapter's own items become the source before the lookup.
        if (messages == null || messages.size() < position + 1) {
            Log.d (TAG, TAG2 + "  problem with data: datasource is now != msgs. Set msgs to adap datasource");
            if (adapter != null)
                messages = adapter.getItems();
        }

        send = null;
        try {
            Log.d (TAG, TAG2 + "  msg to send = " + (String) messages.get(position) + " position = " + position);
            send = (String) messages.get(position);

        } catch (Throwable e) {
            // IndexOutOfBoundsException kann hier kommen
            e.printStackTrace();
        }

        // Entries whose text starts with "Tank" are not sent; they open the gasoline screen
        // instead, as a short press does.
        if (send.startsWith( "Tank")) {
            ((MainActivity)getActivity()).switchFragment(GasolineFragment.class);
            return false;
        }

        // The wrapped text is queued before the connection service is signalled, so the service
        // finds it waiting; the plain text is then logged as outgoing with kind 0 and the current
        // epoch milliseconds. A failure here is only logged, and the screen still switches to the
        // incoming list.
        try {
            String cmd2send = MessageEncoder.wrapChatText(send);

            getDb().insertToSend(cmd2send, 3, false);
            getCommu().signalNewMessage();

            getDb().insertMsgOut("msg_out", 0, send, " ", new Date().getTime());

        } catch (Throwable e) {
            e.printStackTrace();
            Log.d (TAG, TAG2 + "  Exception on long click to send: " + e.getClass());
        }
        ((MainActivity)getActivity()).switchFragment(IncomingMsgFragment.class);

        // The toast comes after the fragment switch and has its own guard, so a failure only logs.
        try {
            Toast.makeText(getActivity(), send + " " + getString(R.string.mfr_ipfmsggesendet) + "!", Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Log.e (TAG, TAG2 + "  error showing send toast ");
            e.printStackTrace();
        }

        return false;
    }

    // on Click on MsgList-item
    // -> Tank entries open the gasoline view, others show a hint
    private void showSelectedMessage(AdapterView<?> parent, View view, int position, long id) {
        String send = (String)  messages.get(position);
        Log.d (TAG, TAG2 + "  position = " + position + " send = " + send);

        if (send.startsWith( "Tank")) {
            ((MainActivity)getActivity()).switchFragment(GasolineFragment.class);
            return;
        } else
            Toast.makeText(getActivity(), getString(R.string.msgs_predefined_can_only_be_shown), Toast.LENGTH_SHORT).show();
    }

    private void openMessageList(View v) {
        ((MainActivity)getActivity()).switchFragment(IncomingMsgFragment.class);
    }
    /**
     * The "##new" answer tells WriteMessageFragment there is nothing to quote, so it opens with an
     * empty input field.
     */
    private void openNewMessage(View v) {
        Bundle params = new Bundle();
        params.putString("answer", "##new");
        ((MainActivity)getActivity()).switchFragmentWithArgs(WriteMessageFragment.class, params);
    }
    private void openArchive(View v) {
        ((MainActivity)getActivity()).switchFragment(ArchiveFragment.class);
    }

    @Override
    public void onDbReady() {
        // The list is first filled here, once the database can be queried.
        loadMessages();
    }

    private void startClock() {
        if (clockTask == null) {
            clockTask = new TimerTask() {
                @Override
                public void run() {
                    if (clockView != null) {
                        // The Timer runs its tasks on a background thread, so the text update is
                        // posted to the view's UI thread; the Thread object serves only as the
                        // Runnable there.
                        clockView.post(new Thread() {
                            @Override
                            public void run() {
                                clockView.setText (simpleDateFormat.format(new Date()));
                            }
                        });
                    }
                }
            };
            // Delays the first tick to the next full minute: at 12:34:45 getSeconds() is 45, so
            // the offset is (60 - 45) * 1000 = 15000 ms, and later ticks follow every 60000 ms.
            // The text is set at once so the clock is right until the first tick.
            int offset = (60 - new Date().getSeconds()) * 1000;
            clockView.setText (simpleDateFormat.format(new Date()));
            clockTimer.schedule(clockTask, offset, 60000);
        }
    }

    // ++ Fragment LifeCycle +++
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Log.d (TAG, TAG2 + "  onCreate finished");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateLayout(R.layout.fragment_predefinedlist, container);

        messageList = (ListView) getRootView().findViewById(R.id.ipfList);
        messageList.setScrollbarFadingEnabled(false);

        clockView = (TextView) getRootView().findViewById(R.id.ipfClock);
        clockView.setText (simpleDateFormat.format(new Date()));

        ImageButton buttonShowList = (ImageButton) getRootView().findViewById(R.id.home);
        buttonShowList.setOnClickListener((v) -> openMessageList(v));

        ImageButton buttonShowNew = (ImageButton) getRootView().findViewById(R.id.btnShowNew);
        buttonShowNew.setOnClickListener((v) -> openNewMessage(v));

        ImageButton buttonSettings = (ImageButton) getRootView().findViewById(R.id.btnShowSettings);
        buttonSettings.setOnClickListener((v) -> openArchive(v));

        return getRootView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the clock each time the fragment is resumed; onPause stops it.
        startClock();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (clockTask != null) clockTask.cancel();
        } catch (Throwable e) {}
        clockTask = null;
        Log.d (TAG, TAG2 + " --- onPause ---");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Empties the adapter and drops it, so a later loadMessages binds a new one.
        if (adapter != null) adapter.clear();
        adapter = null;

        try {
            if (clockTask != null) clockTask.cancel();
        } catch (Throwable e) {}
        clockTask = null;
        // After this cancel the Timer accepts no new tasks, so the clock can't be started again on
        // this instance.
        clockTimer.cancel();
        Log.d (TAG, TAG2 + "  onDestroy finished");
    }
}
