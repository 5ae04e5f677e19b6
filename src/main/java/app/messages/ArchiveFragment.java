/*
 * Shows the sent (out) messages stored in the database as a list, along with a clock that updates
 * each minute and buttons that switch to other screens. When the database is ready, fillLists
 * reads alternating id and "timestamp::text" entries. It keeps the ids in outIds and the formatted
 * rows in displayItems at matching indexes, then binds a new adapter. A tap on a row looks up the
 * id at the same position and opens that message. The clock task is created on resume and
 * cancelled on pause, while the shared Timer itself is cancelled on destroy.
 */
package app.messages;

import android.os.Bundle;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.adapters.OutboxAdapter;

import app.base.BaseFragment;

public class ArchiveFragment extends BaseFragment {

	private ListView messageList;
	/**
	 * Message ids in list order; index k matches row k of displayItems, so a tapped position maps
	 * straight to an id.
	 */
	public List outIds = new ArrayList();
	public List displayItems = new ArrayList();   // list to be displayed in out-messages.
	/**
	 * Raw result of selectAllOut, alternating id and "timestamp::text" strings; it keeps the last
	 * successful load if a later query throws.
	 */
	public List dbMessages = null;
	private TextView clockView = null; 
	private SimpleDateFormat timeFormat =  new SimpleDateFormat("HH:mm");
	/**
	 * Null whenever no clock task is scheduled; startClock checks this to avoid scheduling a
	 * second task.
	 */
	private TimerTask clockTask = null;
	/**
	 * One Timer shared by every clock task of this fragment; it is cancelled only in onDestroy.
	 */
	private Timer timer = new Timer();
	OutboxAdapter adapter = null;
	private Button clearButton;
 
	/**
	 * Builds a fresh adapter over displayItems on each call, so each reload replaces the previous
	 * adapter and click listener.
	 */
	private void initAdapter() {
		adapter = new OutboxAdapter(getLayoutInflater());
		adapter.setData(displayItems);
		messageList.setAdapter(adapter);
		messageList.setOnItemClickListener((parent, v, position, id) -> onItemClick(parent, v, position, id));
		Log.d("w4s:MsgOutList","w4s:MsgOutList Initialiced = ready");
	}


