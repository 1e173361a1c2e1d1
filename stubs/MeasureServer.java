/*
 * Stand-in for the measurement server at measure.example, which can't be had here: a small working
 * replacement that serves the speed test files, takes uploads, answers the api's downloadTest and
 * uploadTest, and checks and records what the app's IqClient sends, one line a request in its log.
 *
 * Run: java stubs/MeasureServer.java [port, default 80] [log file, default /tmp/measure-server.log]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class MeasureServer {
    private static String logFile;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        logFile = args.length > 1 ? args[1] : "/tmp/measure-server.log";
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", MeasureServer::handle);
        server.start();
        System.out.println("MeasureServer listening on port " + port + ", log " + logFile);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (path.matches("/files/\\d+MB")) {
                sendZeros(ex, Long.parseLong(path.replaceAll("\\D", "")) * 1024 * 1024);
            } else if (path.startsWith("/apiroot")) {
                api(ex, query.getOrDefault("a", ""), query, body);
            } else if (ex.getRequestMethod().equals("POST")) {
                send(ex, 200, "text/plain", "received " + body.length);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        }
    }

    private static void api(HttpExchange ex, String action, Map<String, String> query, byte[] body) throws IOException {
        String raw = new String(body, StandardCharsets.UTF_8);
        Map<String, String> f = form(raw);
        boolean ok;
        switch (action) {
            case "downloadTest":
                sendZeros(ex, Long.parseLong(query.getOrDefault("size", "0")) * 1024);
                return;
            case "uploadTest":
                send(ex, 200, "text/plain", String.valueOf(body.length / 1024));
                return;
            case "sendData":
                ok = filled(f, "imei", "date", "client_name") && ints(f, "test_id", "rscp", "networktype", "operator",
                        "cid", "lac", "psc", "ip1", "ip2", "ip3", "ip4", "ip5", "ap1", "ap2", "ap3", "ap4", "ap5", "dl", "ul");
                break;
            case "startTest":
                ok = filled(f, "imei", "client_name", "test_address") && ints(f, "test_id", "app_version_code");
                break;
            case "lostPower":
            case "gotPower":
                ok = filled(f, "imei");
                break;
            case "airplaneHack":
                ok = ints(f, "test_id");
                break;
            case "sendLog":
                ok = filled(f, "client_name", "log") && f.getOrDefault("date", "").matches("\\d{8}");
                break;
            default:
                send(ex, 404, "application/json", "{\"success\":false}");
                return;
        }
        synchronized (MeasureServer.class) {
            try (FileWriter log = new FileWriter(logFile, true)) {
                log.write(action + " success=" + ok + " " + raw + "\n");
            }
        }
        send(ex, 200, "application/json", "{\"success\":" + ok + "}");
    }

    private static boolean filled(Map<String, String> f, String... keys) {
        for (String k : keys) {
            if (f.getOrDefault(k, "").isEmpty()) return false;
        }
        return true;
    }

    private static boolean ints(Map<String, String> f, String... keys) {
        for (String k : keys) {
            if (!f.getOrDefault(k, "").matches("-?\\d+")) return false;
        }
        return true;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void sendZeros(HttpExchange ex, long size) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        OutputStream out = ex.getResponseBody();
        byte[] chunk = new byte[64 * 1024];
        for (long left = size; left > 0; left -= chunk.length) {
            out.write(chunk, 0, (int) Math.min(chunk.length, left));
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
