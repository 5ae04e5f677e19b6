package host;

public interface ConnectionListener {

    // the gate acknowledged the current message
    void onAnswered();

    // a new message was queued for the gate: wake the sender
    void onMessageQueued();
}
