package com.dalvolio.pna.services;

import android.Manifest;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.Splash;
import com.dalvolio.pna.db.DBShare;

import app.alert.LicenceChecker;
import app.alert.NetworkBuffer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.emergency.PnaStatus;
import gate.GateMessageHandler;
import host.AppHost;
import host.ConnectionListener;
import net.mellalio.GateMessage;
import net.mellalio.MessageEncoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.X509Certificate;

/**
 * Keeps the socket connection to the gate server.
 * Other activities and services bind to this service via the LocalBinder and never use the socket themselves.
 * All messages received from the gate are passed to the GateMessageHandler.
 */

public class ConnectionService extends Service {
    /**
     * Static, so every instance, both worker threads and the binder read the same flag;
     * startWorking() sets it back to true unless a shutdown is in progress, and checkActive()
     * forces it to true for a client that is still bound.
     */
    public static boolean isActive = false; // false after shutdown: no socket is built then
    /**
     * Set by the FINISH receiver; while true, reconnect(), startListener(), startSender() and
     * registerSignalReceivers() refuse to work and the worker loops exit. onBind(), onRebind() and
     * the third checkActive() call during shutdown clear it again.
     */
    private boolean shuttingDown = false;

    /**
     * Static binder to the DBShare service, filled in by the bind callback in getDb(); it is null
     * until that callback has run, so readers go through getDb() and treat null as not ready, or
     * catch the exception that a null binder causes.
     */
    public static DBShare.ShareBinder db = null;
    private LocalBinder binder = new LocalBinder();
    /**
     * Volatile because the socket-build thread replaces it while the sender, listener and watchdog
     * threads read it; every reader checks it again for null or closed before use instead of
     * keeping its own reference.
     */
    private volatile Socket socket = null;

    /**
     * The sender loop keeps running only while this field is non-null, so killService() clearing
     * it ends that loop in addition to the interrupt.
     */
    private volatile SenderThread sender = null;
    private volatile Thread listenerThread = null;

    /**
     * Cached DNS result for the configured host, used by both the TLS and the plain socket path so
     * that a reconnect can connect without a new lookup; getResolvedAddress() drops it when its
     * host name no longer matches the setting.
     */
    private InetAddress resolvedAddress = null;

    private GateMessageHandler gateHandler = null;

    /**
     * Time of creation or first bind, 0 after killService(); the sender only uses it for a log
     * line, and LocalBinder.getStartTime() hands it to clients.
     */
    private long startTime = 0;
    /**
     * Shared by the watchdog and the alternative cell-info task; a cancelled Timer accepts no new
     * tasks, which is why startWorking() and checkActive() create a fresh one before scheduling.
     */
    private Timer timer = new Timer();
    /**
     * True while a bindService() call to DBShare is pending, so repeated getDb() calls before the
     * callback arrives do not start a second bind.
     */
    private boolean dbBinding = false;
    public ServiceConnection dbConnection = null;
    /**
     * Guards startWorking(): set true on entry and cleared at the end of the scheduling branch, at
     * the start of each watchdog run and in killService(); while a task is already scheduled it
     * stays true until that next run, so calls in between are no-ops.
     */
    boolean started = false;
    /**
     * Time of the most recent watchdog run.
     */
    public long lastCheckTime = 0;
    /**
     * The thread building the current socket; reconnect() refuses to start another while this one
     * is alive and younger than 70 seconds, and replaces it after that.
     */
    Thread socketBuildThread = null;
    /**
     * Success and failure times exclude each other: onSocketBuilt() zeroes the failure time and a
     * failed build zeroes the success time, so whichever is non-zero tells the outcome of the last
     * attempt. reconnect() uses them for its 5-second throttle and the watchdog for its 18-second
     * wait.
     */
    long lastBuildSuccessTime = 0;
    long lastBuildFailureTime = 0;
    /**
     * Start of the current build attempt, written by the build thread; reconnect() measures a
     * stuck build from it.
     */
    long buildStartTime = 0;
    /**
     * Leaf certificate of the last session rejected for host name or expiry; while it is set, a
     * later session that yields no certificate chain is refused instead of being accepted on the
     * host name check alone. A certificate that passes clears it.
     */
    private X509Certificate rejectedCertificate = null;

    private BroadcastReceiver finishReceiver;

    /**
     * The watchdog task; null means none is scheduled, which is what startWorking(), the database
     * bind callback and checkActive() test.
     */
    private TimerTask mainChecker = null;

    /**
     * Number of sends that may go unanswered before the sender asks for a new socket;
     * unansweredCount rises with each send that needs an answer and returns to 0 when the listener
     * reads any bytes or reconnect() starts a build. Example: with 3, the fourth attempt finds the
     * count at 3 and calls reconnect() instead of writing.
     */
    public static int maxUnansweredSends = 3;
    public int unansweredCount = 0;
    public long lastSentTime = 0;

    /**
     * Names from the "caller" extra of each bind intent, kept without duplicates and removed on
     * unbind; killService() only logs the ones still present.
     */
    public ArrayList callers = new ArrayList();

    private Handler mainHandler;

    public static boolean hasNetwork = false;
    public static String lastNetworkType = "";
    /**
     * False after each new socket until the listener reads data; while false the sender sends a
     * ping at once instead of waiting for the ping interval.
     */
    private boolean dataReceived = false;

    UiModeManager uiModeManager = null;

    /**
     * Last SIM and mobile-data states, loaded from and saved to the settings pna_sim1_state and
     * pna_mob_data_state; simState also decides in the signal listener whether a nonzero level is
     * forced to 0.
     */
    public static int simState = TelephonyManager.SIM_STATE_ABSENT;
    public static int mobDataState = TelephonyManager.DATA_DISCONNECTED;
    /**
     * Last ServiceState value; it starts at -1, so the first service-state callback always counts
     * as a change and is saved.
     */
    public int simServiceState = -1;

    /**
     * Receives every measured signal level; when pna_gsm_smoothing is on, its average() rather
     * than the latest value is written to pna_signal1_level.
     */
    public NetworkBuffer signalLevel = new NetworkBuffer(11);
    /**
     * Latest single level, -1 until the first measurement; written directly when smoothing is off.
     */
    public int signalLevelValue = -1;
    /**
     * Both flags are reloaded on every registerSignalReceivers() call: gsmSmoothing chooses
     * average versus latest value, and altGsmCode starts the 3-second cell-info polling task.
     */
    public boolean gsmSmoothing = false;
    public boolean altGsmCode = false;

    private PhoneStateListener signalListener;
    private PhoneStateListener serviceStateListener;
    private TelephonyManager telephonyManager;

    /**
     * Polling task that reads SIM state, data state and cell info every 3 seconds when
     * pna_alt_gsm_code is set; non-null means it is already scheduled, and killService() cancels
     * and clears it.
     */
    private TimerTask altCellInfoTask = null;

    /**
     * The single reusable ping; its sendCount is reset when reconnect() starts a build and when a
     * ping is answered.
     */
    private GateMessage pingMessage = null;
    /**
     * Ping interval cache in milliseconds; -1 means not loaded yet, and it stays -1 when loading
     * fails so the next call tries again.
     */
    private long pingIntervalMs = -1L;

    /**
     * Static flag; while it is true and the SIM has left the PIN, PUK and unknown states, the
     * signal listener or polling task starts Splash once and clears it.
     */
    public static boolean simPinEntered = false;

