package standin;

import com.evdevik.android.taxi.driver.driver_utils.MD5;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the taxi company's HTTP backend, which can't be had here: every {@code *.faces} /
 * {@code .jsp} endpoint the app calls, under whatever host name the app writes ({@code stubs/hosts}
 * maps them all to 127.0.0.1). HTTPS on 443 with the self-signed {@code stubs/standin.jks}, plain
 * HTTP on 80 and 9090. Answers by endpoint (the last path segment, or {@code module.action} for
 * {@code /?module=X&action=Y}) whatever the host, from an in-memory store; each area of the app
 * registers its endpoints in its own class. Tests put data in through the calls below.
 */
public final class Backend {

    /** One request as the handlers see it. */
    public static final class Request {
        public final String method, path, endpoint;
        public final Map<String, String> params = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        Request(String method, String path, String endpoint) {
            this.method = method;
            this.path = path;
            this.endpoint = endpoint;
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public int intParam(String name, int def) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** Answers one endpoint: a JSONObject or JSONArray (sent as JSON), a String, or bytes. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static Backend instance;
    private final Map<String, Handler> handlers = new HashMap<>();
    /** Every request received, newest last, so tests can see what the app sent. */
    public final List<Request> requests = new ArrayList<>();

    /** Drivers by phone number, each in the JSON shape {@code entity.Driver} reads. */
    public final Map<String, JSONObject> drivers = new LinkedHashMap<>();
    private int nextId = 1000;

    /** Starts the stand-in once per run and answers it; later calls return the running one. */
    public static synchronized Backend start() {
        if (instance == null) {
            Backend backend = new Backend();
            BackendAccounts.register(backend);
            BackendRegister.register(backend);
            BackendWallet.register(backend);
            BackendUserCenter.register(backend);
            BackendHistory.register(backend);
            BackendPinche.register(backend);
            BackendDuty.register(backend);
            BackendSettings.register(backend);
            BackendChat.register(backend);
            BackendOrders.register(backend);
            backend.listen();
            instance = backend;
        }
        return instance;
    }

    public synchronized void on(String endpoint, Handler handler) {
        handlers.put(endpoint, handler);
    }

    /** The handler answering this endpoint, for a test that answers it otherwise a while. */
    public synchronized Handler handler(String endpoint) {
        return handlers.get(endpoint);
    }

    public synchronized int newId() {
        return nextId++;
    }

    /** Adds a driver who can log in with this phone and password; returns its record to fill in. */
    public synchronized JSONObject addDriver(String phone, String password) {
        JSONObject driver = new JSONObject();
        try {
            driver.put("id", newId());
            driver.put("username", phone);
            driver.put("password", MD5.makeMD5Str(password));
            driver.put("realName", "司机" + phone.substring(phone.length() - 4));
            driver.put("status", "1");
            driver.put("zcService", true);
            driver.put("pcService", true);
            driver.put("czService", true);
            driver.put("djService", true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        drivers.put(phone, driver);
        return driver;
    }

    public synchronized JSONObject driverById(int id) {
        for (JSONObject driver : drivers.values()) {
            if (driver.optInt("id") == id) {
                return driver;
            }
        }
        return null;
    }

    public static JSONObject result(String result) {
        return json("Result", result);
    }

    /** A JSON object from key, value pairs. */
    public static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    public static JSONArray array(List<?> items) {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.put(item);
        }
        return array;
    }

    private void listen() {
        try {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            char[] password = "standin".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/standin.jks"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            serve(https);
            serve(HttpServer.create(new InetSocketAddress(loopback, 80), 50));
            serve(HttpServer.create(new InetSocketAddress(loopback, 9090), 50));
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    private void serve(HttpServer server) {
        server.createContext("/", this::answer);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private void answer(HttpExchange exchange) {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Request request = parse(exchange);
            Handler handler;
            synchronized (this) {
                requests.add(request);
                handler = handlers.get(request.endpoint);
            }
            Object answer = null;
            if (handler != null) {
                synchronized (this) {
                    answer = handler.handle(request);
                }
            }
            if (answer == null) {
                status = 404;
                out = "not found".getBytes("UTF-8");
            } else if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = "application/octet-stream";
            } else {
                if (answer instanceof String && ((String) answer).startsWith("<")) {
                    type = "text/html; charset=utf-8";
                }
                out = answer.toString().getBytes("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = String.valueOf(e).getBytes();
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static Request parse(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        Map<String, String> params = new LinkedHashMap<>();
        addParams(params, query);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            addParams(params, body.toString("UTF-8"));
        }
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        if (params.containsKey("module") && params.containsKey("action")) {
            endpoint = params.get("module") + "." + params.get("action");
        }
        Request request = new Request(exchange.getRequestMethod(), path, endpoint);
        request.params.putAll(params);
        request.body = body.toByteArray();
        return request;
    }

    private static void addParams(Map<String, String> params, String query) throws Exception {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }
}
