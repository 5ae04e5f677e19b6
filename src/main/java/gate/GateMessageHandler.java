package gate;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvolio.pna.db.DBShare;

import host.AppHost;
import host.ConnectionListener;
import net.mellalio.GateMessage;
import net.mellalio.MessageEncoder;

/**
 * Handles the lines the gate sends (without their checksum): answers to our messages and commands to the device.
 */
public class GateMessageHandler {
    private static final String TAG = "w4s:GateMsgHandler";

    private final AppHost host;
    private final ConnectionListener listener;
    private boolean closed = false;

    public GateMessageHandler(AppHost host, ConnectionListener listener) {
        this.host = host;
        this.listener = listener;
    }

    public void onReceived(String line, GateMessage pending) {
        DBShare.ShareBinder db = host.getDatabase();
        if (closed || line == null || db == null) {
            Log.w(TAG, TAG + " onReceived: beendet oder keine DB. Zeile ignoriert: " + line);
            return;
        }
        db.setLong("w4f_last_gate_incoming", System.currentTimeMillis());
        // a checksum the listener did not split off (lower-case hex)
        line = line.replaceFirst("\\*[0-9A-Fa-f]{2}$", "");

        if (line.startsWith("$FRRET")) {
            if (pending != null && pending.id > 0) {
                db.deleteFromSendById(pending.id);
                Log.d(TAG, TAG + " Antwort vom Gate: Nachricht " + pending.id + " gelöscht.");
            }
            listener.onAnswered();
        } else if (line.startsWith("$FRCMD")) {
            // $FRCMD,<id>,<command>,,<data>
            String[] parts = line.split(",", 5);
            String command = parts.length > 2 ? parts[2] : "";
            String answer;
            if (command.equals("_ReceiveChatText") && parts.length > 4) {
                String text = parts[4];
                if (text.startsWith("{") && text.indexOf('}') > 0) {
                    text = text.substring(text.indexOf('}') + 1);
                }
                long now = System.currentTimeMillis();
                db.insertMsgIn(text, "", now, "no", (int) (now % Integer.MAX_VALUE));
                Intent intent = new Intent("com.dalvolio.pna.gate.incoming_msg");
                intent.putExtra("chat_msg", text);
                LocalBroadcastManager.getInstance(host.getContext().getApplicationContext()).sendBroadcast(intent);
                Log.d(TAG, TAG + " Chat vom Gate empfangen: " + text);
                answer = "FRRET,_#gateid#_,_ReceiveChatText";
            } else if (command.equals("SOS_DONE") || command.equals("SOS_DISARM")) {
                // carried out by W4sMainService (com.dalvolio.pna.tcpreceive)
                answer = "FRRET,_#gateid#_," + command;
            } else {
                Log.w(TAG, TAG + " unbekannter Befehl vom Gate: " + command);
                answer = "FRERR,_#gateid#_," + command;
            }
            db.insertToSend(MessageEncoder.frameCommand(answer), 3, false);
            listener.onMessageQueued();
        }
    }

    public void shutdown() {
        closed = true;
    }
}
