// Stand-in for the game's servers (game server and cdkey server), which can't be had here:
// a small HTTP server on 127.0.0.1 answering the requests WrapHttpsHelper makes.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class GameServer {
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> bindings = new ConcurrentHashMap<>();
    private final Map<String, String> records = new ConcurrentHashMap<>();
    public final List<Map<String, String>> payReports =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final String cdkeyToken;
    private final Map<String, String> cdkeys;
    private final Random random = new Random();
    private HttpServer server;

    public GameServer(String cdkeyToken, Map<String, String> cdkeys) {
        this.cdkeyToken = cdkeyToken;
        this.cdkeys = new ConcurrentHashMap<>(cdkeys);
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            JSONObject answer = answer(ex.getRequestURI().getPath(), parseForm(ex.getRequestBody()));
            if (answer == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] out = answer.toString().getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws Exception {
        String androidId = p.get("android_id");
        switch (path) {
            case "/bind/send_code":
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(p.get("phone"), code);
                System.out.println("SMS to " + p.get("phone") + ": " + code);
                return ok();
            case "/bind/verify_code":
                if (!p.get("code").equals(codes.get(p.get("phone")))) {
                    return fail("wrong code");
                }
                bindings.put(androidId, p.get("phone"));
                return ok();
            case "/bind/query_phone":
                return bindings.containsKey(androidId) ? ok() : fail("not bound");
            case "/record/upload":
                records.put(androidId, p.get("record"));
                return ok();
            case "/record/download":
                String record = records.get(androidId);
                return record == null ? fail("no record") : ok().put("record", record);
            case "/cdkey/cp/consume":
                if (!sign(p).equals(p.get("sig"))) {
                    return fail("bad sig");
                }
                String reward = cdkeys.remove(p.get("cdkey"));
                return reward == null ? fail("unknown or used cdkey") : ok().put("reward", reward);
            case "/pay/report":
                payReports.add(p);
                return ok();
            default:
                return null;
        }
    }

    private String sign(Map<String, String> p) throws Exception {
        TreeMap<String, String> sorted = new TreeMap<>(p);
        sorted.remove("sig");
        sorted.remove("sign");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append(cdkeyToken);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, md5));
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result", "success");
    }

    private static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("result", "fail").put("msg", msg);
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            body.write(buf, 0, n);
        }
        Map<String, String> p = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
        return p;
    }
}
