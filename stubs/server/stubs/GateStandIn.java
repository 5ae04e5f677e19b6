// Stand-in for the gate, the alarm centre (a server that commands devices; not rebuilt here).
// Plain TCP on 127.0.0.1: prints each line a device sends, answers each $FRCMD with $FRRET
// (checksum in upper-case hex), and sends a chat to the device on request.
// Run: GateStandIn <port>; each line typed on standard input goes to the device as a chat.
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GateStandIn implements Closeable {

    private final ServerSocket server;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile Socket device;
    private volatile String deviceId = "0";

    public GateStandIn(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "gate-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** the lines received so far, without their line ends */
    public List<String> received() {
        return received;
    }

    public boolean isDeviceConnected() {
        return device != null && !device.isClosed();
    }

    /** sends a chat text to the connected device, framed as the gate does */
    public void sendChat(String text) throws IOException {
        int len = text.getBytes(StandardCharsets.UTF_8).length;
        send("FRCMD," + deviceId + ",_ReceiveChatText,,{" + len + "}" + text);
    }

    /** sends a command to the connected device (e.g. SOS_DONE when the centre has handled an alarm) */
    public void sendCommand(String command) throws IOException {
        send("FRCMD," + deviceId + "," + command);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                device = s;
                Thread t = new Thread(() -> serve(s), "gate-device");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                received.add(line);
                System.out.println("gate <- " + line);
                if (line.startsWith("$FRCMD,")) {
                    String[] parts = line.substring(1, line.lastIndexOf('*') > 0 ? line.lastIndexOf('*') : line.length()).split(",", 4);
                    if (parts.length >= 3) {
                        deviceId = parts[1];
                        send("FRRET," + parts[1] + "," + parts[2]);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("gate: device gone (" + e.getMessage() + ")");
        }
    }

    /** sends a line (without $ and checksum) to the connected device, e.g. a command */
    private synchronized void send(String body) throws IOException {
        Socket s = device;
        if (s == null) {
            throw new IOException("no device connected");
        }
        int sum = 0;
        for (byte b : body.getBytes(StandardCharsets.UTF_8)) {
            sum ^= b;
        }
        String line = "$" + body + "*" + String.format("%02X", sum & 0xff) + "\r\n";
        System.out.print("gate -> " + line);
        OutputStream out = s.getOutputStream();
        out.write(line.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
        Socket s = device;
        if (s != null) {
            s.close();
        }
    }

    public static void main(String[] args) throws IOException {
        GateStandIn gate = new GateStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 30175);
        System.out.println("gate stand-in listening on 127.0.0.1:" + gate.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String text;
        while ((text = console.readLine()) != null) {
            if (!text.isEmpty()) {
                gate.sendChat(text);
            }
        }
    }
}
