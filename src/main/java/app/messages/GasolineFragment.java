/*
 * Shows a fuel-report form with kilometer, liter, AdBlue and comment fields, a header clock and
 * buttons to the other message screens. Pressing send checks that kilometers and liters are filled
 * in. sendFuelReport then turns the fields into one German text, queues an encoded copy for
 * sending, records the plain text as an outgoing message tagged with the static pid, and switches
 * to the inbox screen. The pid and imei are static and are replaced whenever a reply with what 1
 * reaches replyMessenger, so all instances share them. The clock task is created in onResume,
 * cancelled in onPause, and its timer is shut down in onDestroy.
 */
package app.messages;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.base.BaseFragment;
import net.mellalio.MessageEncoder;

public class GasolineFragment extends BaseFragment  {

    private static int pid = 9; // default until the service reports one
    private static String imei;

    /**
     * Handler for messages sent to the calling client.
     */
    static class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only what 1 is handled: it reads the Plug int and the imei string from the data
            // bundle, and every other code goes to the default Handler behavior.
            switch (msg.what) {
                case 1: // TCP_RECEIVED
                    // Bundle.getInt returns 0 when Plug is absent, and that 0 then replaces the
                    // current pid.
                    pid = msg.getData().getInt("Plug");
                    imei = msg.getData().getString("imei");
                    Log.d("w4s:Gasoline ", "w4s:Gasoline  TCP_RECEIVED Antwort PID = " + pid + " IMEI = " + imei);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    static Messenger serviceMessenger = null;

    /**
     * Used to receive messages from the Service.
     */
    final static Messenger replyMessenger = new Messenger(new ReplyHandler());


    /**
     * Null until onCreateView finds it, which is why the clock task checks it before posting.
     */
    private TextView timeView = null;
    /**
     * HH:mm gives a 24-hour time such as 14:05, used both for the initial text and for each tick.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private TimerTask clockTask = null;
    /**
     * One Timer per fragment: clock tasks are scheduled on it at each resume, and the timer itself
     * is cancelled in onDestroy, after which it accepts no more tasks.
     */
    private Timer clockTimer = new Timer();

    private EditText kilometersField ;
    private EditText litersField;
    private EditText adBlueField;
    private EditText commentField;
    private Button sendButton;
    private InputMethodManager inputManager;

    private void openPredefinedScreen(View view){
        ((MainActivity)getActivity()).switchFragment(PredefinedListFragment.class);
    }

    private void openListScreen(View view){
        ((MainActivity)getActivity()).switchFragment(IncomingMsgFragment.class);
    }

    /**
     * Unlike the other navigation helpers, this one passes an argument: the answer key holds the
     * marker ##new.
     */
    private void openNewMessageScreen(View view){
        Bundle args = new Bundle();
        args.putString("answer", "##new");
        ((MainActivity)getActivity()).switchFragmentWithArgs(WriteMessageFragment.class, args);
    }

    private void openArchiveScreen(View view){
        ((MainActivity)getActivity()).switchFragment(ArchiveFragment.class);
    }



    /**
     * Works only when no task is active, so repeated calls do not stack ticks; onPause nulls
     * clockTask so the next resume builds a fresh one.
     */
    private void startClock(){
        if(this.clockTask == null){
            this.clockTask =  new TimerTask() {
                @Override
                public void run() {
                    // The timer thread must not touch views, so the update is posted to the view's
                    // UI thread; the Thread object is only used as a Runnable and is never
                    // started.
                    if(timeView != null)
                        timeView.post(new Thread(){
                            public void run(){
                                timeView.setText(timeFormat.format(new Date()));
                            }
                        });
                }
            };
            // At 12:30:45 getSeconds is 45, so wait is 15000 ms and ticks land at 12:31:00,
            // 12:32:00 and so on.
            int wait = (60 - new Date().getSeconds()) * 1000; // warte bis zur nahsten vollen Minutte
            timeView.setText(timeFormat.format(new Date())); // sofort Zeit setzen
            clockTimer.schedule(clockTask, wait,60000);  // und alle 60 sek
        }
    }

    ///region Fragment lifecycle


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {

            // Any failure while cancelling is swallowed so the rest of the teardown still runs.
            if(this.clockTask != null)
                this.clockTask.cancel();
        } catch (Throwable t){}
        this.clockTask = null;
        // Cancelling the Timer ends its background thread for good; only onDestroy does this,
        // because onPause must leave the timer usable for the next onResume.
        this.clockTimer.cancel();
        Log.d("w4s:Gasoline ", "w4s:Gasoline  onDestroy finished");
    }

    @Override
    public void onPause() {

        super.onPause();

        try {
            if(this.clockTask != null)
                this.clockTask.cancel();
        } catch (Throwable t){}
        // A cancelled TimerTask cannot be scheduled again, so the field is cleared and startClock
        // builds a new one on resume.
        this.clockTask = null;

        Log.d("w4s:Gasoline ", "w4s:Gasoline --- onPause ---" );
    }

    @Override
    public void onResume() {
        super.onResume();
        startClock();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These four keys must match the ones read back in onActivityCreated, which restores the
        // typed text after the fragment is recreated.
        bundle.putString("kilomtr",kilometersField.getText().toString());
        bundle.putString("lieter", litersField.getText().toString());
        bundle.putString("blue",adBlueField.getText().toString());
        bundle.putString("comment",commentField.getText().toString());
        Log.d("w4s:Gasoline ", "w4s:Gasoline ++onSavaInstanceState++");
    }

