package net.mellalio;

import java.util.Date;

public class GateMessage {

    public String text = null;
    public int retryLimit = 3;
    public int lastResult = -1;
    public Date sentAt = null;
    public boolean sent = false;
    public int attempts = 0;

    public String getPreview() {
        if (text == null) return null;
        if (this.text.length() <= 70) return this.text;
        int start = Math.min(18, this.text.length() - 70);
        return this.text.substring(start, start + 70);
    }

    public boolean isChatCommand() {
        if (text == null) return false;
        return text.startsWith("$FRCMD");
    }
}
