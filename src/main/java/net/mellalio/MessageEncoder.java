/*
 * Frames command strings as "$body*XX\r\n", where XX is a two-digit hex XOR checksum of the body,
 * and checks whether W4sMainService appears among the running services. wrapChatText builds a
 * ReceiveChatText body before framing, and frameCommand frames a caller-supplied command.
 */
package net.mellalio;

import android.app.ActivityManager;
import android.content.Context;

import com.dalvolio.pna.services.W4sMainService;

import java.nio.charset.Charset;
import java.util.List;

public abstract class MessageEncoder {

    public static String wrapChatText(String text) {
        if (text != null && text.length() != 0) {
            byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
            StringBuilder body = new StringBuilder();
            body.append("FRCMD,_#gateid#_,");
            body.append("_ReceiveChatText,,");
            body.append("{");
            // The length in braces counts UTF-8 bytes, not characters; for example, "hé" gives
            // {3}.
            body.append(bytes.length);
            body.append("}");
            body.append(text);
            text = body.toString();
            StringBuilder framed = new StringBuilder();
            framed.append("$");
            framed.append(text);
            framed.append("*");
            // The checksum covers the body only; the leading "$" is added afterwards.
            framed.append(checksum(text));
            framed.append("\r\n");
            return framed.toString();
        } else {
            return null;
        }
    }

    public static String frameCommand(String cmd) {
        if (cmd != null) {
            StringBuilder builder;
            if (cmd.startsWith("$")) {
                builder = new StringBuilder();
                builder.append(cmd);
                builder.append("*");
                // A leading "$" is excluded from the checksum, so "$AB" and "AB" produce the same
                // frame.
                builder.append(checksum(cmd.substring(1)));
                builder.append("\r\n");
                return builder.toString();
            } else {
                builder = new StringBuilder();
                builder.append("$");
                builder.append(cmd);
                builder.append("*");
                builder.append(checksum(cmd));
                builder.append("\r\n");
                return builder.toString();
            }
        } else {
            throw new IllegalArgumentException("cmd was null!");
        }
    }

    // XOR of all bytes, as hex with two digits
    public static String checksum(String text) {
        // Uses the platform default charset, while wrapChatText counts UTF-8 bytes.
        byte[] bytes = text.getBytes();
        int sum = 0;
        int length = bytes.length;

        int i;
        for(i = 0; i < length; ++i) {
            // When sum is 0, sum ^ byte equals the byte, so this is a plain XOR; for example, "AB"
            // gives 0x41 ^ 0x42 = 0x03.
            sum = sum == 0 ? bytes[i] : sum ^ bytes[i];
        }

        // The mask drops the sign bits that negative bytes carry into the int; a result such as
        // "3" is then padded to "03".
        String hex = Integer.toHexString(sum & 0xff);
        if (hex.length() >= 2) {
            return hex;
        } else {
            StringBuilder padded = new StringBuilder();
            padded.append("0");
            padded.append(hex);
            return padded.toString();
        }
    }

    public static boolean isServiceRunning(Context context) {
        // Looks at no more than 99 running services and matches the class name exactly.
        List<ActivityManager.RunningServiceInfo> services = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(99);

        for(int i = 0; i < services.size(); ++i) {
            String className = services.get(i).service.getClassName();
            if (className.equals(W4sMainService.class.getName())) {
                return true;
            }
        }

        return false;
    }
}