    @Override
    public void onDbReady() {
        Log.d("w4s:Gasoline ", "w4s:Gasoline  onDbReady");
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The bundle is null on first creation; the fields were already found in onCreateView,
        // which runs before this callback.
        if (bundle != null){
            kilometersField.setText(bundle.getString("kilomtr"));
            litersField.setText(bundle.getString("lieter"));
            adBlueField.setText(bundle.getString("blue"));
            commentField.setText(bundle.getString("comment"));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setHasOptionsMenu(true); // sagen fragment manager,  mochten wir Optionen Menu benutzen
        Log.d("w4s:Gasoline ", "w4s:Gasoline  onCreate finished");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Every lookup below goes through getRootView, so the layout must be inflated first.
        inflateLayout(R.layout.gasoline_fragment, container);

        sendButton = (Button) getRootView().findViewById(R.id.send_button);


        kilometersField = (EditText) getRootView().findViewById(R.id.km);
        litersField = (EditText) getRootView().findViewById(R.id.liter);
        adBlueField = (EditText) getRootView().findViewById(R.id.ad_blue);
        commentField = (EditText) getRootView().findViewById(R.id.comment);

        timeView = (TextView) getRootView().findViewById(R.id.time_view);
        // Sets the time at once so the header is not blank before onResume starts the clock.
        timeView.setText(timeFormat.format(new Date()));

        inputManager = (InputMethodManager) inflater.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check Fields For Empty Values
                inputManager.hideSoftInputFromWindow(litersField.getWindowToken(), 0);
                Log.d("w4s:Gasoline ", "w4s:Gasoline km: " + kilometersField.getText().toString()
                        + " ltr: " + litersField.getText().toString() + " adBlue : " +adBlueField.getText().toString() + " : ");
                // Only kilometers and liters are required, so AdBlue and comment may be left
                // empty; a whitespace-only entry passes because the test is equality with the
                // empty string.
                if (kilometersField.getText().toString().equals("") || litersField.getText().toString().equals("")) {

                    // Prompt user to fill in the form
                    try {
                        Toast.makeText(GasolineFragment.this.getActivity(), getString(R.string.msg_error_text), Toast.LENGTH_SHORT).show();
                    } catch (Throwable e) {
                        Log.e("w4s:Gasoline ", "w4s:Gasoline  error showing empty message toast.");
                        e.printStackTrace();
                    }

                } else {
                    // sendFuelReport already switches to the inbox screen; the toast below uses
                    // the activity, and any failure in showing it is logged instead of thrown.
                    sendFuelReport();
                    try {
                        Toast.makeText(GasolineFragment.this.getActivity(), getString(R.string.msg_gas_title) + " " + getString(R.string.msg_list_item_out_sent) +"!", Toast.LENGTH_SHORT)
                                .show();
                    } catch (Throwable e) {
                        Log.e("w4s:Gasoline ", "w4s:Gasoline  error showing fuel toast");
                        e.printStackTrace();
                    }
                }
            }
        });


        ((ImageButton) getRootView().findViewById(R.id.stat_button)).setOnClickListener((view) -> openPredefinedScreen(view));
        ((ImageButton) getRootView().findViewById(R.id.inbox_button)).setOnClickListener((view) -> openListScreen(view));
        ((ImageButton) getRootView().findViewById(R.id.add_button)).setOnClickListener((view) -> openNewMessageScreen(view));
        ((ImageButton) getRootView().findViewById(R.id.settings_button)).setOnClickListener((view) ->openArchiveScreen(view));

        return getRootView();
    }



    ///endregion


    private void sendFuelReport(){

        // Values are sent exactly as typed, with no numeric parsing or range check.
        String kilometers = kilometersField.getText().toString();
        String liters = litersField.getText().toString();
        String adBlue = adBlueField.getText().toString();
        // Only commentField is null-checked; an empty comment leaves out the comment section
        // entirely.
        String comment = (this.commentField != null) ? this.commentField.getText().toString() : "";
        try {
            // For km 12000, liters 50 and an empty AdBlue field this gives Getankt bei KM: 12000
            // VK/DK Liter: 50 AdBlue Liter: with nothing after the last colon.
            String txt = "Getankt bei KM: " + kilometers + " VK/DK Liter: " + liters + " AdBlue Liter: " + adBlue;
            if (!(comment == null || comment.length() <= 0)) {
                String commentHeader;
                try {
                    // If the resource lookup throws or returns an empty string, the literal
                    // Bemerkungen: is used instead, so a non-empty comment always gets a header.
                    commentHeader = getString(R.string.msg_gas_header_comment);
                } catch (Throwable e) {
                    Log.e("w4s:Gasoline ", "w4s:Gasoline  exception on altInflater.getContext().getResources().getString(R.id.msg_gas_header_comment)");
                    commentHeader = "Bemerkungen:";
                }
                if (commentHeader == null || commentHeader.length() == 0) {
                    commentHeader = "Bemerkungen:";
                }
                txt = txt + " " + commentHeader + " " + comment;
            }
            // The queued entry holds the form produced by MessageEncoder, while the
            // outgoing-message record keeps the readable txt together with the current pid and the
            // send time in epoch milliseconds.
            String code = MessageEncoder.wrapChatText(txt);
            getDb().insertToSend(code, 3, false);
            getDb().insertMsgOut("msg_out", pid, txt, "", new Date().getTime());
        } catch (Throwable t) {
            // A failure is only logged; the screen still switches to the inbox below, and the
            // click handler still shows the sent toast.
            Log.d("w4s:Gasoline ", "w4s:Gasoline  error building/sending message: ", t);
        }
        ((MainActivity)getActivity()).switchFragment(IncomingMsgFragment.class);


    }

}
