package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;
import com.dalvolio.pna.RobolectricHost;
import com.dalvolio.pna.services.ConnectionService;
import com.dalvolio.pna.services.W4sMainService;

import net.mellalio.MessageEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The message screens as a driver uses them, inside MainActivity behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private MainActivity main;

    @Before
    public void openInbox() throws Exception {
        RobolectricHost.install();
        RobolectricHost.licensed();
        // the gate link runs as on a device, but its gate is a closed local port: what is queued stays queued
        try (ServerSocket free = new ServerSocket(0)) {
            RobolectricHost.db().putSetting("pna_server_url", "127.0.0.1:" + free.getLocalPort());
        }
        RobolectricHost.service(ConnectionService.class);
        RobolectricHost.service(W4sMainService.class);
        RobolectricHost.db().insertMsgIn("[1700000000]Bitte Laderampe 3 anfahren", "", System.currentTimeMillis(), "no", 4711);
        main = (MainActivity) RobolectricHost.launch(new Intent(RobolectricHost.app(), MainActivity.class));
        assertTrue(RobolectricHost.await(() -> bottomButton(IncomingMsgFragment.class) != null, 10000));
        bottomButton(IncomingMsgFragment.class).performClick();
        screen(IncomingMsgFragment.class);
    }

    private View bottomButton(Class<?> target) {
        ViewGroup bar = main.findViewById(R.id.buttonContainer);
        for (int i = 0; bar != null && i < bar.getChildCount(); i++) {
            if (target.getName().equals(bar.getChildAt(i).getContentDescription())) {
                return bar.getChildAt(i);
            }
        }
        return null;
    }

    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** waits until the screen shows the fragment and its data are loaded */
    private <T extends Fragment> T screen(Class<T> type) throws InterruptedException {
        assertTrue("expected " + type.getSimpleName() + ", shows " + top(),
                RobolectricHost.await(() -> type.isInstance(top()) && top().isResumed(), 5000));
        RobolectricHost.pump(); // the data are loaded right after onResume
        return type.cast(top());
    }

    private View view(int id) {
        return top().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static int queued(String chat) {
        return RobolectricHost.db().getToSendByContains(chat).size();
    }

    private static List<?> outbox() {
        return RobolectricHost.db().selectAllOut();
    }

    @Test
    public void writtenMessageGoesToOutboxAndGateQueue() throws Exception {
        view(R.id.add_button).performClick();
        screen(WriteMessageFragment.class);
        ((EditText) view(R.id.inputfield)).setText("Stehe im Stau, ca. 30 min später");
        view(R.id.btnSend).performClick();

        screen(IncomingMsgFragment.class);
        assertEquals(1, queued(MessageEncoder.wrapChatText("Stehe im Stau, ca. 30 min später")));
        assertTrue(outbox().get(1).toString().endsWith("::Stehe im Stau, ca. 30 min später"));
    }

    @Test
    public void emptyMessageIsRefused() throws Exception {
        view(R.id.add_button).performClick();
        screen(WriteMessageFragment.class);
        ((EditText) view(R.id.inputfield)).setText("  \n ");
        view(R.id.btnSend).performClick();

        assertEquals(main.getString(R.string.nomessagetosend), ShadowToast.getTextOfLatestToast());
        assertTrue(outbox().isEmpty());
        assertEquals(0, queued("%_ReceiveChatText%"));
    }

    @Test
    public void messageIsReadAndDeleted() throws Exception {
        ListView list = (ListView) view(R.id.messages_list);
        assertEquals(R.drawable.ic_menu_messages_unread, iconOfFirstRow(list));
        shadowOf(list).performItemClick(0);

        screen(IncomingMessageFragment.class);
        assertEquals("Bitte Laderampe 3 anfahren", text(R.id.menuList_MessageText));
        assertEquals(new SimpleDateFormat("dd.MM.yy, HH:mm").format(new Date(1700000000000L)), text(R.id.menuList_IncomingMsgDate));
        view(R.id.menuHome).performClick();
        screen(IncomingMsgFragment.class);
        list = (ListView) view(R.id.messages_list);
        assertEquals(R.drawable.ic_menu_messages_read, iconOfFirstRow(list));

        shadowOf(list).performItemClick(0);
        screen(IncomingMessageFragment.class);
        view(R.id.menuList_MessageDel).performLongClick();
        screen(IncomingMsgFragment.class);
        assertTrue(RobolectricHost.db().selectAll("msg_in", 0).isEmpty());
    }

    @Test
    public void messageWithoutTimestampShowsItsArrivalTime() throws Exception {
        long arrived = System.currentTimeMillis();
        RobolectricHost.db().insertMsgIn("Ladung fertig", "", arrived, "no", 4712);
        // as the gate link announces a chat: the inbox shows it at once
        LocalBroadcastManager.getInstance(RobolectricHost.app())
                .sendBroadcast(new Intent("com.dalvolio.pna.gate.incoming_msg").putExtra("chat_msg", "Ladung fertig"));
        RobolectricHost.await(() -> ((ListView) view(R.id.messages_list)).getCount() == 2, 3000);
        shadowOf((ListView) view(R.id.messages_list)).performItemClick(0);

        screen(IncomingMessageFragment.class);
        assertEquals("Ladung fertig", text(R.id.menuList_MessageText));
        assertEquals(new SimpleDateFormat("dd.MM.yy, HH:mm").format(new Date(arrived)), text(R.id.menuList_IncomingMsgDate));
    }

    @Test
    public void htmlMessageWithAnArrowIsShown() throws Exception {
        RobolectricHost.db().insertMsgIn("[1700000000]<html><!-- Dispo -->Tor 3 --> Rampe 5</html>", "", System.currentTimeMillis(), "no", 4713);
        LocalBroadcastManager.getInstance(RobolectricHost.app()).sendBroadcast(new Intent("com.dalvolio.pna.gate.incoming_msg"));
        RobolectricHost.await(() -> ((ListView) view(R.id.messages_list)).getCount() == 2, 3000);
        shadowOf((ListView) view(R.id.messages_list)).performItemClick(0);

        screen(IncomingMessageFragment.class);
        assertEquals("Tor 3 --> Rampe 5", text(R.id.menuList_MessageText));
    }

    @Test
    public void replyQuotesTheSubjectLine() throws Exception {
        Bundle answer = new Bundle();
        answer.putString("answer", "[1700000000]Betreff: Tour 12");
        main.switchFragmentWithArgs(WriteMessageFragment.class, answer);
        screen(WriteMessageFragment.class);
        assertEquals("<\nBetreff: Tour 12\n>\n\n", ((EditText) view(R.id.inputfield)).getText().toString());
    }

    @Test
    public void quickAnswerIsQueuedOnALongPress() throws Exception {
        RobolectricHost.db().putSetting("pna_quick_answers", "Verstanden~Storno erhalten");
        shadowOf((ListView) view(R.id.messages_list)).performItemClick(0);
        screen(IncomingMessageFragment.class);
        assertEquals("Storno erhalten", text(R.id.button1));
        assertEquals(View.GONE, view(R.id.button2).getVisibility());

        view(R.id.button1).performClick();
        assertEquals(main.getString(R.string.quick_answer_devto), ShadowToast.getTextOfLatestToast());
        assertEquals(0, queued(MessageEncoder.wrapChatText("Storno erhalten")));

        view(R.id.button1).performLongClick();
        screen(IncomingMsgFragment.class);
        assertEquals(main.getString(R.string.alert_answer_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(1, queued(MessageEncoder.wrapChatText("Storno erhalten")));
        assertEquals(1, queued(MessageEncoder.frameCommand("FRCMD,_#gateid#_,WDtour,,6")));
    }

    @Test
    public void stockTextIsSentOnALongPress() throws Exception {
        view(R.id.stat_button).performClick();
        screen(PredefinedListFragment.class);
        ListView list = (ListView) view(R.id.ipfList);
        assertEquals("muss warten", list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(1);
        assertEquals(main.getString(R.string.msgs_predefined_can_only_be_shown), ShadowToast.getTextOfLatestToast());
        assertEquals(0, queued(MessageEncoder.wrapChatText("muss warten")));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        screen(IncomingMsgFragment.class);
        assertEquals("muss warten " + main.getString(R.string.mfr_ipfmsggesendet) + "!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, queued(MessageEncoder.wrapChatText("muss warten")));
        assertTrue(outbox().get(1).toString().endsWith("::muss warten"));
    }

    @Test
    public void fuelReportNeedsKmAndLitres() throws Exception {
        view(R.id.stat_button).performClick();
        screen(PredefinedListFragment.class);
        ListView list = (ListView) view(R.id.ipfList);
        assertEquals("Tankinfo", list.getAdapter().getItem(5));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 5, 5);
        screen(GasolineFragment.class);
        assertEquals(0, queued(MessageEncoder.wrapChatText("Tankinfo")));

        ((EditText) view(R.id.km)).setText("123456");
        view(R.id.send_button).performClick();
        assertEquals(main.getString(R.string.msg_error_text), ShadowToast.getTextOfLatestToast());
        assertEquals(0, queued("%_ReceiveChatText%"));
        assertTrue(outbox().isEmpty());

        ((EditText) view(R.id.liter)).setText("310");
        ((EditText) view(R.id.comment)).setText("Autohof Kassel");
        view(R.id.send_button).performClick();
        screen(IncomingMsgFragment.class);
        String report = "Getankt bei KM: 123456 VK/DK Liter: 310 AdBlue Liter:  "
                + main.getString(R.string.msg_gas_header_comment) + " Autohof Kassel";
        assertEquals(1, queued(MessageEncoder.wrapChatText(report)));
        assertTrue(outbox().get(1).toString().endsWith("::" + report));
        assertEquals(main.getString(R.string.msg_gas_title) + " " + main.getString(R.string.msg_list_item_out_sent) + "!",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sentMessageIsReadAndDeleted() throws Exception {
        RobolectricHost.db().insertMsgOut("msg_out", 9, "Bin um 14 Uhr da", " ", 1700000000000L);
        view(R.id.settings_button).performClick();
        screen(ArchiveFragment.class);
        ListView list = (ListView) view(R.id.out_message_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(new SimpleDateFormat("dd.MM.yy, HH:mm").format(new Date(1700000000000L)),
                ((TextView) row.findViewById(R.id.line_title)).getText().toString());
        shadowOf(list).performItemClick(0);

        screen(OutgoingMessageFragment.class);
        assertEquals("Bin um 14 Uhr da", text(R.id.menuList_MessageText));
        view(R.id.menuList_MessageDel).performClick();
        assertEquals(main.getString(R.string.alert_delete_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(2, outbox().size());

        view(R.id.menuList_MessageDel).performLongClick();
        screen(ArchiveFragment.class);
        assertTrue(outbox().isEmpty());
    }

    @Test
    public void listsAreClearedOnlyOnALongPress() throws Exception {
        RobolectricHost.db().insertMsgOut("msg_out", 9, "Bin um 14 Uhr da", " ", 1700000000000L);
        view(R.id.btn_clear_msg_list).performClick();
        assertEquals(main.getString(R.string.msg_note_incomplete), ShadowToast.getTextOfLatestToast());
        assertEquals(2, RobolectricHost.db().selectAll("msg_in", 0).size());
        view(R.id.btn_clear_msg_list).performLongClick();
        assertTrue(RobolectricHost.db().selectAll("msg_in", 0).isEmpty());
        assertEquals(View.INVISIBLE, view(R.id.btn_clear_msg_list).getVisibility());

        view(R.id.settings_button).performClick();
        screen(ArchiveFragment.class);
        view(R.id.out_clear_button).performClick();
        assertEquals(main.getString(R.string.zgbl_to_delete_hold_button), ShadowToast.getTextOfLatestToast());
        assertEquals(2, outbox().size());
        view(R.id.out_clear_button).performLongClick();
        assertTrue(outbox().isEmpty());
    }

    /** each screen's buttons, pressed in turn: button id, then the screen it opens */
    @Test
    public void navigationButtonsGoWhereTheCodeSays() throws Exception {
        RobolectricHost.db().insertMsgOut("msg_out", 9, "Bin um 14 Uhr da", " ", 1700000000000L);
        Object[] walk = {
                R.id.stat_button, PredefinedListFragment.class, R.id.home, IncomingMsgFragment.class,
                R.id.add_button, WriteMessageFragment.class, R.id.btnShowList, PredefinedListFragment.class,
                R.id.btnShowNew, WriteMessageFragment.class, R.id.home, IncomingMsgFragment.class,
                R.id.settings_button, ArchiveFragment.class, R.id.out_new_message_button, PredefinedListFragment.class,
                R.id.btnShowSettings, ArchiveFragment.class, R.id.out_reply_button, WriteMessageFragment.class,
                R.id.btnShowSettings, ArchiveFragment.class, R.id.out_settings_button, IncomingMsgFragment.class,
                R.id.messages_list, IncomingMessageFragment.class, R.id.menuHome, IncomingMsgFragment.class,
                R.id.messages_list, IncomingMessageFragment.class, R.id.menuNew, WriteMessageFragment.class,
                R.id.home, IncomingMsgFragment.class,
                R.id.messages_list, IncomingMessageFragment.class, R.id.menuContacts, PredefinedListFragment.class,
                R.id.home, IncomingMsgFragment.class,
                R.id.messages_list, IncomingMessageFragment.class, R.id.menuList_MessageReply, WriteMessageFragment.class,
                R.id.home, IncomingMsgFragment.class,
                R.id.messages_list, IncomingMessageFragment.class, R.id.menuArchive, ArchiveFragment.class,
                R.id.out_message_list, OutgoingMessageFragment.class, R.id.menuHome, IncomingMsgFragment.class,
                R.id.settings_button, ArchiveFragment.class,
                R.id.out_message_list, OutgoingMessageFragment.class, R.id.menuNew, WriteMessageFragment.class,
                R.id.btnShowSettings, ArchiveFragment.class,
                R.id.out_message_list, OutgoingMessageFragment.class, R.id.menuContacts, PredefinedListFragment.class,
                R.id.ipfList, GasolineFragment.class, R.id.stat_button, PredefinedListFragment.class,
                R.id.ipfList, GasolineFragment.class, R.id.inbox_button, IncomingMsgFragment.class,
                R.id.stat_button, PredefinedListFragment.class,
                R.id.ipfList, GasolineFragment.class, R.id.add_button, WriteMessageFragment.class,
                R.id.btnShowList, PredefinedListFragment.class,
                R.id.ipfList, GasolineFragment.class, R.id.settings_button, ArchiveFragment.class,
                R.id.out_message_list, OutgoingMessageFragment.class, R.id.menuArchive, ArchiveFragment.class,
        };
        for (int i = 0; i < walk.length; i += 2) {
            View button = view((Integer) walk[i]);
            if (button instanceof ListView) {
                // a list: its first row, or the 'Tankinfo' stock text
                shadowOf((ListView) button).performItemClick((Integer) walk[i] == R.id.ipfList ? 5 : 0);
            } else {
                button.performClick();
            }
            screen((Class<? extends Fragment>) walk[i + 1]);
        }
    }

    private static int iconOfFirstRow(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        return shadowOf(((ImageView) row.findViewById(R.id.line_icon)).getDrawable()).getCreatedFromResId();
    }
}