    /**
     * Schedules the mainChecker, which runs every 30 seconds and reconnects the socket
     * or restarts sender and listener if needed.
     */
    private synchronized void startWorking() {
        // isActive is set even on repeated calls, which lets onBind(), onRebind() and
        // checkActive() revive a service that was marked inactive, as long as no shutdown is in
        // progress.
        if (!shuttingDown)
            isActive = true;
        if (started) {
            Log.d("w4s:ConnectionService", "w4s:ConnectionService StartWorking was already called. NOOP");
            return;
        }
        started = true;
        if (shuttingDown) {
            Log.w("w4s:ConnectionService", "w4s:ConnectionService StartWorking was called after shutdown and is ignored");
            return;
        }

        // Connectivity is recorded once here; the watchdog asks isNetworkAvailable() again on
        // every run.
        hasNetwork = isNetworkAvailable();

        if (mainChecker == null) {
            // A new Timer is needed because killService() or checkActive() may have cancelled the
            // old one, and a cancelled Timer rejects new tasks with an exception.
            timer = new Timer();
            mainChecker = new TimerTask() {
                @Override
                public void run() {
                    lastCheckTime = System.currentTimeMillis();
                    // Clearing started at each run lets the next startWorking() call after this
                    // run pass its guard.
                    started = false;

                    // Re-runs the phone-state setup on every cycle, so listeners whose
                    // registration failed, or which were skipped before the database was bound,
                    // get another try.
                    registerSignalReceivers();

                    // Missing or closed socket: reconnect only when a network is up; without one
                    // this run ends here and skips the silence check below.
                    if (socket == null || socket.isClosed()) {
                        if (isNetworkAvailable()) {
                            Log.d("w4s:ConnectionService", "w4s:ConnectionService mainChecker: internet connection should work. From: " + lastNetworkType + " No socket. reconnect.");
                            reconnect();
                        } else {
                            Log.d("w4s:ConnectionService", "w4s:ConnectionService mainChecker: no internet connection. Airplane mode? " + isAirplaneModeOn(ConnectionService.this));
                            return;
                        }
                    } else {
                        // With the socket open, a thread counts as alive only if it runs and has
                        // not been interrupted; only the dead one is restarted, and the socket is
                        // left as it is.
                        boolean sendThreadAlive = sender != null && sender.isAlive() && !sender.isInterrupted();
                        boolean listenThreadAlive = listenerThread != null && listenerThread.isAlive() && !listenerThread.isInterrupted();
                        if (!sendThreadAlive || !listenThreadAlive) {
                            if (isNetworkAvailable()) {
                                if (!listenThreadAlive) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService mainChecker: internet connection should work. But no listener -> startListen()");
                                    startListener();
                                }
                                if (!sendThreadAlive) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService mainChecker: internet connection should work. But no sender -> startSender()");
                                    startSender();
                                }
                            } else {
                                // Socket open but no network reported: nothing is restarted and
                                // the silence check is skipped for this run.
                                Log.d("w4s:ConnectionService", "w4s:ConnectionService no internet connection but socket was ok?! wtf!");
                                return;
                            }
                        }
                    }

                    // Silence check: w4f_last_gate_incoming holds the time of the last message
                    // from the gate; -1, from a missing setting or a failed read, skips the check.
                    long now = System.currentTimeMillis();
                    long lastGateIncoming = -1;
                    try {
                        lastGateIncoming = getDb().getLong("w4f_last_gate_incoming", -1L);
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                    if (lastGateIncoming > 0) {
                        long timeSinceLastAnswer = now - lastGateIncoming;
                        // Over 181 seconds without gate input leads to restart(), but only if the
                        // last build attempt is over 18 seconds old. Example: last input 200 s
                        // ago, last success 25 s ago and no failure since: 25000 > 18000, so
                        // restart() runs; with a build 10 s ago the next run decides again.
                        if (timeSinceLastAnswer > 181000L) {
                            long now2 = System.currentTimeMillis();
                            long millisSinceBuildTry = 0;
                            // The newer of the two timestamps is measured; a failure newer than
                            // the last success means the last attempt failed.
                            if (lastBuildFailureTime > lastBuildSuccessTime) {
                                millisSinceBuildTry = now2 - lastBuildFailureTime;
                                Log.d("w4s:ConnectionService", "w4s:ConnectionService over 3 min no answer from Server: millis since last UNSUCCESSFUL socket build try: " + millisSinceBuildTry);
                            } else {
                                millisSinceBuildTry = now2 - lastBuildSuccessTime;
                                // With no build yet both times are 0, so millisSinceBuildTry
                                // equals the current epoch time and the restart always happens.
                                if (lastBuildSuccessTime > 0)
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService over 3 min no answer from Server: millis since last SUCCESSFUL socket build try: " + millisSinceBuildTry);
                            }
                            if (millisSinceBuildTry > 18000L) {
                                Log.d("w4s:ConnectionService", "w4s:ConnectionService over 3 min no answer from Server.. resetting all TCP connections.");
                                restart();
                            }
                        }
                    }
                }
            };
            // First run after 10 ms, then every 30 seconds at a fixed rate; checkActive() treats a
            // latest planned run older than 33 seconds as a stopped task.
            timer.scheduleAtFixedRate(mainChecker, 10, 30 * 1000L);
            started = false;
        }
    }

    /**
     * Asks for a new socket and makes sure the watchdog is scheduled; reconnect() still applies
     * its own guards, so a restart within 5 seconds of a build result does nothing.
     */
    private void restart() {
        Log.d("w4s:ConnectionService", "doRestart called");
        reconnect();
        startWorking();
    }


    /**
     * Creates the handler once and caches it; it returns null while the database is not bound or
     * when construction throws, and the listener's call on that result then fails inside its own
     * try block, so the frame is only logged.
     */
    private GateMessageHandler createGateHandler() {
        if (gateHandler == null) {
            // Bridges handler events back to the binder: an answer ends the sender's wait for its
            // current message, and a newly queued message wakes a sender that only holds the ping.
            ConnectionListener listener = new ConnectionListener() {

                @Override
                public void onAnswered() {
                    binder.signalAnswered();
                }

                @Override
                public void onMessageQueued() {
                    binder.signalNewMessage();
                }
            };
            Log.w("w4s:ConnectionService", "w4s:ConnectionService css: " + listener.toString() + " cntxt: " + getApplication().getBaseContext().toString());
            // The handler gets its database through createAppHost(), so it is not built before the
            // bind completes; a later call tries again.
            if (getDb() == null) {
                Log.e("w4s:ConnectionService", "w4s:ConnectionService getMsgHandler: db not yet ready.. ");
                return null;
            }
            try {
                gateHandler = new GateMessageHandler(createAppHost(), listener);
            } catch (Throwable err) {
                err.printStackTrace();
                Log.e("w4s:ConnectionService", "w4s:ConnectionService Exception in getMsgHandler: ");
            }
        }
        Log.d("w4s:ConnectionService", "w4s:ConnectionServicegetMsgHandler return: " + (gateHandler == null ? " ERROR HANDLER IS NULL!" : gateHandler.toString()));
        return gateHandler;
    }

    /**
     * Picks the next outgoing message: the status from W4sMainService takes precedence over queued
     * database rows. Returns null when there is nothing to send, on database errors, and for a
     * message with empty text.
     */
    private GateMessage getNextSending() {
        GateMessage toSend = W4sMainService.getToGateSendStatus();
        try {
            if (toSend == null) {
                Log.d("w4s:ConnectionService", "w4s:ConnectionService getNextSending: no status from service. Look up DB for positions or other Msg..");
                toSend = getDb().getToSend();
                // Database rows whose text contains W4FSOS are deleted unsent and the lookup
                // repeats, since per the log such messages should come only from the main service;
                // if the delete fails, null is returned so the same row is not fetched in an
                // endless recursion.
                if (toSend != null && toSend.text != null && toSend.text.contains("W4FSOS")) {
                    try {
                        getDb().deleteFromSendById(toSend.id);
                    } catch (Throwable err) {
                        Log.e("w4s:ConnectionService", "w4s:ConnectionService error deleting W4FSOS msg from DB (these should only be send coming from MainServie. Error: " + err.getMessage());
                        return null;
                    }
                    return getNextSending();
                }
            }else{
                Log.d("w4s:ConnectionService", "w4s:ConnectionService getNextSending: found status from Service");
            }
        } catch (Throwable err) {
            Log.e("w4s:ConnectionService", "w4s:ConnectionService getNextSending: error getting SendObject from DB: " + err.getClass().getSimpleName());
            if (err.getMessage() != null)
                Log.e("w4s:ConnectionService", "w4s:ConnectionService getNextSending: error msg: " + err.getMessage());
            err.printStackTrace();
            return null;
        }

        // Empty text is never sent: a row with a positive id is deleted so it cannot block the
        // queue, and null is returned for this round either way.
        if (toSend != null && (toSend.text == null || toSend.text.length() == 0)) {
            try {
                if (toSend.id > 0) {
                    // orphan message: no data! Remove it!
                    getDb().deleteFromSendById(toSend.id);
                    Log.w("w4s:ConnectionService", "w4s:ConnectionService getNextSending found empty message in db. Deleted message. Id=" + toSend.id);
                } else {
                    Log.w("w4s:ConnectionService", "w4s:ConnectionService getNextSending BREAKING ERROR!! getDb().getToSend returned empty message in db. Invalid id, so no chance to delete this bitch!");
                }
            } catch (Throwable err) {
                Log.e("w4s:ConnectionService", "w4s:ConnectionService error trying to delete errornous(empty) message from db: " + err.getClass().getSimpleName());
                err.printStackTrace();
            }
            return null;
        } else if (toSend == null) {
            Log.v("w4s:ConnectionService", "w4s:ConnectionService getNextSending db.getToSend returned null!");
        } else {
            Log.v("w4s:ConnectionService", "w4s:ConnectionService getNextSending new msg from db:" + toSend.describe() + "..");
        }
        return toSend;
    }

    /**
     * Builds the secure TCP connection to the server. <br>
     * The connection is only established after SSLSocket.startHandshake(); the certificate
     * is checked in the handshake listener, which then starts sender and listener.
     */
    private void openSslSocket(final String host, int port) throws IOException {

        // Start time, only used to log how long the handshake took.
        final long h1 = System.currentTimeMillis();

        SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        // getResolvedAddress() may perform a DNS lookup itself; with a cached address the socket
        // connects without one, and without any address the factory resolves the host name.
        if (getResolvedAddress() != null) {
            Log.d("w4s:ConnectionService", "w4s:ConnectionService ssl socket: got resolved ip for url continue without dns lookup.");
            socket = sslSocketFactory.createSocket(getResolvedAddress(), port);
        } else {
            Log.w("w4s:ConnectionService", "w4s:ConnectionService ssl socket: got NO resolvedUrl InetAdress! Creating socket using url string.. ");
            socket = sslSocketFactory.createSocket(host, port);
        }


        ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        ((SSLSocket) socket).setEnabledCipherSuites(new String[]{"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"});

        // Only TLS 1.2 with one ECDHE-RSA AES-256-GCM suite is offered above, so a server without
        // that suite fails the handshake. Nagle's delay is off for the short command lines, and
        // the 20-second read timeout lets the listener's blocking read return regularly so it can
        // check its stop conditions.
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(20000); //20seconds

        Log.d("w4s:ConnectionService", "w4s:ConnectionService sslsocket enable sessioncreation? " + ((SSLSocket) socket).getEnableSessionCreation());

        ((SSLSocket) socket).addHandshakeCompletedListener(handshakeCompletedEvent -> {
            try {
                SSLSession s = ((SSLSocket) socket).getSession();

                // An invalid session closes the socket and also interrupts the socket-build thread
                // if it is still running.
                boolean valid = s.isValid();
                Log.w("w4s:ConnectionService", "w4s:ConnectionService onAfteHandshake: checking certificate: session valid? " + valid);
                if (!valid) {
                    Log.e("w4s:ConnectionService", "w4s:ConnectionService closing socket. ssl session invalid!");
                    socket.close();
                    if (socketBuildThread != null && socketBuildThread.isAlive()) {
                        socketBuildThread.interrupt();
                    }
                    return;
                }
                Log.d("w4s:ConnectionService", "w4s:ConnectionService onAfteHandshake: used protocol: " + ((SSLSocket) socket).getSession().getProtocol() + " ; cipher: " + ((SSLSocket) socket).getSession().getCipherSuite());

                // The epoch default means that if reading the certificate fails in the generic
                // catch below, the expiry check rejects the connection.
                Date expiration = new Date(0);
                X509Certificate[] peerCertChain = null;
                String cn = null;

                try {
                    // Subject and expiry come from the first certificate of the chain, which is
                    // the server's own certificate.
                    peerCertChain = s.getPeerCertificateChain();

                    if (peerCertChain.length == 0) {
                        Log.e("w4s:ConnectionService", "w4s:ConnectionService getPeerCertificateChain got 0 cert!");
                        socket.close();
                        if (socketBuildThread != null && socketBuildThread.isAlive()) {
                            socketBuildThread.interrupt();
                        }
                        return;
                    }
                    // cn only feeds the mismatch log line; the host name check itself works on the
                    // whole session.
                    cn = peerCertChain[0].getSubjectDN().getName();
                    expiration = peerCertChain[0].getNotAfter();
                } catch (SSLPeerUnverifiedException unverified) {
                    // A session without a chain is accepted only when no certificate is on record
                    // as rejected and the default host name verifier accepts the session;
                    // otherwise the socket is closed and the field cleared.
                    if (rejectedCertificate == null && HttpsURLConnection.getDefaultHostnameVerifier().verify(host, s)) {
                        Log.w("w4s:ConnectionService", "w4s:ConnectionService onAfteHandshake: valid session with used protocol and cipher but no cert chain! Assume reconnected java 11 error. Hostname verified. Starting sender/receiver. Passed time (ms): " + (System.currentTimeMillis() - h1));
                        onSocketBuilt();
                        return;
                    }
                    Log.e("w4s:ConnectionService", "w4s:ConnectionService onAfteHandshake: valid session without cert chain. Last cert was rejected or hostname does not match. Reject");
                    try {
                        socket.close();
                    } catch (Throwable err) {
                    }
                    // Clearing the field makes the listener and watchdog see no socket and ask
                    // reconnect() for a new one later.
                    socket = null;
                    return;
                } catch (Throwable e) {
                    Log.e("w4s:ConnectionService", "w4s:ConnectionService onAfteHandshake: error checking cert: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    e.printStackTrace();
                }

                // check hostname
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, s)) {
                    // The rejected certificate is stored so that a later session without a chain
                    // is refused by the SSLPeerUnverifiedException branch above.
                    Log.e("w4s:ConnectionService", "w4s:ConnectionService onAfteHandshake: hostname does not match certificate. Cert=" + cn + " vs config=" + host + ". Closing connection!");
                    try {
                        rejectedCertificate = peerCertChain[0];
                        socket.close();
                    } catch (Throwable err) {
                        err.printStackTrace();
                    }
                    socket = null;
                    return;
                }

                // check date
                Date now = new Date();
                // Only the end date is checked; a certificate past its notAfter date is rejected
                // and recorded like a host name mismatch.
                if (now.after(expiration)) {
                    Log.e("w4s:ConnectionService", "w4s:ConnectionService onAfteHandshake: Certificate has expired: " + expiration + ". Closing connection.");
                    try {
                        rejectedCertificate = peerCertChain[0];
                        socket.close();
                    } catch (Throwable err) {
                        err.printStackTrace();
                    }
                    socket = null;
                    return;
                }

                Log.w("w4s:ConnectionService", "w4s:ConnectionService onAfteHandshake: certificate accepted: hostname ok, expirationdate ok; Starting sender/receiver..");
                // Accepting clears the rejection record, so a later chainless session can again be
                // accepted on the host name check.
                rejectedCertificate = null;
                onSocketBuilt();
            } catch (Throwable err) {
                Log.e("w4s:ConnectionService", "w4s:ConnectionService onAfteHandshake: error (cert validation): " + err.getMessage());
                socket = null;
            }
        });
        ((SSLSocket) socket).startHandshake();
    }

    /**
     * Reads the global airplane-mode setting; any nonzero value counts as on and a missing value
     * as off. The watchdog only logs the result.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

    }

    /**
     * Called once the tcp socket is established.<br>
     * Stops the waiting of a running sender or starts a new one, and starts the listener if needed.
     */
    private void onSocketBuilt() {

        try {
            // Marks the build as successful, which starts the 5-second throttle in reconnect() and
            // makes the watchdog measure its 18-second wait from now.
            lastBuildSuccessTime = System.currentTimeMillis();
            lastBuildFailureTime = 0;

            // A live sender may be sleeping in its 5-second wait with a message meant for the old
            // socket; stopWaiting ends that wait so it writes again at once over the new socket.
            if (sender != null && sender.isAlive() && !sender.isInterrupted()) {
                Log.d("w4s:ConnectionService", "w4s:ConnectionService reconnect: sender still alive stop waiting.");
                sender.stopWaiting = true;
                Log.v("w4s:ConnectionService", "w4s:ConnectionService reconnectTcp: set stopWaiting true");
            }  else {
                Log.d("w4s:ConnectionService", "w4s:ConnectionService reconnect: starting sender");
                startSender();
            }

            // The listener is started only if none is alive; a running one picks up the new socket
            // on its next pass because it reads the field each time.
            if (listenerThread == null || !listenerThread.isAlive()) {
                Log.d("w4s:ConnectionService", "w4s:ConnectionService reconnect: starting listener.");
                startListener();
            }
        } catch (Throwable err) {
            Log.e("w4s:ConnectionService", "w4s:ConnectionService onAfterSocketBuilt error: " + err.getMessage());
            err.printStackTrace();
        }

    }

    /**
     * Synchronized with startWorking(), so watchdog, listener, sender and binder calls cannot
     * start two build threads at the same moment; the connect itself runs on socketBuildThread so
     * callers return quickly.
     */
    private synchronized void reconnect() {

        // Refuses while inactive, and when canSendPing() finds no need to connect (status not
        // usable, app not visible, nothing queued); that check calls getNextSending(), which may
        // delete empty queued rows.
        if (!isActive) {
            Log.w("w4s:ConnectionService", "w4s:ConnectionService reconnect: service has gone inactive (shutdown). Do NOT connect socket!");
            return;
        } else if (!canSendPing()) {
            Log.w("w4s:ConnectionService", "w4s:ConnectionService reconnect: unscharf + background + no Msg: do not connect!");
            return;
        }

        // Re-checks the phone-state setup on every reconnect attempt.
        registerSignalReceivers();

        // A build thread still alive blocks a new one for up to 70 seconds, which also covers its
        // sleep after a failure; beyond that it is interrupted and abandoned. Example: started 80
        // s ago, 80000 > 70000, so a second thread is started; with buildStartTime still 0 the
        // call simply returns.
        if (socketBuildThread != null && socketBuildThread.isAlive()) {
            long buildTime = 0;
            if (buildStartTime > 0) {
                buildTime = System.currentTimeMillis() - buildStartTime;
            }
            if (buildTime > 1000 * 70) {
                Log.e("w4s:ConnectionService", "w4s:ConnectionService reconnect() socket build thread seems to be stuck! it is now running for " + buildTime + " ms. Start another thread in parallel");
                try {
                    socketBuildThread.interrupt();
                } catch (Throwable err) {
                    Log.e("w4s:ConnectionService", "w4s:ConnectionService error interrupting socketBuildThread: " + err.getClass().getSimpleName());
                    err.printStackTrace();
                }
                socketBuildThread = null;
            } else {
                Log.w("w4s:ConnectionService", "w4s:ConnectionService reconnect() multiple fast calls? socketBuldThread is still working! (OS will continue to try establishing connection!)");
                return;
            }
        }

        // Checked again, now with shuttingDown as well, before anything is built.
        if (!isActive || shuttingDown) {
            Log.w("w4s:ConnectionService", "w4s:ConnectionService reconnect() do not reconnect.. Service has shut down");
            return;
        }

        // Throttle: within 5 seconds of a failed build every call is ignored; with no failure on
        // record, calls within 5 seconds of a successful build are ignored. Example: failure at t
        // and a call at t+3000 ms gives 3000 < 5000, so it returns.
        long now = System.currentTimeMillis();
        if (lastBuildFailureTime > 0) {
            long msSince = now - lastBuildFailureTime;
            if (msSince < 5000) {
                Log.w("w4s:ConnectionService", "w4s:ConnectionService reconnect call ignored: reconnect failed less than 5 Seconds ago. timestamp_socket_build_failed=" + lastBuildFailureTime + " | now=" + now);
                return;
            }
        } else if (lastBuildSuccessTime > 0 && now - lastBuildSuccessTime < 5000) {
            Log.w("w4s:ConnectionService", "w4s:ConnectionService reconnect call ignored: last socket was build less than 5 Seconds ago!");
            return;
        }

        // The host and port come from the URL setting in the database; null or empty means it is
        // not readable yet, and the bind callback calls reconnect() again once it is.
        String url = getServerUrl();
        if (url == null || url.length() == 0) {
            Log.e("w4s:ConnectionService", "w4s:ConnectionService reconnect: gate url null (db not yet ready?) cannot make socket.");
            return;
        }

        // A new socket starts with fresh counters; without this reset the sender would hit
        // maxUnansweredSends again right after reconnecting.
        unansweredCount = 0;
        if (pingMessage != null) {
            pingMessage.sendCount = 0;
        }

        // build socket
        try {
            socketBuildThread = new Thread() {
                @Override
                public void run() {
                    // The old socket is closed before a new one is assigned, so a blocked listener
                    // read ends and no thread keeps using the old connection.
                    if (socket == null || socket.isClosed()) {
                        // OK
                    } else {
                        Log.w("w4s:ConnectionService", "w4s:ConnectionService reconnect called without closing of old socket. Close now!");
                        try {
                            socket.close();
                        } catch (Throwable err) {
                            Log.e("w4s:ConnectionService", "w4s:ConnectionService reconnect: error on socket.close: " + err.getClass().getSimpleName());
                            err.printStackTrace();
                        }
                    }
                    socket = null;

                    // buildStartTime is what reconnect() uses to detect a stuck build thread.
                    buildStartTime = System.currentTimeMillis();
                    Log.v("w4s:ConnectionService", "w4s:ConnectionService socketBuildThread starts at " + buildStartTime);

                    String host = getServerHost();
                    String portS = getServerPort();
                    // The port is the text after the last colon of the URL setting; if it is not a
                    // number, 30175 is used, which selects the plain socket.
                    int port = 30175;
                    try {
                        port = Integer.parseInt(portS);
                    } catch (NumberFormatException nfe1) {
                        Log.d("w4s:ConnectionService", "w4s:ConnectionService could not resolve port from " + getServerUrl() + " (cutout " + portS + ") Using std 30177");
                    }

                    try {
                        // Port 30177 selects TLS; every other port gets an unencrypted socket.
                        if (port == 30177) {

                            Log.d("w4s:ConnectionService", "w4s:ConnectionService creating new SSL tcp socket to " + host + " Port = " + port);
                            // openSslSocket() returns after the handshake; acceptance and
                            // onSocketBuilt() happen in its handshake callback, not here.
                            openSslSocket(host, port);
                            dataReceived = false; // will be activated once data comes in
                        } else {
                            Log.d("w4s:ConnectionService", "w4s:ConnectionService creating new unencrypted socket to " + host + " Port = " + port);
                            Log.d("w4s:ConnectionService", "w4s:ConnectionService creating unsecured tcp connection..");

                            if (getResolvedAddress() != null) {
                                Log.d("w4s:ConnectionService", "w4s:ConnectionService unencrypted socket: got resolved ip for url continue without dns lookup.");
                                socket = new Socket(getResolvedAddress(), port);
                            } else {
                                Log.w("w4s:ConnectionService", "w4s:ConnectionService unencrypted socket: got no resolvedUrl InetAdress! Creating socket using url string.. ");
                                socket = new Socket(host, port);
                            }

                            // For the plain socket the Socket constructor has already connected,
                            // so success is reported right here; isBound() is true once a local
                            // address was bound during that connect.
                            dataReceived = false;
                            long passedTime = System.currentTimeMillis() - buildStartTime;
                            if (socket.isBound()) {
                                Log.d("w4s:ConnectionService", "w4s:ConnectionService unprotected socket is created. Success. Time spent: " + passedTime + " ms");
                                onSocketBuilt();
                            } else {
                                Log.e("w4s:ConnectionService", "w4s:ConnectionService new unprotected tcp socket is NOT bound!");
                            }
                        }
                    } catch (Throwable e) {
                        long passedTime = System.currentTimeMillis() - buildStartTime;
                        Log.e("w4s:ConnectionService", "w4s:ConnectionService error creating socket: " + e.getClass().getSimpleName() + (e.getMessage() != null ? " " + e.getMessage() : " no msg."));

                        // Records the failure; the zeroed success time makes the watchdog measure
                        // from this failure.
                        lastBuildSuccessTime = 0;
                        lastBuildFailureTime = System.currentTimeMillis();

                        // A build that failed within 4 seconds sleeps until 4.5 seconds after its
                        // start, and since the thread is alive during that sleep, reconnect()
                        // calls return early meanwhile. Example: failure after 1000 ms sleeps 3500
                        // ms; failure after 5000 ms does not sleep.
                        long waitTime = 1500 + 3000;
                        if (passedTime < 4000) {
                            long sleepTime = waitTime - passedTime;
                            Log.w("w4s:ConnectionService", "w4s:ConnectionService socketBuildThread sleeps now for" + sleepTime + "ms after socket build failure.");
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException interrupted) {
                            }
                        }
                    }
                }
            };
            socketBuildThread.start();
        }
        catch (Throwable err) {
            // Reached only if creating or starting the thread fails; it applies the same failure
            // bookkeeping but sleeps on the calling thread, and buildStartTime may still hold an
            // older attempt's start.
            long passedTime = System.currentTimeMillis() - buildStartTime;
            Log.e("w4s:ConnectionService", "w4s:ConnectionService error creating socket: " + err.getClass().getSimpleName() + (err.getMessage() != null ? " " + err.getMessage() : " no msg."));
            err.printStackTrace();

            lastBuildSuccessTime = 0;
            lastBuildFailureTime = System.currentTimeMillis();

            long waitTime = 1500 + 3000;
            if (passedTime < 4000) {
                long sleepTime = waitTime - passedTime;
                Log.w("w4s:ConnectionService", "w4s:ConnectionService socketBuildThread sleeps now for" + sleepTime + "ms after socket build failure.");
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException interrupted) {
                }
            }
        }
    }

    /**
     * Registers, once, a local-broadcast receiver for the action com.dalvolio.pna.FINISH; on
     * receipt it sets shuttingDown, tears everything down with killService() and stops the
     * service. On registration failure the field is reset to null so checkActive() or a later bind
     * registers it again.
     */
    private void registerFinishReceiver() {
        if (finishReceiver == null) {
            finishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("w4s:ConnectionService", "w4s:ConnectionService finishReceiver onReceive");
                    // A null intent is ignored and the service keeps running.
                    if (intent == null)
                        return;

                    Log.d("w4s:ConnectionService", "w4s:ConnectionService(finishReceiver) Finish : beenden!");

                    // Set before killService() so worker loops, listeners and binder calls already
                    // see the shutdown while teardown runs.
                    shuttingDown = true;

                    try {
                        killService();
                    } catch (Throwable error) {
                        Log.e("w4s:ConnectionService", "w4s:ConnectionService error on finishReceiver shutdown. Now call stopSelf. Android should close all used sockets?! Error=" + error.getClass().getSimpleName());
                        error.printStackTrace();
                    }
                    killService();
                    stopSelf();
                    Log.d("w4s:ConnectionService", "w4s:ConnectionService stopSelf() called.. onDestroy should happen now!");
                }
            };
            try {
                IntentFilter finishFilter = new IntentFilter();
                finishFilter.addAction("com.dalvolio.pna.FINISH");
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver, finishFilter);
                Log.d("w4s:ConnectionService", "w4s:ConnectionService FINISH receiver registered.");
            } catch (Throwable err) {
                Log.e("w4s:ConnectionService", "w4s:ConnectionService ERROR registering FinishReceiver: " + err.getClass().getSimpleName());
                err.printStackTrace();
                finishReceiver = null;
            }
        }
    }

    /**
     * Returns TRUE if an active network connection is given and stores its type name.
     */
    public boolean isNetworkAvailable() {
        // No active network, or one that is not available or not connected, gives false. The type
        // name goes into the static lastNetworkType, which the watchdog logs.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected()) {
            lastNetworkType = connectivityManager.getActiveNetworkInfo().getTypeName();
            return true;
        }
        Log.e("w4s:ConnectionService", "w4s:ConnectionService ConnectivityManager : No Connection!");
        return false;
    }

    /**
     * returns false only if the socket is an SSLSocket without a valid session.
     */
    public boolean isSocketUsable(){
        // No socket counts as usable here; the listener tests the null and closed cases itself
        // before calling this.
        if (socket == null) return true;
        if (!socket.getClass().getName().equals(SSLSocket.class.getName())){
            return true;
        }
        if (((SSLSocket)socket).getSession() != null && ((SSLSocket)socket).getSession().isValid()){
            return true;
        }

        return false;
    }

    /**
     * Returns the shared database binder, starting an asynchronous bind to DBShare on the first
     * call and after a disconnect; until the callback arrives it returns null, so callers treat
     * null as not ready yet.
     */
    public DBShare.ShareBinder getDb() {

        if (db == null && !dbBinding) {
            dbBinding = true;
            final Intent intent = new Intent();
            // The DBShare service is addressed by explicit package and class name.
            intent.setClassName("com.dalvolio.pna", "com.dalvolio.pna.db.DBShare");
            try {
                dbConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        // Once bound, the FINISH receiver is registered and work starts: the
                        // watchdog if none is scheduled, otherwise a reconnect, because only from
                        // now on the server URL can be read.
                        db = (DBShare.ShareBinder) iBinder;
                        registerFinishReceiver();
                        Log.w("w4s:ConnectionService", "w4s:ConnectionService lifa main DB is bound.");
                        dbBinding = false;
                        if (mainChecker == null) {
                            Log.d("w4s:ConnectionService", "w4s:ConnectionService getDb: starting mainChecker");
                            startWorking();
                        } else {
                            Log.d("w4s:ConnectionService", "w4s:ConnectionService getDb: reconnect (now url can be read from db)");
                            reconnect();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        // A lost connection clears db; dbBinding is already false at this point,
                        // so the next getDb() call binds again.
                        db = null;
                    }
                };
                // BIND_AUTO_CREATE creates DBShare if it is not running; the binder arrives later
                // in onServiceConnected().
                bindService(intent, dbConnection, Service.BIND_AUTO_CREATE);
                Log.w("w4s:ConnectionService", "w4s:ConnectionService dDataBase is null. Calling intent to start DbService");
            } catch (Throwable err) {
                Log.e("w4s:ConnectionService", "w4s:ConnectionService dDataBase is null. Exception on intent to bind DbService.");
                err.printStackTrace();
                // Second attempt with the same intent; if it also throws, dbBinding is cleared so
                // a later call can try again.
                try {
                    bindService(intent, dbConnection, Service.BIND_AUTO_CREATE);
                } catch (Throwable err2) {
                    dbBinding = false;
                    Log.e("w4s:ConnectionService", "w4s:ConnectionService dDataBase is null. Exception2 (2nd try) on intent to bind DeliveryDbService.");
                }
            }
        }
        return db;
    }

    /**
     * Returns the setting "pna_server_url", or null if the db is not ready.
     */
    public String getServerUrl() {
        try {
            if (getDb() != null) {
                // A missing setting yields an empty string, which reconnect() treats like null.
                return getDb().getString("pna_server_url", "");
            }
        } catch (Throwable err) {
            Log.e("w4s:ConnectionService", "w4s:ConnectionService error getting gate connection: " + err.getMessage());
            err.printStackTrace();
        }
        return null;
    }

    /**
     * Device id from LicenceChecker; the sender puts it in place of the gate id placeholder before
     * writing a message.
     */
    public String getGateId() {
        return LicenceChecker.getLicenceDeviceId(this, getDb());
    }

    /**
     * Built once and reused. Its id -2 is negative, so the sender's no-answer branch never tries
     * to delete it from the database; the placeholder in its text is replaced with the gate id on
     * the first send, after which the cached text keeps the real id.
     */
    public GateMessage createPingMessage() {

        if (pingMessage == null) {
            pingMessage = new GateMessage();
            pingMessage.text = MessageEncoder.frameCommand("FRCMD,_#gateid#_,_Ping");
            pingMessage.id = -2;
            pingMessage.priority = 3;
            pingMessage.date = new Date();
        }
        return pingMessage;
    }

    /**
     * Ping interval in milliseconds from the setting pna_ping_sec, at least 30 seconds.
     */
    public long getPingIntervalMs() {
        if (pingIntervalMs < 0) {
            try {
                // Seconds from pna_ping_sec, default 62, converted to milliseconds. Example: 62
                // gives 62000; 20 gives 20000, which is raised to the 30000 minimum.
                pingIntervalMs = getDb().getInt("pna_ping_sec", 62) * 1000L;
                if (pingIntervalMs < 30000L) {

                    Log.w("w4s:ConnectionService", "w4s:ConnectionService pna_ping in millis = " + pingIntervalMs + " is corrected to 30000 (min=30seconds)");
                    pingIntervalMs = 30000L;
                }
            } catch (Throwable err) {
                Log.e("w4s:ConnectionService", "w4s:ConnectionService error loading pna_ping_sec: " + err.getClass().getSimpleName());
                err.printStackTrace();

            }
        }
        return pingIntervalMs;
    }

    /**
     * Takes the text after the last colon, so a value of the form name:30177 gives "30177"; a
     * value without a colon, or with one only at position 0, gives the default "30175".
     */
    public String getServerPort() {
        String url = getServerUrl();
        int pos = url.lastIndexOf(":");
        if (pos > 0) {
            return url.substring(pos + 1);
        }
        return "30175";
    }

    /**
     * Resolves the configured host once and caches the address; returns null when the host setting
     * is empty or the lookup fails, and callers then connect by host name instead.
     */
    public InetAddress getResolvedAddress() {
        String url = getServerHost();
        if (url == null || url.length() == 0) {
            Log.w("w4s:ConnectionService", "w4s:ConnectionService getResolvedUrl: db not ready or value empty! No Gate Adress found.");
            return null;
        }
        // The cache is dropped when its host name matches neither the full URL setting nor its
        // host part, so a changed setting leads to a new lookup.
        if (resolvedAddress != null) {
            if (resolvedAddress.getHostName() == null) {
                Log.w("w4s:ConnectionService", "w4s:ConnectionService resolvedUrl object: no hostname. Remove and start new..");
                resolvedAddress = null;
            }
            if (!resolvedAddress.getHostName().equals(getServerUrl()) && !resolvedAddress.getHostName().equals(getServerHost())) {
                Log.e("w4s:ConnectionService", "w4s:ConnectionService kmp gate url changed? Old was " + resolvedAddress.getHostName() + ". db value now = " + url + " delete and rebuild resolvedUrl.");
                resolvedAddress = null;
            }
        }
        if (resolvedAddress == null) {
            try {
                String portS = getServerPort();
                int port = 30175;
                try {
                    port = Integer.parseInt(portS);
                } catch (NumberFormatException nfe) {
                    Log.d("w4s:ConnectionService", "w4s:ConnectionService could not resolve port from " + getServerUrl() + " (cutout " + portS + ") Using std 30177");
                }

                // url holds the host part without port here; the scheme is only added so
                // java.net.URL can parse it, and InetAddress.getByName() on its host performs the
                // DNS lookup.
                if (port == 30177) {
                    url = "https://" + url;
                }else{
                    url = "http://" + url;
                }
                resolvedAddress = InetAddress.getByName(new URL(url).getHost());
            } catch (UnknownHostException e) {
                Log.e("w4s:ConnectionService", "w4s:ConnectionService error resolving ip for url: not found: " + url);
            } catch (MalformedURLException e) {
                Log.e("w4s:ConnectionService", "w4s:ConnectionService error resolving ip for url: " + url + " is malformed!");
            }
        }
        return resolvedAddress;
    }

    /**
     * Gives GateMessageHandler this service as context and database access through getDb(); this
     * service offers no GPS binder, so getGpsBinder() returns null.
     */
    public AppHost createAppHost() {
        return new AppHost() {
            @Override
            public Context getContext() {
                return ConnectionService.this;
            }

            @Override
            public DBShare.ShareBinder getDatabase() {
                return getDb();
            }

            @Override
            public GpsService.GpsBinder getGpsBinder() {
                return null;
            }
        };
    }

    /**
     * Returns the TelephonyManager. It is only created while the service is active.
     */
    public TelephonyManager getTelephonyManager() {
        if (telephonyManager == null && isActive) {
            try {
                telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Throwable err) {
                Log.e("w4s:ConnectionService", "w4s:ConnectionService error getting telephonyManager: " + err.getClass().getSimpleName() + ":" + err.getMessage());
                err.printStackTrace();
            }
        } else if (telephonyManager == null && !isActive) {
            Log.w("w4s:ConnectionService", "w4s:ConnectionService getTelMan: service is not active (shutdown): do NOT create TelephonyManager");
        }
        return telephonyManager;
    }

    /**
     * Handler on the main looper, created on first use and cleared by killService(); the
     * phone-state listeners are created through it because PhoneStateListener's no-argument
     * constructor ties its callbacks to the looper of the creating thread, which timer threads do
     * not have.
     */
    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());

        }
        return mainHandler;
    }

    /**
     * pna_server_url may contain the port number. This returns the part before it.
     */
    public String getServerHost() {
        String url = getServerUrl();
        // Cuts at the first colon: name:30177 gives name, and a value without a colon is returned
        // whole.
        int pos = url.indexOf(":");
        if (pos > 0) {
            return url.substring(0, pos);
        }
        return url;
    }

    /**
     * Completely stops the service.<br>
     * Unbinds the db, removes receivers and listeners, stops all threads and closes the socket.
     */
    public void killService() {

        // startTime 0 lets the next onBind() record a new start time.
        startTime = 0;


        // Bound callers are only logged; teardown goes on regardless.
        if (callers != null && callers.size() > 0) {
            for (int i = 0; i < callers.size(); i++) {
                Log.w("w4s:ConnectionService", "w4s:ConnectionService killService(): still bound to connectionService: " + callers.get(i));
            }
            // Teardown with bound callers and no shutdown signal is logged as an error but still
            // proceeds.
            if (!shuttingDown)
                Log.e("w4s:ConnectionService", "w4s:ConnectionServiceConnectionService killService without shutdown + update signal and with having binders!!");
        } else {
            Log.d("w4s:ConnectionService", "w4s:ConnectionService all services unbound. Service terminates.");
        }


        if (finishReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver);
            } catch (Throwable ignored) {
            }
        }

        // Errors from unbinding are swallowed so the remaining steps of the teardown still run.
        if (dbConnection != null) {
            try {
            unbindService(dbConnection);
            }catch (Throwable ig){}
        }

        // The handler is shut down and dropped; createGateHandler() builds a new one when it is
        // needed again.
        if (gateHandler != null) {
            try {
                gateHandler.shutdown();
            } catch (Throwable ignored) {
            }
            gateHandler = null;
        }

        // LISTEN_NONE detaches each phone-state listener; getTelephonyManager() still returns the
        // cached manager here because telephonyManager is cleared only at the end of this method.
        if (signalListener != null) {
            try {
                getTelephonyManager().listen(signalListener, PhoneStateListener.LISTEN_NONE);
            }catch (Throwable ig){}
            signalListener = null;
        }

        if (serviceStateListener != null) {
            try {
                getTelephonyManager().listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);
            }catch (Throwable ig){}
            serviceStateListener = null;
        }

        // A later getMainHandler() call creates a new handler.
        mainHandler = null;


        try {
        // Cancelling the polling task and clearing the field lets registerSignalReceivers()
        // schedule it again after a restart.
        if (altCellInfoTask != null){
            altCellInfoTask.cancel();
            altCellInfoTask = null;
            Log.d("w4s:ConnectionService", "w4s:ConnectionService killService: cell info thread stopped.");
        }
        }catch (Throwable ig){altCellInfoTask = null;}

        // Interrupting ends the build thread's sleep after a failure; a blocking connect or
        // handshake in progress is not ended by the interrupt itself.
        if (socketBuildThread != null && socketBuildThread.isAlive()) {
            try {
                socketBuildThread.interrupt();
            }catch (Throwable ig){}
        }

        try {
        // Both worker threads also stop because their loops test isActive and shuttingDown, and
        // the sender also tests its field; the interrupt ends their sleeps early.
        if (listenerThread != null) {
            listenerThread.interrupt();
        }}catch (Throwable ig){}
        listenerThread = null;

        try {
        if (sender != null) {
            sender.interrupt();
        }}catch (Throwable ig){}
        sender = null;

        // Closing the socket makes a blocked read in the listener end with an exception.
        try {
        if (socket != null) {
            socket.close();
        }}catch (Throwable ig){}
        socket = null;

        // Cancelling the timer stops both the watchdog and the polling task, which share it;
        // mainChecker null lets startWorking() schedule again later on a new Timer.
        timer.cancel();
        mainChecker = null;

        // getTelephonyManager() creates the manager again only while isActive is true.
        telephonyManager = null;

        // isActive false stops reconnect(), the thread starters and registerSignalReceivers()
        // until onBind(), onRebind() or checkActive() reactivates the service.
        started = false;
        isActive = false;
    }

    /**
     * Repeatable setup of signal monitoring, run on every watchdog cycle and reconnect: loads the
     * two signal settings, schedules the optional 3-second polling task, and posts creation of the
     * signal-strength and service-state listeners to the main thread. Each part is skipped when
     * already present, and everything is skipped while the database is unbound, during shutdown or
     * when inactive.
     */
    public void registerSignalReceivers() {

        // Creates the TelephonyManager, if allowed, before the checks below.
        getTelephonyManager();

        if (getDb() == null) {
            Log.d("w4s:ConnectionService", "w4s:ConnectionService registerGsmStrengthReceiver: db still null. Next time..");
            return;
        }

        if (shuttingDown) {
            Log.w("w4s:ConnectionService", "w4s:ConnectionService registerGsmStrengthReceiver: service is being shut down, do NOT register the receivers!");
            return;
        } else if (!isActive) {
            Log.w("w4s:ConnectionService", "w4s:ConnectionService registerGsmStrengthReceiver: service is not active. do NOT register the receivers!");
            return;
        }


        try {
            // Settings are read on every call, but a polling task or listener that already exists
            // keeps running with the flags as they are now in the fields.
            gsmSmoothing = getDb().getBoolean("pna_gsm_smoothing", false);
            altGsmCode = getDb().getBoolean("pna_alt_gsm_code", false);
        } catch (Throwable error) {
            Log.e("w4s:ConnectionService", "w4s:ConnectionService registerGsmStrengthReceiver error loading pna_gsm_smoothing / pna_alt_gsm_code from db: " + error.getClass().getSimpleName());
            error.printStackTrace();
            gsmSmoothing = false;
            altGsmCode = false;
        }


        try {
            // Once the polling task exists, this return also skips the listener setup further down
            // on every later call.
            if (altCellInfoTask != null) {
                Log.d("w4s:ConnectionService", "w4s:ConnectionService altCellInfoGetter is already running. NOP");
                return;
            }

                try {
                    // Starts from the last saved states so the level checks have a value before
                    // the first poll.
                    simState = getDb().getInt("pna_sim1_state", TelephonyManager.SIM_STATE_ABSENT);
                    mobDataState = getDb().getInt("pna_mob_data_state", TelephonyManager.DATA_DISCONNECTED);
                } catch (Throwable err) {
                    Log.d("w4s:ConnectionService", "w4s:ConnectionService registerGsmStrengthReceiver: error loading initial status values from db: " + err.getMessage());
                    err.printStackTrace();
                    simState = TelephonyManager.SIM_STATE_ABSENT;
                    mobDataState = TelephonyManager.DATA_DISCONNECTED;
                }

                if (altGsmCode) {
                    Log.w("w4s:ConnectionService", "w4s:ConnectionService WARNING: altNetwork code should only run on devices not supporting normal phonestateListeners like iSafe RG310");
                    // Polls instead of waiting for callbacks; it runs on the shared timer, so
                    // killService() cancelling the timer stops it too.
                    altCellInfoTask = new TimerTask() {
                        @Override
                        public void run() {
                            Log.d("w4s:ConnectionService", "w4s:ConnectionService onSignalStrengthsChanged(2) alternativer TimerTask gestartet.");
                            int dataStatus = getTelephonyManager().getDataState();
                            int simStatus = getTelephonyManager().getSimState();

                            if (simStatus == android.telephony.TelephonyManager.SIM_STATE_UNKNOWN) {
                                Log.w("w4s:ConnectionService", "w4s:ConnectionService sim card status: Unbekannt");
                            } else if (simStatus == android.telephony.TelephonyManager.SIM_STATE_ABSENT) {
                                Log.v("w4s:ConnectionService", "w4s:ConnectionService sim is not inserted!");
                            } else if (simStatus == android.telephony.TelephonyManager.SIM_STATE_PIN_REQUIRED || simStatus == android.telephony.TelephonyManager.SIM_STATE_PUK_REQUIRED) {

                                Log.v("w4s:ConnectionService", "w4s:ConnectionService sim card status: Eingabe PIN/PUK notwendig");
                            } else if (simStatus == android.telephony.TelephonyManager.SIM_STATE_NETWORK_LOCKED) {
                                Log.v("w4s:ConnectionService", "w4s:ConnectionService sim card status: Netzwerkfreigabe fehlt");
                            } else if (simStatus == android.telephony.TelephonyManager.SIM_STATE_READY) {
                                Log.v("w4s:ConnectionService", "w4s:ConnectionService sim card status: Bereit/OK");
                            } else {
                                Log.w("w4s:ConnectionService", "w4s:ConnectionService sim card status ungÃ¼ltig? int=" + simStatus);
                            }

                            if (dataStatus == android.telephony.TelephonyManager.DATA_SUSPENDED) {
                                Log.w("w4s:ConnectionService", "w4s:ConnectionService mobile data is suspended (to little bandwidth to function with telephony)");
                            } else if (dataStatus == android.telephony.TelephonyManager.DATA_DISCONNECTED) {
                                Log.w("w4s:ConnectionService", "w4s:ConnectionService mobile data disconnected (not working)");
                            } else if (dataStatus == android.telephony.TelephonyManager.DATA_CONNECTING) {
                                Log.v("w4s:ConnectionService", "w4s:ConnectionService mobile data is connecting (should work soon)");
                            } else if (dataStatus == android.telephony.TelephonyManager.DATA_CONNECTED) {
                                Log.v("w4s:ConnectionService", "w4s:ConnectionService mobile data connected (OK)");
                            }

                            ArrayList<CellInfo> cellInfo = null;
                            // level saved to db in this run, -1 if none
                            int cellLevel = -1;
                            // getAllCellInfo() needs coarse location permission; without it this
                            // run ends before any state is saved.
                            if (simStatus == android.telephony.TelephonyManager.SIM_STATE_READY) {
                                if (ContextCompat.checkSelfPermission(ConnectionService.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    Log.e("w4s:ConnectionService", "w4s:ConnectionService error: no permission to ACCESS_COARSE_LOCATION sim level may not be measured");
                                    return;
                                }
                                cellInfo = (ArrayList<CellInfo>) getTelephonyManager().getAllCellInfo();
                                // With no cell info, the value -987654 becomes the latest level
                                // and is pushed into the buffer, then written to pna_signal1_level
                                // as average or latest value per smoothing, and cellLevel
                                // remembers what was written.
                                if (cellInfo == null || cellInfo.size() == 0) {
                                    signalLevel.add(-987654);
                                    signalLevelValue = -987654;

                                    if (gsmSmoothing) {
                                        try {
                                            getDb().setInt("pna_signal1_level", signalLevel.average());
                                            cellLevel = signalLevel.average();

                                        } catch (Throwable err) {
                                            Log.e("w4s:ConnectionService", "w4s:ConnectionService cellInfo db exception saving w4n_signal_level: " + err.getMessage());
                                            err.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            getDb().setInt("pna_signal1_level", signalLevelValue);
                                            cellLevel = signalLevelValue;
                                        } catch (Throwable err) {
                                            Log.e("w4s:ConnectionService", "w4s:ConnectionService cellInfo db exception saving w4n_signal_level: " + err.getMessage());
                                            err.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // The SIM has left the PIN, PUK and unknown states after a PIN entry:
                            // Splash is started in a new task, which starting an activity from a
                            // service requires, and the flag is cleared so this happens once.
                            if (simPinEntered && simStatus != android.telephony.TelephonyManager.SIM_STATE_PIN_REQUIRED && simStatus != android.telephony.TelephonyManager.SIM_STATE_PUK_REQUIRED && simStatus != android.telephony.TelephonyManager.SIM_STATE_UNKNOWN) {
                                Log.w("w4s:ConnectionService", "w4s:ConnectionService Sim PIN or PUK was entered startActivity Splash..");
                                Intent intent = new Intent(ConnectionService.this, Splash.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ConnectionService.this.startActivity(intent);
                                simPinEntered = false;
                            }

                            // Values of -1 are not saved; the in-memory copies change only when
                            // the database write succeeds.
                            if (-1 != simStatus) {
                                try {
                                    getDb().setInt("pna_sim1_state", simStatus);
                                    simState = simStatus;
                                } catch (Throwable err) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService error saving w4n_sim_state: " + err.getMessage());
                                    err.printStackTrace();
                                }
                            }
                            if (-1 != dataStatus) {
                                try {
                                    getDb().setInt("pna_mob_data_state", dataStatus);
                                    mobDataState = dataStatus;
                                } catch (Throwable err) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService error saving w4n_sim_state: " + err.getMessage());
                                    err.printStackTrace();
                                }
                            }

                            // Each registered cell is measured, and every type block below is
                            // tried for it, so each matching cell adds a sample to the buffer and
                            // the last one measured sets signalLevelValue.
                            if (simStatus == android.telephony.TelephonyManager.SIM_STATE_READY && cellInfo != null && cellInfo.size() >= 1) {
                                for (int q = 0; q < cellInfo.size(); q++) {
                                    if (ContextCompat.checkSelfPermission(ConnectionService.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        // Permission is checked again per cell; losing it ends
                                        // this run without the final write below.
                                        return;
                                    }
                                    final CellInfo cInfo = cellInfo.get(q);
                                    if (cInfo == null) {
                                        Log.e("w4s:ConnectionService", "w4s:ConnectionService cellInfo(" + q + ")is null");
                                    } else if (!cInfo.isRegistered()) {
                                        Log.v("w4s:ConnectionService", "w4s:ConnectionService cellInfo(" + q + ") is class " + cInfo.getClass().getSimpleName() + " is skipped as it is not used (not connected to that cell)");
                                    } else {
                                        Log.v("w4s:ConnectionService", "w4s:ConnectionService cellInfo(" + q + ") is class " + cInfo.getClass().getSimpleName() + " apiLevel:" + Build.VERSION.SDK_INT + " is connected. Getting signal strength.");

                                        try {
                                            if (cInfo instanceof CellInfoGsm) {
                                                int asuLevel = -1;
                                                int cellPartialLevel = -1;
                                                final CellInfoGsm cInfoGsm = (CellInfoGsm) cInfo;
                                                final CellSignalStrengthGsm sStrenth = cInfoGsm.getCellSignalStrength();
                                                try {
                                                    cellPartialLevel = sStrenth.getLevel();
                                                } catch (Throwable ign) {
                                                    ign.printStackTrace();
                                                }
                                                if ((cellPartialLevel >= 0) && (cellPartialLevel <= 4)) {
                                                    Log.e("w4s:ConnectionService", "w4s:ConnectionService cellInfo(" + q + ")is GSM. Level=" + cellPartialLevel + ". For testing: asu level=" + sStrenth.getAsuLevel());
                                                } else {
                                                    asuLevel = sStrenth.getAsuLevel();
                                                    // A platform level in 0..4 is used as is; otherwise
                                                    // it comes from the ASU value: 2 or less, or 99,
                                                    // gives 0, 12 or more gives 4, 8 to 11 gives 3, 5 to
                                                    // 7 gives 2 and 3 to 4 gives 1. Example: ASU 9 gives
                                                    // 3.
                                                    if (asuLevel <= 2 || asuLevel == 99) cellPartialLevel = 0; // 99 = unknown
                                                    else if (asuLevel >= 12) cellPartialLevel = 4;
                                                    else if (asuLevel >= 8) cellPartialLevel = 3;
                                                    else if (asuLevel >= 5) cellPartialLevel = 2;
                                                    else cellPartialLevel = 1;
                                                    Log.v("w4s:ConnectionService", "w4s:ConnectionService cellInfo(" + q + ")is GSM. From asu computed Level=" + cellPartialLevel);
                                                }
                                                signalLevel.add(cellPartialLevel);
                                                signalLevelValue = cellPartialLevel;
                                            }
                                        } catch (Throwable err2) {
                                            Log.e("w4s:ConnectionService", "w4s:ConnectionService cellInfo (GSM) exception: " + err2.getMessage());
                                            err2.printStackTrace();
                                        }
                                        try {
                                            // CDMA is handled only from Android 7.1; without a
                                            // platform level, the result is the lower of the dBm
                                            // level (thresholds -75, -85, -95, -100) and the Ec/Io
                                            // level (-90, -110, -130, -150). Example: -80 dBm
                                            // gives 3 and Ec/Io -120 gives 2, so the level is 2.
                                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) && cInfo instanceof CellInfoCdma) {
                                                int cellPartialLevel = -1;
                                                final CellInfoCdma cInfCDMA = (CellInfoCdma) cInfo;
                                                final CellSignalStrengthCdma sStrengthCdma = cInfCDMA.getCellSignalStrength();
                                                try{
                                                    cellPartialLevel = sStrengthCdma.getLevel();
                                                }catch(Throwable ign ){
                                                    ign.printStackTrace();
                                                }
                                                if ((cellPartialLevel >= 0) && (cellPartialLevel <= 4)){
                                                    Log.v("w4s:ConnectionService", "w4s:ConnectionService cellInfo(" + q + ")is CDMA (android 7.1+). Level = "+cellPartialLevel+". For testing: cdmaDbm = "+sStrengthCdma.getCdmaDbm());
                                                }else{
                                                // the level is the lower one of the dbm level and the ecio level
                                                int cdmaLevel = 0;
                                                int ecioLevel = 0;
                                                final int cdmaDbm = sStrengthCdma.getCdmaDbm();
                                                if (cdmaDbm >= -75) cdmaLevel = 4;
                                                else if (cdmaDbm >= -85) cdmaLevel = 3;
                                                else if (cdmaDbm >= -95) cdmaLevel = 2;
                                                else if (cdmaDbm >= -100) cdmaLevel = 1;

                                                final int cdmaEcio = sStrengthCdma.getCdmaEcio();
                                                if (cdmaEcio >= -90) ecioLevel = 4;
                                                else if (cdmaEcio >= -110) ecioLevel = 3;
                                                else if (cdmaEcio >= -130) ecioLevel = 2;
                                                else if (cdmaEcio >= -150) ecioLevel = 1;
                                                if (cdmaLevel < ecioLevel) cellPartialLevel = cdmaLevel;
                                                else cellPartialLevel = ecioLevel;
                                                Log.v("w4s:ConnectionService", "w4s:ConnectionService cellInfo(" + q + ")is CDMA (android 7.1+). Cdma computed Level = "+cellPartialLevel);
                                                }
                                                signalLevel.add(cellPartialLevel);
                                                signalLevelValue = cellPartialLevel;
                                            }
                                        } catch (Throwable err2) {
                                            Log.e("w4s:ConnectionService", "w4s:ConnectionService cellInfo (CDMA api25 ) exception: " + err2.getMessage());
                                            err2.printStackTrace();
                                        }
                                        try {
                                            // The cast throws for cells that are not WCDMA; the
                                            // catch below logs that and the loop moves on to the
                                            // LTE block. WCDMA uses the same ASU thresholds as
                                            // GSM.
                                            final CellInfoWcdma cInfoWcdma = (CellInfoWcdma) cInfo;
                                            final CellSignalStrengthWcdma sStrengthWcdma = cInfoWcdma.getCellSignalStrength();
                                            int asuLevel = -1;
                                            int cellPartialLevel = -1;

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                                Log.v("w4s:ConnectionService", "w4s:ConnectionService WCDMA getCellConnectionStatus = " + cInfoWcdma.getCellConnectionStatus());
                                            }
                                            try {
                                                cellPartialLevel = sStrengthWcdma.getLevel();
                                            } catch (Throwable ign) {
                                                ign.printStackTrace();
                                            }

                                            if ((cellPartialLevel >= 0) && (cellPartialLevel <= 4)) {
                                                Log.v("w4s:ConnectionService", "w4s:ConnectionService cellInfo(" + q + ")is WCDMA (api 18). Level=" + cellPartialLevel + ". For testing: asu level = " + sStrengthWcdma.getAsuLevel());
                                            } else {
                                                asuLevel = sStrengthWcdma.getAsuLevel();
                                                if (asuLevel <= 2 || asuLevel == 99) cellPartialLevel = 0; // 99 = unknown
                                                else if (asuLevel >= 12) cellPartialLevel = 4;
                                                else if (asuLevel >= 8) cellPartialLevel = 3;
                                                else if (asuLevel >= 5) cellPartialLevel = 2;
                                                else cellPartialLevel = 1;

                                                Log.v("w4s:ConnectionService", "w4s:ConnectionService cellInfo(" + q + ")is WCDMA (api 18). Asu-computed Level=" + cellPartialLevel + ". Asu was=" + asuLevel);
                                            }
                                            signalLevel.add(cellPartialLevel);
                                            signalLevelValue = cellPartialLevel;
                                        } catch (Throwable err2) {
                                            Log.e("w4s:ConnectionService", "w4s:ConnectionService cellInfo ( WCDMA api 18) exception: " + err2.getMessage());
                                            err2.printStackTrace();
                                        }
                                        try {
                                            // Same cast pattern for LTE, which has no fallback: an
                                            // out-of-range level adds no sample.
                                            final CellInfoLte cInfoLte = (CellInfoLte) cInfo;
                                            final CellSignalStrengthLte sStrengthLte = cInfoLte.getCellSignalStrength();

                                            int cellPartialLevel = -1;
                                            try {
                                                cellPartialLevel = sStrengthLte.getLevel();
                                            } catch (Throwable ign) {
                                                ign.printStackTrace();
                                            }

                                            if ((cellPartialLevel >= 0) && (cellPartialLevel <= 4)) {
                                                signalLevel.add(cellPartialLevel);
                                                signalLevelValue = cellPartialLevel;
                                            } else Log.e("w4s:ConnectionService", "w4s:ConnectionService no lteLevel from getLevel. No alternate computation avail!");

                                        } catch (Throwable err2) {
                                            Log.e("w4s:ConnectionService", "w4s:ConnectionService cellInfo exception in CellInfoLte: " + err2.getMessage());
                                            err2.printStackTrace();
                                        }
                                    }
                                }
                            } else if (simStatus == android.telephony.TelephonyManager.SIM_STATE_READY) {
                                Log.w("w4s:ConnectionService", "w4s:ConnectionService cellInfo error: telephonyManager.getAllCellInfo() returns null. Maybe the device manufacturer did not implement this functionality!");
                            } else {
                                if (cellLevel != 0)
                                    try {
                                        getDb().setInt("pna_signal1_level", 0);
                                    } catch (Throwable err) {
                                        Log.e("w4s:ConnectionService", "w4s:ConnectionService cellInfo db exception saving w4n_signal_level: " + err.getMessage());
                                        err.printStackTrace();
                                    }
                            }


                            // Final write for this run: with smoothing, the buffer average is
                            // written unless it equals what was already written this run; without
                            // smoothing, a write happens when the latest value differs from it,
                            // and that branch also writes the buffer average.
                            if (gsmSmoothing) {
                                if (signalLevel.average() != cellLevel) {
                                    try {
                                        getDb().setInt("pna_signal1_level", signalLevel.average());
                                        signalLevel.average();
                                    } catch (Throwable err) {
                                        Log.e("w4s:ConnectionService", "w4s:ConnectionService cellInfo db exception saving w4n_signal_level: " + err.getMessage());
                                        err.printStackTrace();
                                    }
                                } else if (signalLevel.average() == cellLevel) {
                                    Log.v("w4s:ConnectionService", "w4s:ConnectionService cellInfo: w4n_signal_level stays unchanged at: " + signalLevel.average() + ". No need to save to db.");
                                }
                            } else if (signalLevelValue != cellLevel) {
                                try {
                                    getDb().setInt("pna_signal1_level", signalLevel.average());
                                    signalLevel.average();
                                } catch (Throwable err) {
                                    Log.e("w4s:ConnectionService", "w4s:ConnectionService cellInfo db exception saving w4n_signal_level: " + err.getMessage());
                                    err.printStackTrace();
                                }
                            } else if (signalLevel.average() == cellLevel) {
                                Log.v("w4s:ConnectionService", "w4s:ConnectionService cellInfo: w4n_signal_level stays unchanged at: " + signalLevel.average() + ". No need to save to db.");
                            }
                        }
                    };
                    // First run at once, then every 3 seconds.
                    timer.schedule(altCellInfoTask, 0, 3 * 1000L);
                }else{
                    Log.d("w4s:ConnectionService", "w4s:ConnectionService altCellInfoGetter not configured. Dont start thread.");
                }

            if (signalListener == null) {

                // Listener creation is posted to the main handler, see getMainHandler(); the field
                // is set only when the main thread runs it, and a failed listen() clears it so a
                // later call tries again.
                final Runnable signalListenerRunner = new Runnable() {
                    @Override
                    public void run() {
                        signalListener = new PhoneStateListener() {
                            @Override
                            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                                super.onSignalStrengthsChanged(signalStrength);
                                if (shuttingDown) {
                                    Log.e("w4s:ConnectionService", "w4s:ConnectionService onSignalStrengthsChanged: isShutdownUpdate true. This should end VERY soon! (in fact you should never see this more than once!)");
                                }
                                // Defaults used if the TelephonyManager calls throw; when the
                                // service is inactive such a failure ends the callback silently.
                                int simStatus = TelephonyManager.SIM_STATE_UNKNOWN;
                                int dataStatus = TelephonyManager.DATA_SUSPENDED;
                                try {
                                    dataStatus = getTelephonyManager().getDataState();
                                    simStatus = getTelephonyManager().getSimState();
                                } catch (Throwable err) {
                                    if (!isActive) return; // no logging on shutdown
                                    Log.e("w4s:ConnectionService", "w4s:ConnectionService error getting sim state and data state: " + err.getClass().getSimpleName());
                                    err.printStackTrace();
                                }

                                if (simStatus == TelephonyManager.SIM_STATE_UNKNOWN) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService sim card status: Unbekannt");
                                } else if (simStatus == TelephonyManager.SIM_STATE_ABSENT) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService sim is not inserted!");
                                } else if (simStatus == TelephonyManager.SIM_STATE_PIN_REQUIRED || simStatus == TelephonyManager.SIM_STATE_PUK_REQUIRED) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService sim card status: Eingabe PIN/PUK notwendig");
                                } else if (simStatus == TelephonyManager.SIM_STATE_NETWORK_LOCKED) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService sim card status: Netzwerkfreigabe fehlt");
                                } else if (simStatus == TelephonyManager.SIM_STATE_READY) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService sim card status: Bereit/OK");
                                } else {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService sim card status ungÃ¼ltig? int=" + simStatus);
                                }

                                if (dataStatus == TelephonyManager.DATA_SUSPENDED) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService mobile data is suspended (to little bandwidth to function with telephony)");
                                } else if (dataStatus == TelephonyManager.DATA_DISCONNECTED) {
                                    Log.w("w4s:ConnectionService", "w4s:ConnectionService mobile data disconnected (not working)");
                                } else if (dataStatus == TelephonyManager.DATA_CONNECTING) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService mobile data is connecting (should work soon)");
                                } else if (dataStatus == TelephonyManager.DATA_CONNECTED) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService mobile data connected (OK)");
                                }

                                // Same PIN-entry restart as in the polling task, here with
                                // startActivity failures caught and logged.
                                if (simPinEntered && simStatus != TelephonyManager.SIM_STATE_PIN_REQUIRED && simStatus != TelephonyManager.SIM_STATE_PUK_REQUIRED && simStatus != TelephonyManager.SIM_STATE_UNKNOWN) {
                                    Log.w("w4s:ConnectionService", "w4s:ConnectionService Sim PIN or PUK was entered startActivity Splash..");
                                    Intent intent = new Intent(ConnectionService.this, Splash.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        ConnectionService.this.startActivity(intent);
                                    } catch (Throwable error) {
                                        Log.e("w4s:ConnectionService", "w4s:ConnectionService error in restartLifaAfterSimPin: " + error.getClass().getSimpleName());
                                        error.printStackTrace();
                                    }
                                    simPinEntered = false;
                                }

                                // States are saved on every callback; the in-memory copies change
                                // only when the database write succeeds, and simState is then used
                                // in the level check below.
                                try {
                                    getDb().setInt("pna_sim1_state", simStatus);
                                    simState = simStatus;
                                } catch (Throwable err) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService error saving w4n_sim_state: " + err.getMessage());
                                    err.printStackTrace();
                                }

                                try {
                                    getDb().setInt("pna_mob_data_state", dataStatus);
                                    mobDataState = dataStatus;
                                } catch (Throwable err) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService error saving w4n_sim_state: " + err.getMessage());
                                    err.printStackTrace();
                                }


                                Log.v("w4s:ConnectionService", "w4s:ConnectionService onSignalStrengthsChanged event: " + signalStrength.toString());

                                int level = -1;

                                // generalWay records whether signalStrength.getLevel() worked; if
                                // it threw, the level is derived by hand below.
                                boolean generalWay = false;
                                try {
                                    // A reported 5 is clamped to 4, the top of the 0..4 scale used
                                    // everywhere else.
                                    level = signalStrength.getLevel();
                                    if (level == 5) level = 4;

                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        Log.v("w4s:ConnectionService", "w4s:ConnectionService signalStrength.getLevel() below Android M success!! level = " + level);
                                    }
                                    generalWay = true;
                                } catch (Throwable noClassDef) {
                                    Log.e("w4s:ConnectionService", "w4s:ConnectionService signalStrength.getLevel() below Android M error. Nice try..");
                                }

                                try {
                                    if (!generalWay) {
                                        Log.w("w4s:ConnectionService", "w4s:ConnectionService getLevel failed for android " + Build.VERSION.SDK_INT + " try gsm or cdmaDbm/CdmaEcio ");

                                        // The GSM fallback uses the same ASU thresholds as the
                                        // polling task; otherwise the CDMA fallback takes the
                                        // lower of the dBm and Ec/Io levels with the same
                                        // thresholds.
                                        if (signalStrength.isGsm()) {
                                            int asuLevel = signalStrength.getGsmSignalStrength();
                                            if (asuLevel <= 2 || asuLevel == 99) level = 0; // 99 = unknown
                                            else if (asuLevel >= 12) level = 4;
                                            else if (asuLevel >= 8) level = 3;
                                            else if (asuLevel >= 5) level = 2;
                                            else level = 1;
                                            Log.v("w4s:ConnectionService", "w4s:ConnectionService onSignalStrengthsChanged Android BELOW M using GSM asu");
                                        } else {
                                            Log.v("w4s:ConnectionService", "w4s:ConnectionService onSignalStrengthsChanged Android BELOW M using cdmaDbm and CdmaEcio..");

                                            // the level is the lower one of the dbm level and the ecio level
                                            int cdmaLevel = 0;
                                            int ecioLevel = 0;
                                            int cdmaDbm = signalStrength.getCdmaDbm();
                                            if (cdmaDbm >= -75) {
                                                cdmaLevel = 4;
                                            } else if (cdmaDbm >= -85) {
                                                cdmaLevel = 3;
                                            } else if (cdmaDbm >= -95) {
                                                cdmaLevel = 2;
                                            } else if (cdmaDbm >= -100) {
                                                cdmaLevel = 1;
                                            } // 0 is default/else

                                            int cdmaEcio = signalStrength.getCdmaEcio();
                                            if (cdmaEcio >= -90) {
                                                ecioLevel = 4;
                                            } else if (cdmaEcio >= -110) {
                                                ecioLevel = 3;
                                            } else if (cdmaEcio >= -130) {
                                                ecioLevel = 2;
                                            } else if (cdmaEcio >= -150) {
                                                ecioLevel = 1;
                                            } // 0 is default/else

                                            if (cdmaLevel < ecioLevel) level = cdmaLevel;
                                            else level = ecioLevel;
                                        }
                                    }

                                    // Out-of-range levels are dropped; a nonzero level while the
                                    // saved SIM state is not ready is stored as 0. Example: level
                                    // 3 with simState ABSENT is saved as 0.
                                    if (level < 0 || level > 4) return;
                                    if (level > 0 && simState != TelephonyManager.SIM_STATE_READY) {
                                        Log.w("w4s:ConnectionService", "w4s:ConnectionService onSignalStrengthsChanged WARNING: sim is not ready! getLevel returned " + level + ". Correcting to 0!");
                                        level = 0;
                                    } else {
                                        Log.v("w4s:ConnectionService", "w4s:ConnectionService onSignalStrengthsChanged onReceive. SignalStrength=" + level);
                                    }

                                    signalLevel.add(level);
                                    signalLevelValue = level;
                                    // Every accepted reading is written: the buffer average with
                                    // smoothing, otherwise the latest level.
                                    if (gsmSmoothing) {
                                        try {
                                            getDb().setInt("pna_signal1_level", signalLevel.average());
                                            Log.v("w4s:ConnectionService", "w4s:ConnectionService onSignalStrengthsChanged event: w4n_signal_level changed and saved to db: " + signalLevel.average());
                                        } catch (Throwable err) {
                                            Log.e("w4s:ConnectionService", "w4s:ConnectionService onSignalStrengthsChanged db exception saving w4n_signal_level: " + err.getMessage());
                                            err.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            getDb().setInt("pna_signal1_level", signalLevelValue);
                                            Log.v("w4s:ConnectionService", "w4s:ConnectionService onSignalStrengthsChanged event: w4n_signal_level changed and saved to db: " + signalLevelValue);
                                        } catch (Throwable err) {
                                            Log.e("w4s:ConnectionService", "w4s:ConnectionService onSignalStrengthsChanged db exception saving w4n_signal_level: " + err.getMessage());
                                            err.printStackTrace();
                                        }
                                    }
                                } catch (Throwable unableToDetect) {
                                    Log.e("w4s:ConnectionService", "w4s:ConnectionService onSignalStrengthsChanged event: exc. on getLevel: api batLevel not LicenceStatus? " + unableToDetect.getMessage());
                                    unableToDetect.printStackTrace();
                                }
                            }
                        };


                        try {
                            Log.d("w4s:ConnectionService", "w4s:ConnectionService attach listener for onSignalStrengthsChanged");

                            getTelephonyManager().listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                        } catch (Throwable err) {
                            signalListener = null;
                            Log.e("w4s:ConnectionService", "w4s:ConnectionService exception on registerGsmStrengthReceiver: getTelMan().listen: " + err.getClass().getSimpleName() + " : " + err.getMessage());
                            err.printStackTrace();
                        }
                    }
                };

                // post() queues the creation on the main thread, so this method returns before the
                // listener exists.
                getMainHandler().post(signalListenerRunner);
            } else {
                Log.v("w4s:ConnectionService", "w4s:ConnectionService gsmSignalStrengthListener is already working. Noop");
            }
        } catch (Throwable err) {
            Log.e("w4s:ConnectionService", "w4s:ConnectionService exception on registerGsmStrengthReceiver: " + err.getMessage());
            err.printStackTrace();
        }



        try {
            if (serviceStateListener == null) {

                // Same main-thread creation as the signal listener; a failed listen() clears the
                // field for a later retry.
                final Runnable serviceStateListenerRunner = new Runnable() {
                    @Override
                    public void run() {
                        serviceStateListener = new PhoneStateListener() {
                            @Override
                            public void onServiceStateChanged(ServiceState serviceState) {
                                super.onServiceStateChanged(serviceState);
                                // pna_sim1_service_state is written only when the state changes,
                                // and every change is logged by name.
                                int oldValue = simServiceState;
                                simServiceState = serviceState.getState();
                                if (oldValue != simServiceState) {
                                    try {
                                        getDb().setInt("pna_sim1_service_state", simServiceState);
                                    } catch (Throwable err) {
                                        Log.e("w4s:ConnectionService", "w4s:ConnectionService error saving pna_sim_service_state to db:" + err.getClass().getSimpleName());
                                        err.printStackTrace();
                                    }
                                    switch (serviceState.getState()) {
                                        case ServiceState.STATE_EMERGENCY_ONLY:
                                            Log.d("w4s:ConnectionService", "w4s:ConnectionService service state of sim changed to EMERGENCY_ONLY");
                                            break;
                                        case ServiceState.STATE_IN_SERVICE:
                                            Log.d("w4s:ConnectionService", "w4s:ConnectionService service state of sim changed to IN_SERVICE");
                                            break;
                                        case ServiceState.STATE_OUT_OF_SERVICE:
                                            Log.d("w4s:ConnectionService", "w4s:ConnectionService service state of sim changed to OUT_OF_SERVICE");
                                            break;
                                        case ServiceState.STATE_POWER_OFF:
                                            Log.d("w4s:ConnectionService", "w4s:ConnectionService service state of sim changed to POWER_OFF");
                                            break;
                                    }
                                }
                            }
                        };

                        try {
                            getTelephonyManager().listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
                        } catch (Throwable err) {
                            serviceStateListener = null;
                            Log.e("w4s:ConnectionService", "w4s:ConnectionService exception on registerGsmStrengthReceiver: getTelMan().listen: " + err.getClass().getSimpleName() + " : " + err.getMessage());
                            err.printStackTrace();
                        }

                    }
                };

                getMainHandler().post(serviceStateListenerRunner);
            } else {
                Log.v("w4s:ConnectionService", "w4s:ConnectionService sim service state listener already running. Noop.");
            }
        } catch (Throwable err) {
            Log.e("w4s:ConnectionService", "w4s:ConnectionService (outer)error registering simServiceStateListener: " + err.getClass().getSimpleName());
            err.printStackTrace();
        }
    }

    /** @return false if the device is not in use, the app is not visible and there is no message to send.
     * Also false on errors.
     * */
    public boolean canSendPing() {
        boolean shouldSend = false;
        try {
            // Reads the static db field directly; before the bind it is null, the exception is
            // caught and the result is false.
            PnaStatus pnaStatus = PnaStatus.fromCode(db.getInt("pna_status", -1));
            // Decision order: status undefined or usable, then app visible, then a pending message
            // from getNextSending(), which can delete empty or marked queue rows as a side effect.
            shouldSend = pnaStatus == PnaStatus.UNDEFINED || pnaStatus.isUsable();

            if (!shouldSend){ // not usable, e.g. unscharf.
                shouldSend = MainActivity.isVisible;
                if (!shouldSend){ // not visible
                    shouldSend = getNextSending() != null;
                }

            }
            if (!shouldSend) {
                Log.w("w4s:ConnectionService", "w4s:ConnectionService reconnect: device unscharf, not visible and no messages. No need for ping - do NOT reconnect!");
            }
        } catch (Throwable err) {
            Log.e("w4s:ConnectionService", "w4s:ConnectionService shouldSend: error checking conditions: " + err.getMessage());
        }

        return shouldSend;
    }

    /**
     * Starts the reader thread unless a live, uninterrupted one exists or the service is shutting
     * down. The thread loops until interrupted, inactive or shut down: it asks for a connection
     * when needed, reads one chunk, splits it into frames and dispatches each one.
     */
    public void startListener() {
        if (listenerThread != null && listenerThread.isAlive() && !listenerThread.isInterrupted()) {
            Log.w("w4s:ConnectionService", "w4s:ConnectionService startListen: listener already running. No op.");
            return;
        }
        if (!isActive || shuttingDown) {
            Log.w("w4s:ConnectionService", "w4s:ConnectionService startListen: no listener starting after shutdown!");
            return;
        }


        listenerThread = new Thread() {
            @Override
            public void run() {
                // errorTime and terminated belong to this thread alone; the other stop conditions
                // are shared fields.
                Long errorTime = null;
                boolean terminated = false;
                while (!terminated && !isInterrupted() && isActive && !shuttingDown) {
                    try {
                        // No usable socket: ask reconnect(), which throttles itself, and look
                        // again after 250 ms.
                        if (socket == null || socket.isClosed() || !socket.isConnected() || !isSocketUsable()) {
                            Log.v("w4s:ConnectionService", "w4s:ConnectionService listener: " + (socket == null ? "socket is null!" : "socket is closed!"));
                            reconnect();
                            try {
                                sleep(250);
                            } catch (InterruptedException e) {
                                terminated = true;
                            }
                            continue;
                        }
                        String answer = null;
                        BufferedReader input = null;
                        try {
                            input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        } catch (Throwable err) {
                            Log.e("w4s:ConnectionService", "w4s:ConnectionService listener: error creating new reader.. socket closed/half closed?!");
                        }
                        // Up to 9100 characters per read.
                        char[] buffer = new char[9100];
                        String[] answers;
                        int bytesRead = 0;
                        boolean hadError = false;
                        // The read blocks until data arrives or, on the TLS socket, the 20-second
                        // read timeout passes; a timeout is normal idling and leaves bytesRead at
                        // 0. The plain socket has no read timeout set.
                        try {
                            // blocks until something is received or the socket timeout is reached
                            bytesRead = input.read(buffer, 0, 9100);
                        } catch (SocketTimeoutException ste) {
                            Log.v("w4s:ConnectionService", "w4s:ConnectionService listener socket timeout. This is not an error if nothing has been sent.");
                        } catch (Throwable err) {
                            hadError = true;
                            // errorTime keeps the time of the first read error of this thread and
                            // is not reset, so any read error more than 5 seconds after it calls
                            // reconnect(). Example: first error at t and another at t+6000 ms:
                            // 6000 > 5000, so reconnect() runs.
                            if (errorTime == null) errorTime = System.currentTimeMillis();
                            Log.e("w4s:ConnectionService", "w4s:ConnectionService listener: error on BufferedReader.read: socket or input stream closed? " + err.getClass().getSimpleName());
                            String msg = err.getMessage();
                            if (msg != null && msg.length() > 0) {
                                Log.e("w4s:ConnectionService", "w4s:ConnectionService listener: errormessge from read: " + msg);
                            }
                            err.printStackTrace();
                            if ((System.currentTimeMillis() - errorTime > 5000)) {
                                Log.e("w4s:ConnectionService", "w4s:ConnectionService listener: all errors for over 5 Seconds! Rebuild socket!");
                                reconnect();
                            }
                        }
                        // Any data counts as a sign of life: it enables ping spacing in the sender
                        // and resets the unanswered counter.
                        if (bytesRead > 0) {
                            dataReceived = true;
                            unansweredCount = 0;
                        } else if (hadError) {
                            // After a read error there is no pause; the next pass reads again or,
                            // with an unusable socket, asks for a reconnect.
                            continue;
                        } else if (isNetworkAvailable()) {
                            try {
                                sleep(250);
                            } catch (InterruptedException e) {
                                terminated = true;
                            }
                            continue;
                        } else {
                            try {
                                if (socket != null && !socket.isClosed()) socket.close();
                            } catch (Throwable closeErr) {
                                Log.e("w4s:ConnectionService", "w4s:ConnectionService listener: 0 bytes read, no internet connection. Error closing socket: " + closeErr.getClass().getSimpleName());
                                closeErr.printStackTrace();
                            }
                            try {
                                sleep(250);
                            } catch (InterruptedException e) {
                                terminated = true;
                            }
                            continue;
                        }
                        try {
                            answer = new String(buffer, 0, bytesRead);
                            // Frames end with '*', two uppercase hex digits and CRLF, and
                            // splitting removes that trailer. Example: "$A*1F\r\n$B*2C\r\n" yields
                            // "$A" and "$B".
                            answers = answer.split("\\*[0-9A-F]{2}\r\n");
                            for (String ansOnce : answers) {
                                if (ansOnce != null && ansOnce.length() != 0) {
                                    // the message the answer belongs to: ping if the sender has no message
                                    GateMessage stillToAck = (sender != null ? sender.lastMessage : null);
                                    // When the sender holds no message, the answer is attributed
                                    // to the ping.
                                    if (sender != null && stillToAck == null) stillToAck = createPingMessage();
                                    {
                                        try {

                                            // Each frame is broadcast locally with action
                                            // com.dalvolio.pna.tcpreceive, carrying the trimmed
                                            // text and, when the sender has a message, its id,
                                            // text and date.
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction("com.dalvolio.pna.tcpreceive");
                                            sendIntent.putExtra("comes", ansOnce.trim());
                                            if (sender.lastMessage != null) {
                                                sendIntent.putExtra("out_id", sender.lastMessage.id);
                                                sendIntent.putExtra("out_text", sender.lastMessage.text);
                                                sendIntent.putExtra("out_date", sender.lastMessage.date);
                                            }
                                            try {
                                                if (sender != null && sender.lastMessage != null)
                                                    sendIntent.putExtra("outMessageId", sender.lastMessage.id);
                                            } catch (Throwable err) {
                                                err.printStackTrace();
                                            }
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(sendIntent);

                                        } catch (Throwable error) {
                                            Log.e("w4s:ConnectionService", "w4s:ConnectionService listener on receive error: tcpreceive broadcast failed:  " + error.getClass().getSimpleName());
                                            error.printStackTrace();
                                        }
                                    }
                                    try {
                                        Log.w("w4s:ConnectionService", "w4s:ConnectionService received from server: " + ansOnce.trim());
                                        // && binds tighter than ||, so a frame starting with
                                        // $FRERR always takes this path and one starting with
                                        // $FRRET only when the pending message has id -1. After 3
                                        // seconds, during which this listener reads nothing, the
                                        // sender is released only if it still holds a message with
                                        // the same text; such frames never reach the handler.
                                        if (stillToAck.id == -1 && ansOnce.startsWith("$FRRET") || ansOnce.startsWith("$FRERR")) {
                                            Thread.sleep(3000);
                                            if (sender != null && sender.lastMessage != null && sender.lastMessage.text != null && sender.lastMessage.text.equals(stillToAck.text)) {
                                                sender.onAnswered();
                                            }
                                            continue;
                                        }

                                        // All other frames go to the handler together with the
                                        // message they answer; the handler reports answers back
                                        // through the ConnectionListener built in
                                        // createGateHandler().
                                        createGateHandler().onReceived(ansOnce.trim(), stillToAck);
                                    } catch (Throwable err) {
                                        Log.e("w4s:ConnectionService", "w4s:ConnectionService error on sending received message to GpsGateMessageHandler: " + err.getClass().getSimpleName());
                                        err.printStackTrace();
                                    }
                                }
                            }
                        } catch (Throwable reading) {
                            Log.e("w4s:ConnectionService", "w4s:ConnectionService error on getting msg from buffer or splitting multiple msgs: " + reading.getClass().getSimpleName());
                            reading.printStackTrace();
                        }
                    } catch (Throwable unexpected) {
                        // any other error ends the listener
                        break;
                    }
                }
                Log.w("w4s:ConnectionService", "w4s:ConnectionService listener thread terminates.");
            }
        };

        try {
            listenerThread.start();
        } catch (Throwable err) {
            Log.e("w4s:ConnectionService", "w4s:ConnectionServicestartListen: error on listener.start(): " + err.getClass().getSimpleName());
            err.printStackTrace();
        }
    }

    /**
     * Starts the sending thread unless a live one exists or the service is shutting down. The
     * thread loops: take the current or next message, or a ping when due, write it as one line,
     * then wait up to 5 seconds unless stopWaiting is set by an answer, a new message or a new
     * socket.
     */
    public void startSender() {
        if (sender != null && sender.isAlive() && !sender.isInterrupted()) {
            Log.w("w4s:ConnectionService", "w4s:ConnectionService startSender: sender already running!");
            return;
        }
        if (!isActive || shuttingDown) {
            Log.w("w4s:ConnectionService", "w4s:ConnectionService startSender: no sending after shutdown!");
            return;
        }

        sender = new SenderThread() {
            private boolean terminated = false;

            @Override
            public void onAnswered() {
                super.onAnswered();
                if (lastMessage == null && pingMessage != null) {
                    pingMessage.sendCount = 0;
                }
                lastMessage = null;
                stopWaiting = true;
            }

            @Override
            public void run() {
                while (!terminated && !isInterrupted() && isActive && !shuttingDown && sender != null) {
                    // Only logged; no action follows.
                    if (this != sender) {
                        Log.e("w4s:ConnectionService", "w4s:ConnectionService double thread?! I am not sender!");
                    }
                    // Without a socket nothing is sent and the 5-second wait runs.
                    if (socket == null) {
                        Log.v("w4s:ConnectionService", "w4s:ConnectionService sender cannot try to send without socket.");
                        stopWaiting = false;
                    } else {
                        // A message stays in lastMessage until it is answered, so the same message
                        // is written again after each wait; only an empty slot fetches a new one.
                        if (lastMessage == null) {
                            GateMessage nowToSend = null;
                            try {
                                nowToSend = getNextSending();
                            } catch (Throwable err) {
                                Log.e("w4s:ConnectionService", "w4s:ConnectionService error in getNextSending: " + err.getClass().getSimpleName());
                                err.printStackTrace();
                            }

                            if (nowToSend != null)
                                lastMessage = nowToSend;
                        }
                        GateMessage toSend = lastMessage;

                        if (toSend == null) {
                            // Nothing to send and no reason to stay connected: the socket is
                            // closed and the thread checks again after 5 seconds; an IOException
                            // from close is rethrown and ends this thread, and a new one starts
                            // with the next socket or watchdog run.
                            if (!canSendPing()) {
                                Log.w("w4s:ConnectionService", "w4s:ConnectionService sendThread: unscharf + no msg + app not visible. Do NOT send ping, close Socket!");
                                try {
                                    socket.close();
                                } catch (IOException err) {
                                    throw new RuntimeException(err);
                                }
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException interrupt) {
                                    terminated = true;
                                }
                                continue;

                            }
                            long lastDbTime = -1;
                            try {
                                // An unreadable time is taken as 0, which makes the gap huge and
                                // leads to a ping.
                                lastDbTime = getDb().getLong("w4f_last_gate_incoming", -1L);
                            } catch (Throwable err) {
                                Log.e("w4s:ConnectionService", "w4s:ConnectionService nothing to send. Error on reading w4f_last_gate_incoming for ping wait cycle..");
                                lastDbTime = 0;
                            }
                            long millisSinceIncoming = System.currentTimeMillis() - lastDbTime;
                            long millisSinceStart = System.currentTimeMillis() - startTime;
                            long pingDelayMillis = getPingIntervalMs();
                            // Ping spacing: with data received on this socket and gate input
                            // within the interval, no ping is sent; otherwise a ping goes out.
                            // Example with 62000 ms: input 40 s ago gives no ping, 70 s ago gives
                            // one; right after a reconnect dataReceived is false, so a ping is
                            // sent at once.
                            if (millisSinceIncoming < pingDelayMillis && dataReceived) {
                                // We do not send ping if within the ping time frame
                            } else {
                                if (millisSinceIncoming >= pingDelayMillis) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService nothing to send in db. Waiting time of " + pingDelayMillis + " is up. Send _Ping now.");
                                } else {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService nothing to seind in db. Service was (re)started shortly (" + millisSinceStart + "ms ago). Send _Ping without waiting to establish connection fast.");
                                }

                                toSend = createPingMessage();
                            }
                        }

                        // Nothing due: wait the full 5 seconds and check again.
                        if (toSend == null || toSend.text == null || toSend.text.length() == 0) {
                            stopWaiting = false;
                            Log.v("w4s:ConnectionService", "w4s:ConnectionService sender: nothing to send.. waiting for ping timeout.");
                        } else {
                            // the gate id placeholder is replaced right before sending, and the frame's checksum taken anew
                            if (toSend.text.contains("_#gateid#_")) toSend.text = MessageEncoder.frameCommand(toSend.text.substring(0, toSend.text.lastIndexOf('*')).replace("_#gateid#_", getGateId()));

                            // Too many unanswered sends: ask for a new socket instead of writing;
                            // reconnect() resets the counter when it proceeds to a build.
                            if (unansweredCount >= maxUnansweredSends) {
                                Log.e("w4s:ConnectionService", "w4s:ConnectionService sender: " + toSend.describe() + " was send " + unansweredCount + " times without answer. Assume socket is disconnected. Make new socket.");
                                reconnect();
                            } else { // messages can be send:

                                try {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService now sending " + (toSend.id < 0 ? "state from MainService" : "Msg from DB") + toSend.describe() + "..");
                                    // The writer is not closed, since closing it would close the
                                    // socket's output stream; println appends the platform line
                                    // separator after the text.
                                    PrintWriter outWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), false);
                                    outWriter.println(toSend.text);
                                    outWriter.flush();
                                    // A message that needs an answer raises the unanswered count
                                    // and waits. One that needs none is deleted from the queue at
                                    // once if it has a database id (0 or more), and the sender
                                    // moves on without waiting.
                                    if (toSend.needsAnswer()) {
                                        unansweredCount++;
                                        stopWaiting = false;
                                    } else {
                                        Log.w("w4s:ConnectionService", "w4s:ConnectionService sender: " + toSend.describe() + " does NOT need answer. Continue without waiting 5 seconds!");
                                        try {
                                            if (toSend.id < 0) {
                                                Log.e("w4s:ConnectionService", "w4s:ConnectionService sender: could not delete no-ack message from db it has no id!");
                                            } else {
                                                getDb().deleteFromSendById(toSend.id);
                                            }
                                        } catch (Throwable err) {
                                            Log.e("w4s:ConnectionService", "w4s:ConnectionService sender: could not delete no-ack message from db: " + toSend.describe() + ".. id=" + toSend.id);
                                            Log.e("w4s:ConnectionService", "w4s:ConnectionService sender: db delete error was: " + err.getClass().getSimpleName());
                                            err.printStackTrace();
                                        }
                                        sender.lastMessage = null;
                                        stopWaiting = true;
                                    }
                                    // PrintWriter does not throw on write errors, so checkError()
                                    // is tested and turned into an exception for the log; the send
                                    // counter rises only after a clean write.
                                    if (outWriter.checkError()) {
                                        throw new IOException("PrintWriter.println checkError = true.");
                                    } else {
                                        Log.d("w4s:ConnectionService", "w4s:ConnectionService sender success. No error. Awaiting reply from gate");
                                        if (lastMessage != null) lastMessage.sendCount++;
                                        else if (pingMessage != null) pingMessage.sendCount++;
                                    }
                                } catch (Throwable err) {
                                    Log.e("w4s:ConnectionService", "w4s:ConnectionService sender: exception on sending: " + err.getClass().getSimpleName());
                                    String msg = err.getMessage();
                                    if (msg != null && msg.length() > 0) {
                                        Log.e("w4s:ConnectionService", "w4s:ConnectionService sender: exception msg: " + msg);
                                    }
                                    err.printStackTrace();
                                }
                            }
                        }
                    }
                    // The wait is 20 steps of 250 ms, up to 5 seconds, ended early by stopWaiting,
                    // an interrupt or an inactive service.
                    if (!stopWaiting) {
                        Log.v("w4s:ConnectionService", "w4s:ConnectionService sender: now waiting 5sec (if nothing happens)");
                        for (int i = 0; i < 20; i++) {
                            if (!terminated && !isInterrupted() && isActive && !stopWaiting) {
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException interrupt) {
                                    terminated = true;
                                    break;
                                }
                            } else {
                                if (stopWaiting) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService sender: terminating 5sec wait: stopWaiting was called");
                                } else if (!isActive) {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService sender: terminating 5sec wait: service has stopped.");
                                } else {
                                    Log.d("w4s:ConnectionService", "w4s:ConnectionService sender: terminating 5sec wait: interrupt has been called.");
                                }
                                break;
                            }
                        }
                    }
                }
                Log.w("w4s:ConnectionService", "w4s:ConnectionService send thread terminates.");
            }
        };
        sender.start();
        Log.d("w4s:ConnectionService", "w4s:ConnectionService new socket: sender starts.");
    }


    /**
     * Each bind clears a pending shutdown, starts loading the database, whose callback starts
     * work, schedules the watchdog and records the caller name, then returns the LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("w4s:ConnectionService", "w4s:ConnectionService onBind.");
        shuttingDown = false;
        registerFinishReceiver();
        // The start time is kept across binds until killService() clears it.
        if (startTime == 0) startTime = System.currentTimeMillis();
        getDb(); // load db. Once loaded, we reconnect or startWorking().
        getMainHandler();

        try {
            startWorking();
        } catch (Throwable err) {
            Log.e("w4s:ConnectionService", "w4s:ConnectionService onBind. Error on StartWorking(): " + err.getClass().getSimpleName());
            err.printStackTrace();
        }

        try {
            // The caller name is optional; a bind without it still works and is only logged.
            if (intent != null && intent.hasExtra("caller")) {
                String from = intent.getStringExtra("caller");
                if (from != null && from.length() > 0) {
                    if (!callers.contains(from)) {
                        callers.add(from);
                        Log.d("w4s:ConnectionService", "w4s:ConnectionService new bind from " + from);
                    }
                } else {
                    Log.w("w4s:ConnectionService", "w4s:ConnectionService onBind no caller :(");
                }
            } else {
                Log.w("w4s:ConnectionService", "w4s:ConnectionService onBind no caller :(");
            }
        } catch (Throwable err) {
            Log.e("w4s:ConnectionService", "w4s:ConnectionService onBind: error checking caller.. service is still correctly bound!");
        }

        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("w4s:ConnectionService", "w4s:ConnectionService onConfigurationChanged");
    }

    /**
     * Starts the database bind early and records the creation time; the TelephonyManager is
     * fetched here directly, without the isActive check of getTelephonyManager().
     */
    @Override
    public void onCreate() {
        super.onCreate();
        getDb(); // load db. Once bound, onServiceConnected() reconnects or calls startWorking().
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        startTime = System.currentTimeMillis();
        Log.d("w4s:ConnectionService", "w4s:ConnectionService onCreate finished: " + toString());
    }

    /**
     * Tears down through killService() before the platform's own cleanup.
     */
    @Override
    public void onDestroy() {
        killService();

        Log.d("w4s:ConnectionService", "w4s:ConnectionService onDestroy finished: " + toString());

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("w4s:ConnectionService", "w4s:ConnectionService onLowMemory");
    }

    /**
     * Reached because onUnbind() returns true; repeats onBind()'s revival steps, but neither
     * registers the FINISH receiver nor sets the start time.
     */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        shuttingDown = false;
        getDb();
        try {
            startWorking();
        } catch (Throwable err) {
            Log.e("w4s:ConnectionService", "w4s:ConnectionService onBind. Error on StartWorking(): " + err.getClass().getSimpleName());
            err.printStackTrace();
        }

        Log.d("w4s:ConnectionService", "w4s:ConnectionService onRebind.");
        try {
            if (intent != null && intent.hasExtra("caller")) {
                String from = intent.getStringExtra("caller");
                if (from != null && from.length() > 0 && !callers.contains(from)) {
                    callers.add(from);
                    Log.d("w4s:ConnectionService", "w4s:ConnectionService rebind from " + from);
                }
            } else {
                Log.w("w4s:ConnectionService", "w4s:ConnectionService onRebind no caller :(");
            }
        } catch (Throwable err) {
            Log.e("w4s:ConnectionService", "w4s:ConnectionService onBind: error checking caller.. service is still correctly bound!");
        }

        Log.d("w4s:ConnectionService", "w4s:ConnectionService onRebind");
    }

    /**
     * Only removes the caller name; no teardown happens here.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        Log.d("w4s:ConnectionService", "w4s:ConnectionService onUnbind.");
        try {
            if (intent != null && intent.hasExtra("caller")) {
                String from = intent.getStringExtra("caller");
                if (from != null && from.length() > 0) {
                    callers.remove(from);
                    Log.d("w4s:ConnectionService", "w4s:ConnectionService class " + from + " unbound connection service");

                }
            } else {
                Log.w("w4s:ConnectionService", "w4s:ConnectionService onUnbind no caller :(");
            }
        } catch (Throwable err) {
            Log.e("w4s:ConnectionService", "w4s:ConnectionService onBind: error checking caller.. service is still correctly bound!");
        }
        return true; // onRebind() will be called on next bind().
    }

    /**
     * Thread type through which the binder and listener reach the sender's state: lastMessage
     * holds the message awaiting an answer and is null when only the ping is in play, and
     * stopWaiting ends the sender's 5-second wait.
     */
    abstract static class SenderThread extends Thread {
        protected GateMessage lastMessage = null;
        protected boolean stopWaiting = false;

        /**
         * Hook called on an answer; the sender built in startSender() overrides it.
         */
        public void onAnswered() {
        }
    }


    /**
     * Handed to bound clients: a liveness check that also repairs the watchdog, the start time,
     * and three signals that wake or release the sender. The three signal methods throw
     * IllegalStateException once shutdown has begun.
     */
    public class LocalBinder extends Binder {
        /**
         * Counts checkActive() calls during shutdown; reset when the third call revives the
         * service.
         */
        public int checkCount = 0;

        /**
         * Returns true only when the watchdog's latest planned run is under 33 seconds old;
         * otherwise it reschedules the watchdog and returns false. A null caller name or a dead
         * binder throws.
         */
        public boolean checkActive(String whoIsTheChecker) {
            if (whoIsTheChecker == null) {
                Log.e("w4s:ConnectionService", "w4s:ConnectionService checkActive whoIsTheChecker is null.. throw IllegalArgumentException.");
                throw new IllegalArgumentException("checkActive Who is the checker? Show yourself pirate!");
            }
            Log.d("w4s:ConnectionService", "w4s:ConnectionService checkActive called from: " + whoIsTheChecker);
            // isBinderAlive() is the Binder's own liveness check.
            if (!isBinderAlive()) {
                Log.e("w4s:ConnectionService", "w4s:ConnectionService Binder not alive. Throw Exception");
                throw new IllegalStateException("Binder is not alive");
            }
            // During shutdown the first two calls throw; the third is taken as a sign that a
            // client is still alive and undoes the shutdown. Example: calls one and two throw
            // IllegalStateException, call three clears shuttingDown, sets isActive and reconnects.
            if (shuttingDown) {
                if (checkCount < 2) {
                    checkCount++;
                    Log.e("w4s:ConnectionService", "w4s:ConnectionService Service has received shutdown. Throw Exception");
                    throw new IllegalStateException("Service has received shutdown signal");
                } else {
                    Log.e("w4s:ConnectionService", "w4s:ConnectionService Service isShutdownUpdate is true but ui seems to be alive it keeps sending checkActive (3x or more). Restart!");
                    checkCount = 0;
                    shuttingDown = false;
                    isActive = true;
                    reconnect();
                }
            }
            // A bound client asking means the service must be active, so isActive is forced back
            // on.
            if (!isActive) {
                Log.w("w4s:ConnectionService", "w4s:ConnectionServicecheckActive: active = false. This must never be if service is still bound! Set to true.");
                isActive = true;
            }
            if (finishReceiver == null) {
                Log.w("w4s:ConnectionService", "w4s:ConnectionService finishReceiver found not working!");
                registerFinishReceiver();
            }
            if (mainChecker != null) {

                Log.d("w4s:ConnectionService", "w4s:ConnectionService checkActive: mainChecker task next execution: " + mainChecker.scheduledExecutionTime());

                Log.d("w4s:ConnectionService", "w4s:ConnectionService checkActive: mainChecker system time millis : " + System.currentTimeMillis());

                // scheduledExecutionTime() is the planned time of the latest run; with a 30-second
                // period, 33 seconds or more means a run was missed. Example: planned 40 s ago
                // gives 40000, so the timer is cancelled and replaced, since a cancelled Timer
                // cannot take the new task.
                if (System.currentTimeMillis() - mainChecker.scheduledExecutionTime() < 33000) {
                    Log.d("w4s:ConnectionService", "w4s:ConnectionService checkActive: mainChecker seems to be running ok: last execution as less than 33sec agp");
                    return true;// ok.
                } else {
                    Log.w("w4s:ConnectionService", "w4s:ConnectionService checkActive: mainChecker task seems to have stopped. Reschedule..");
                    mainChecker = null;
                    try {
                        timer.cancel();
                    } catch (Throwable err) {
                        Log.e("w4s:ConnectionService", "w4s:ConnectionService error on mainCheckTimer.cancel(): " + err.getClass().getSimpleName() + ". Timer will now be recreated");
                    }

                    timer = new Timer();
                }


            }
            // Also reached when no watchdog existed; startWorking() schedules one and false is
            // returned.
            if (mainChecker == null) {
                Log.d("w4s:ConnectionService", "w4s:ConnectionService checkActive: mainChecker is now restarting.");
                startWorking();
            }
            return false;
        }

        /**
         * Time recorded on creation or first bind; 0 after killService().
         */
        public long getStartTime() {
            return startTime;
        }

        /**
         * Makes the sender act now: with no live sender it starts one, and then a listener if none
         * runs; a sender holding a priority 1 message is left alone; otherwise its current message
         * is dropped and its wait ended so it fetches again, where the status from W4sMainService
         * comes first.
         */
        public void signalSend() {
            if (shuttingDown) {
                throw new IllegalStateException("Service has received shutdown signal");
            }
            try {
                // The listener check sits inside this branch, so it only runs when the sender was
                // missing.
                if (sender == null || !sender.isAlive()) {

                    Log.w("w4s:ConnectionService", "w4s:ConnectionService sendEmergency.. no sender running! Staring..");
                    startSender();
                    if (listenerThread == null || !listenerThread.isAlive()) {

                        Log.w("w4s:ConnectionService", "w4s:ConnectionService sendEmergency.. no listener running! Staring..");
                        startListener();
                    }
                } else if (sender.lastMessage != null && sender.lastMessage.priority == 1) {
                    Log.w("w4s:ConnectionService", "w4s:ConnectionService sendEmergeny: sender is already sending SOS priority message.. no op.");
                } else {
                    sender.lastMessage = null;
                    sender.stopWaiting = true;
                }
            } catch (Throwable err) {
                Log.e("w4s:ConnectionService", "w4s:ConnectionService error on sendEmergency: " + err.getClass().getSimpleName());
                err.printStackTrace();
            }
        }

        /**
         * Forwarded from the handler's onAnswered(); releases the sender's current message.
         */
        public void signalAnswered() {
            if (shuttingDown) {
                throw new IllegalStateException("Service has received shutdown signal");
            }
            if (sender != null) {
                try {
                    Log.d("w4s:ConnectionService", "w4s:ConnectionService signalAnswered: call sender.onAnswered().");
                    sender.onAnswered();
                } catch (Throwable err) {
                    Log.e("w4s:ConnectionService", "w4s:ConnectionService signalAnswered: error: " + err.getClass().getSimpleName());
                    err.printStackTrace();
                }
            }
        }

        /**
         * Wakes the sender only when its slot is empty; a held message keeps the new one queued
         * until it is answered.
         */
        public void signalNewMessage() {
            if (shuttingDown) {
                throw new IllegalStateException("Service has received shutdown signal");
            }
            if (sender != null && sender.lastMessage == null) {// lastMessage null means the sender only has the ping
                Log.d("w4s:ConnectionService", "w4s:ConnectionService signalNewMessage: sender has only ping, stop waiting and load from db..");
                sender.stopWaiting = true;
            } else {
                Log.w("w4s:ConnectionService", "w4s:ConnectionService signalNewMessage: sender alread has (non _Ping) message to send. No operation. Msg will be send when current one is ansered by server.");
            }
        }

    }
}
