// Stand-in for the game's API server and the event-manager server: a small JDK
// HttpServer on 127.0.0.1 used by the tests and the start command. Not the real servers.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;

    // All state below is guarded by "this".
    private final Map<String, String> uids = new HashMap<String, String>();
    private int nextUid = 1001;
    private int orderSeq = 0;
    private JSONObject userSettings = new JSONObject();
    private final Deque<JSONObject> feedback = new ArrayDeque<JSONObject>();
    private final Map<String, List<Map<String, String>>> apiRequests =
            new LinkedHashMap<String, List<Map<String, String>>>();
    private final List<JSONObject> events = new ArrayList<JSONObject>();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.port = server.getAddress().getPort();
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port actually bound (useful when started on port 0). */
    public int port() {
        return port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer s = start(port);
        System.out.println("StubServer listening on http://127.0.0.1:" + s.port());
    }

    // ---- operator actions ----

    public synchronized void queueFeedback(String json) {
        feedback.addLast(parseObject(json));
    }

    public synchronized void setUserSettings(String json) {
        userSettings = parseObject(json);
    }

    public synchronized List<Map<String, String>> requests(String action) {
        List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
        List<Map<String, String>> list = apiRequests.get(action);
        if (list != null) {
            for (Map<String, String> m : list) {
                copy.add(new LinkedHashMap<String, String>(m));
            }
        }
        return copy;
    }

    public synchronized List<JSONObject> deliveries() {
        return new ArrayList<JSONObject>(events);
    }

    private static JSONObject parseObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + json, e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = readBody(ex.getRequestBody());
            System.out.println("StubServer: " + method + " " + ex.getRequestURI()
                    + (body.isEmpty() ? "" : " " + body.replace('\n', ' ').replace('\r', ' ')));
            boolean post = "POST".equals(method);
            if (post && "/api".equals(path)) {
                send(ex, 200, "application/json", api(decodeForm(body)).toString());
            } else if (post && "/events".equals(path)) {
                JSONObject in;
                try {
                    in = new JSONObject(body);
                } catch (JSONException e) {
                    send(ex, 400, "application/json", errors("bad json").toString());
                    return;
                }
                send(ex, 200, "application/json", events(in).toString());
            } else if (post && "/operator/feedback".equals(path)) {
                queueFeedback(body);
                send(ex, 200, "application/json", "{\"result\":\"ok\"}");
            } else if (post && "/operator/user".equals(path)) {
                setUserSettings(body);
                send(ex, 200, "application/json", "{\"result\":\"ok\"}");
            } else {
                send(ex, 404, "application/json", errors("not found").toString());
            }
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", errors(String.valueOf(e.getMessage())).toString());
        } finally {
            ex.close();
        }
    }

    private synchronized JSONObject api(Map<String, String> f) {
        String action = f.containsKey("action") ? f.get("action") : "";
        List<Map<String, String>> list = apiRequests.get(action);
        if (list == null) {
            list = new ArrayList<Map<String, String>>();
            apiRequests.put(action, list);
        }
        list.add(f);
        try {
            JSONObject out = new JSONObject();
            if ("user".equals(action)) {
                String session = f.get("session");
                if (session == null || session.isEmpty()) {
                    return errors("session required");
                }
                String uid = uids.get(session);
                if (uid == null) {
                    uid = String.valueOf(nextUid++);
                    uids.put(session, uid);
                }
                out.put("uid", uid);
                Iterator<String> keys = userSettings.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    out.put(k, String.valueOf(userSettings.get(k)));
                }
            } else if ("log".equals(action) || "push".equals(action)) {
                out.put("result", "ok");
            } else if ("purchase".equals(action)) {
                String productId = f.get("product_id");
                String purchase = f.get("purchase");
                if (productId == null || productId.isEmpty() || purchase == null || purchase.isEmpty()) {
                    return errors("purchase required");
                }
                String orderId = productId + "-" + (++orderSeq);
                String price = f.get("price");
                out.put("order_id", orderId);
                out.put("order_url", "http://127.0.0.1:" + port + "/order?id=" + URLEncoder.encode(orderId, "UTF-8"));
                out.put("server_price", price == null || price.isEmpty() ? "0" : price);
                out.put("success", "1");
            } else {
                return errors("unknown action");
            }
            return out;
        } catch (JSONException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized JSONObject events(JSONObject in) {
        events.add(in);
        try {
            JSONArray list = in.optJSONArray("events");
            JSONObject out = new JSONObject();
            out.put("result", "ok");
            out.put("count", list == null ? 0 : list.length());
            JSONObject fb = feedback.pollFirst();
            if (fb != null) {
                Iterator<String> keys = fb.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    out.put(k, fb.get(k));
                }
            }
            return out;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject errors(String message) {
        try {
            return new JSONObject().put("errors", new JSONArray().put(message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> decodeForm(String body) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        try {
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), "UTF-8");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