	private void fillLists() {
		Log.d("w4s:MsgOutList","w4s:MsgOutList fillLists called");
		// Both lists are cleared together so that ids and display rows stay aligned by index.
		outIds.clear();
		displayItems.clear();
		try {
			dbMessages = getDb().selectAllOut();
			Log.d("w4s:MsgOutList","w4s:MsgOutList msg out: #" + dbMessages.size());
		} catch (Throwable t) {
			Log.e("w4s:MsgOutList","w4s:MsgOutList exception on getDB().selectAllOut(\"msg_out\", 0)");
			t.printStackTrace();
		}
		DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy, HH:mm");
		// The clear button is hidden while there are no stored out messages.
		if (dbMessages.size() == 0) {
			clearButton.setVisibility(View.INVISIBLE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}
		// entries alternate: message id, then "timestamp::text"
		for (int i=0;i<dbMessages.size();i++) {
			// Even indexes hold ids, odd indexes hold text: for ["7", "1000::[a]Hi"], index 0 adds
			// id 7 and index 1 adds one display row.
			if (i % 2 == 0 || i==0) { 
				outIds.add((String)dbMessages.get(i));
				Log.d("w4s:MsgOutList","w4s:MsgOutList fillLists(), ID = " + (String)dbMessages.get(i));
			} else { 
				// Limit 2 splits only at the first "::", so any later "::" stays part of the text.
				String list_item[] = ((String)dbMessages.get(i)).split("::", 2); 
				Log.d("w4s:MsgOutList","w4s:MsgOutList liste t0= "+list_item[0]); 
				Log.d("w4s:MsgOutList","w4s:MsgOutList liste t1= "+list_item[1]); 
				Date date = new Date(Long.parseLong(list_item[0]));
				// Drops everything up to and including the first ']', so "[a]Hi" becomes "Hi";
				// with no ']' indexOf gives -1 and the whole text is kept.
				String content = list_item[1].substring(list_item[1].indexOf("]")+1);
				displayItems.add(dateFormat.format(date) + " | " + content);
			}
		}
		initAdapter();
	}


	/** Open message content view
		@param l  AdapterView
		@param v  View
		@param position  position as selected
		@param id  List ID
	*/
	private void onItemClick(AdapterView l, View v, int position, long id) {
		try {
			// The position maps to an id only because outIds and displayItems share the same
			// order; a non-numeric id or a bad position is caught and only logged.
			int iid = Integer.parseInt((String)getOutIds().get(position));
			Log.d("w4s:MsgOutList","w4s:MsgOutList onClick MsgOutList: open message #"+iid);
			Bundle bu = new Bundle();
			bu.putInt("id",iid);
			MainActivity ma = (MainActivity) getActivity();
			ma.switchFragmentWithArgs(OutgoingMessageFragment.class, bu);
		} catch (Throwable t) {
			Log.d("w4s:MsgOutList","w4s:MsgOutList onClick MsgOutList error: "+t.getClass().getSimpleName());
			t.printStackTrace();
		}
	}


	/** Button: new message
		@param v  Button
	*/
	private void onNewMessageClick(View v) {
		MainActivity ma = (MainActivity) getActivity();
		ma.switchFragment(PredefinedListFragment.class);
	}

	/** Button: reply
		@param v  Button
	*/
	private void onReplyNewClick(View v) {
		Bundle bu = new Bundle();
		bu.putString("answer", "##new");
		MainActivity ma = (MainActivity) getActivity();
		ma.switchFragmentWithArgs(WriteMessageFragment.class, bu);
	}
		
	/** Button: settings
		@param v  Button
	*/
	private void onInboxClick(View v) {
		MainActivity ma = (MainActivity) getActivity();
		ma.switchFragment(IncomingMsgFragment.class);
	}


	/** Button: clear list. Shows a toast saying "to delete items the button must be held". 
		@param v  Button
	*/
	private void showToast(View v) {
		try {
			// A short tap only shows this hint; the delete itself is bound to the long click.
			Toast.makeText(getActivity(), R.string.zgbl_to_delete_hold_button, Toast.LENGTH_LONG).show();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}


	/** Button: clear list. Will delete items only when button is held.
		@param v  Button
		@return has been handled, true
	*/
	private boolean onDeleteLongClick(View v) {
		Log.d("w4s:MsgOutList","w4s:MsgOutList deleting out msgs.");
		try {
			 // Removes all rows of msg_out; the list is reloaded afterwards even if the delete
			 // threw.
			 getDb().deleteFromTable("msg_out"); 
		} catch (Throwable t) {
			t.printStackTrace();
		}
		fillLists(); 
		// Returning true consumes the long click, so the short-click toast does not also fire.
		return true;
	}


	private void startClock() {
		if (clockTask == null) {
			clockTask = new TimerTask() {
				@Override
				public void run() {
					if (clockView != null) { 
						// The task runs on the Timer's background thread, so the text change is
						// posted to the view's UI thread; the Thread object is only used as a
						// Runnable and is never started.
						clockView.post(new Thread() {
							@Override
							public void run() {
								clockView.setText(timeFormat.format(new Date()));
							}
						});
					}
				}
			};
			
			// The first run waits for the next full minute: at 45 seconds past, ms = (60 - 45) *
			// 1000 = 15000; at 0 seconds it waits a full 60000.
			int seconds = new Date().getSeconds(); // time till top of minute
			int ms = (60 - seconds) * 1000 ;
			
			clockView.setText(timeFormat.format(new Date()));  // show clock immediately.
			
			// run timer every minute
			timer.schedule(clockTask, ms, 60 * 1000);      
		}
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Log.d("w4s:MsgOutList","w4s:MsgOutList onCreate finished");
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		inflateLayout(R.layout.fragment_outbox, container);
		messageList = (ListView) getRootView().findViewById(R.id.out_message_list);
		messageList.setScrollbarFadingEnabled(false);
		clearButton = (Button) getRootView().findViewById(R.id.out_clear_button);
		clockView = (TextView) getRootView().findViewById(R.id.out_clock);
		clockView.setText(timeFormat.format(new Date()));

		ImageButton newButton = (ImageButton) getRootView().findViewById(R.id.out_new_message_button);
		newButton.setOnClickListener(v -> onNewMessageClick(v));

		ImageButton replyButton = (ImageButton) getRootView().findViewById(R.id.out_reply_button);
		replyButton.setOnClickListener(v -> onReplyNewClick(v));
		
		ImageButton inboxButton = (ImageButton) getRootView().findViewById(R.id.out_settings_button);
		inboxButton.setOnClickListener(v -> onInboxClick(v));

		clearButton.setOnClickListener(v -> showToast(v));
		clearButton.setOnLongClickListener(v -> onDeleteLongClick(v));
		return getRootView();
	}


	@Override
	public void onResume(){
		super.onResume();
		// Each resume schedules a new task on the same Timer; the cancel in onPause pairs with it.
		startClock();
	}


	@Override
	public void onPause(){
		super.onPause();

		try { 
			// Cancelling stops only this task, so the Timer stays usable for the next resume.
			if (clockTask != null) clockTask.cancel(); 
		} catch (Throwable t) {}
		clockTask = null;
		Log.d("w4s:MsgOutList","w4s:MsgOutList--- onPause ---");
	}


	@Override
	public void onDestroy(){
		super.onDestroy();
		try { 
			if (clockTask != null) clockTask.cancel(); 
		} catch (Throwable t) {}
		clockTask = null;
		// Ends the Timer's thread; no task can be scheduled on it after this.
		timer.cancel();
		Log.d("w4s:MsgOutList","w4s:MsgOutList onDestroy finished");
	}


	@Override
	public void onDbReady() {
		// The lists are filled only once the database is available.
		fillLists();
	}


    public List getOutIds(){
        return outIds;
    }

}
