// Stand-in for the gym's app server, which can't be had: a small working replacement for tests and
// the start example. The API listens over HTTPS (key for localhost in localhost.p12), the upload
// host over plain HTTP; every answer is computed from one in-memory Store.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    /** An endpoint: returns the value of result.data, or throws Failure for an error status. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    public static class Failure extends Exception {
        public final int status;

        public Failure(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    public final Store store;
    /** Paths of the API requests received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private HttpsServer api;
    private HttpServer files;

    private StubServer(Store store) throws Exception {
        this.store = store;
        UsersApi.register(this);
        ImagesApi.register(this);
        CoachesApi.register(this);
        MembersApi.register(this);
        LessonsApi.register(this);
        NoticesApi.register(this);
        TriesApi.register(this);
        GymApi.register(this);
        WorksApi.register(this);
        PackagesApi.register(this);
    }

    public static StubServer start() throws Exception {
        StubServer server = new StubServer(Store.load("stubs/server/seed.json"));
        server.listen();
        return server;
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** The API base URL, to be set as ApiClient.baseUrl. */
    public String apiBase() {
        return "https://localhost:" + api.getAddress().getPort();
    }

    /** The plain upload host; images and files are served under it, so its path is "/". */
    public String fileBase() {
        return "http://127.0.0.1:" + files.getAddress().getPort() + "/";
    }

    public void stop() {
        api.stop(0);
        files.stop(0);
    }

    private void listen() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(context));
        api.createContext("/", this::serveApi);
        api.setExecutor(Executors.newFixedThreadPool(4));
        api.start();
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", this::serveFile);
        files.setExecutor(Executors.newFixedThreadPool(2));
        files.start();
    }

    private void serveApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        Handler handler = routes.get(path);
        int status = 200;
        String body = "";
        try {
            if (handler == null)
                throw new Failure(404);
            synchronized (store) {
                Request request = new Request(this, params, sessionAdmin(exchange));
                if (request.admin == null && !path.equals("/users/Login"))
                    throw new Failure(401);
                Object data = handler.handle(request);
                if (request.newSession != null)
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + request.newSession + "; Path=/");
                body = new JSONObject().put("result", new JSONObject().put("data", data == null ? JSONObject.NULL : data)).toString();
            }
        } catch (Failure failure) {
            status = failure.status;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
        }
        send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** The upload host: a multipart POST stores a file under its key; GET serves stored files. */
    private void serveFile(HttpExchange exchange) throws IOException {
        try {
            serveFileOrFail(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", new byte[0]);
        }
    }

    private void serveFileOrFail(HttpExchange exchange) throws Exception {
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        byte[] answer = new byte[0];
        String type = "text/plain";
        synchronized (store) {
            if (exchange.getRequestMethod().equals("POST")) {
                status = ImagesApi.receive(store, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                String key = exchange.getRequestURI().getPath().substring(1);
                answer = store.files.get(key);
                if (answer == null) {
                    status = 404;
                    answer = new byte[0];
                } else {
                    type = key.endsWith(".apk") ? "application/vnd.android.package-archive"
                            : key.endsWith(".mp4") ? "video/mp4" : "image/png";
                }
            }
        }
        send(exchange, status, type, answer);
    }

    private Integer sessionAdmin(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies == null)
            return null;
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("session"))
                return sessions.get(pair[1]);
        }
        return null;
    }

    String openSession(int adminId) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, adminId);
        return id;
    }

    void closeSessions(int adminId) {
        sessions.values().removeIf(id -> id == adminId);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }
}
