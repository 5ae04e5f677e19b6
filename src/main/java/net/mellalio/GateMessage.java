/*
 * Plain message record: text, priority, id, date and send state, plus excerpt and command checks.
 */
package net.mellalio;

import java.util.Date;

public class GateMessage {

    public String text = null;
    public int priority = 3;
    public int id = -1;
    public Date date = null;
    public boolean useAlert = false;
    public int sendCount = 0;

    public String describe() {
        if (text == null) return null;
        if (this.text.length() <= 70) return this.text;
        // Length 80 gives start 10, which is the last 70 characters; length 200 gives characters
        // 18 to 88.
        int start = Math.min(18, this.text.length() - 70);
        return this.text.substring(start, start + 70);
    }

    public boolean needsAnswer() {
        if (text == null) return false;
        return text.startsWith("$FRCMD");
    }
}
