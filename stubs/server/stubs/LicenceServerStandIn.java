// Stand-in for the licence and settings server (admin.licensing.example): it always refuses.
// Plain HTTP on 127.0.0.1. The app's URL stays as written: a run points the JVM's http.proxyHost and
// http.proxyPort at this server, and every form posted to it is printed and answered with a refusal.
// Run: LicenceServerStandIn <port>
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceServerStandIn implements Closeable {

    public static final String REFUSAL = "NOT registered";

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public LicenceServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5);
        server.createContext("/", exchange -> {
            String form;
            try (InputStream in = exchange.getRequestBody()) {
                form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form;
            requests.add(request);
            System.out.println("licence server <- " + request);
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** method, URI and form of each request received */
    public List<String> requests() {
        return requests;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LicenceServerStandIn s = new LicenceServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("licence server stand-in on 127.0.0.1:" + s.getPort());
    }
}
