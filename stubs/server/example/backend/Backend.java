// Stand-in for the ride-hailing backend (https://backend.example/dispatch/api.driver.do) and its image hosts
// (https://api.example/..., https://api.rides.example/...): one HTTPS server answering from its in-memory State.
package example.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class Backend {
    public State state = new State();
    private HttpsServer server;

    /** Listens on the given port of the address that the hosts file gives the backend's hostname. */
    public Backend start(int port, SSLContext ssl) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("backend.example"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String type = "application/json";
        int status = 200;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            if ("POST".equals(exchange.getRequestMethod()) && "backend.example".equals(host)) {
                synchronized (state) {
                    body = api(exchange).toString().getBytes(StandardCharsets.UTF_8);
                    status = state.status;
                }
            } else {
                String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
                body = state.files.get(path);
                type = "image/png";
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = new JSONObject().toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject api(HttpExchange exchange) throws Exception {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = auth.substring(auth.indexOf(' ') + 1);
        byte[] raw = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        JSONObject request;
        Map<String, byte[]> files = new HashMap<>();
        if (contentType.startsWith("multipart/form-data")) {
            request = new JSONObject();
            Multipart.parse(raw, contentType.substring(contentType.indexOf("boundary=") + 9), request, files);
        } else {
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
            request = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        }
        return state.call(token, request, files);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
