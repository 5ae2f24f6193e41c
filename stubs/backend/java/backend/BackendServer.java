// Stand-in for the app's backend servers, which can't be had here: the dispatch and vendor-option files, the app
// server, the API servers, the update server, the danmaku image CDN, the feedback server (HTTP, and TCP on
// FeedbackReporter's statistics port) and the user service over HTTPS (tokens, bindings). It listens on 127.0.0.1:
// 80, 443 and 9810; the hosts file beside this folder points the app's host names here. Answers are the files under
// stubs/backend/data/<host><path> (query left out), except the system key, whose app keys are encrypted with the
// app's AesCrypto, the tokens, which the chat stand-in accepts, the bindings, which are recorded, the update check,
// which offers the served APK when its version (files/MFStarter.version) is newer than the one asked with, and the
// event info, which answers the asked event from api/event/events.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import io.rong.imlib.RongIMClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.utils.AesCrypto;

public class BackendServer {
    public static final int STATISTICS_PORT = 9810;
    private static final String PASSWORD = "changeit";
    private static BackendServer instance;

    private final File dataDir;
    private final Map<String, byte[]> overrides = new ConcurrentHashMap<String, byte[]>();
    /** requests as "METHOD host/path?query" ("METHOD https://host/path?query" over HTTPS), oldest first */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** bindings as "userId body" */
    public final List<String> bindings = Collections.synchronizedList(new ArrayList<String>());
    /** lines the statistics port received */
    public final List<String> statistics = Collections.synchronizedList(new ArrayList<String>());

    private BackendServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts the servers once per JVM; the data comes from the folder that -Dbackend.data names. */
    public static synchronized BackendServer start() throws Exception {
        if (instance == null) {
            BackendServer server = new BackendServer(new File(System.getProperty("backend.data", "stubs/backend/data")));
            server.listen();
            instance = server;
        }
        return instance;
    }

    /** Answers host+path with content instead of its file, until cleared. */
    public void serve(String hostAndPath, String content) {
        overrides.put(hostAndPath, content.getBytes(StandardCharsets.UTF_8));
    }

    public void clearOverrides() {
        overrides.clear();
        requests.clear();
    }

    private void listen() throws Exception {
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        http.createContext("/", new Handler());
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", new Handler());
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        final ServerSocket stats = new ServerSocket(STATISTICS_PORT, 50, loopback);
        Thread statsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try (Socket socket = stats.accept()) {
                        String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                        statistics.add(line);
                        socket.getOutputStream().write("ok\n".getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        // one broken request; the next one is served
                    }
                }
            }
        }, "backend-statistics");
        statsThread.setDaemon(true);
        statsThread.start();
    }

    /**
     * The server's certificate, made with keytool the first time, and the trust store that the JVM is told of
     * with -Djavax.net.ssl.trustStore.
     */
    private static SSLContext sslContext() throws Exception {
        File trustStore = new File(System.getProperty("javax.net.ssl.trustStore", "target/backend-truststore.jks"));
        File keyStore = new File(trustStore.getParentFile(), "backend-keystore.jks");
        File cert = new File(trustStore.getParentFile(), "backend.cer");
        if (!keyStore.exists() || !trustStore.exists()) {
            trustStore.getParentFile().mkdirs();
            keyStore.delete();
            trustStore.delete();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            run(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=sdk.vendor.example", "-ext", "SAN=dns:sdk.vendor.example,dns:domainfile.example",
                    "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            run(keytool, "-exportcert", "-alias", "backend", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                    "-file", cert.getPath());
            run(keytool, "-importcert", "-noprompt", "-alias", "backend", "-file", cert.getPath(),
                    "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
        }
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", command));
        }
    }

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String scheme = exchange instanceof HttpsExchange ? "https://" : "";
            requests.add(exchange.getRequestMethod() + " " + scheme + host + path + (query == null ? "" : "?" + query));
            byte[] answer;
            try {
                answer = answer(host, path, query, body);
            } catch (Exception e) {
                answer = null;
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
            exchange.close();
        }
    }

    private byte[] answer(String host, String path, String query, String body) throws Exception {
        byte[] override = overrides.get(host + path);
        if (override != null) {
            return override;
        }
        if (path.endsWith("/api/app/system-key-info")) {
            JSONObject keys = new JSONObject(read(host, "/system-key.json"));
            JSONObject message = new JSONObject();
            message.put("voiceAppKey", AesCrypto.getInstance().encrypt(keys.getString("voiceAppKey")));
            message.put("rongAppKey", AesCrypto.getInstance().encrypt(keys.getString("rongAppKey")));
            return utf8(new JSONObject().put("result", true).put("message", message).put("expire", keys.optInt("expire", 86400)));
        }
        if (path.startsWith("/v1/user/login/tv/")) {
            return utf8(new JSONObject().put("token", RongIMClient.tokenFor(path.substring("/v1/user/login/tv/".length()))));
        }
        if (path.startsWith("/v1/binding/user/")) {
            bindings.add(path.substring("/v1/binding/user/".length()) + " " + body);
            return utf8(new JSONObject().put("code", 200));
        }
        if (path.endsWith("/update.php")) {
            int served = Integer.parseInt(read(host, "/files/MFStarter.version").trim());
            if (served <= Integer.parseInt(field(query, "vercode"))) {
                return utf8(new JSONObject().put("rtCode", 0));
            }
            return utf8(new JSONObject().put("rtCode", 1).put("versionCode", served)
                    .put("url", "http://" + host + "/files/MFStarter.apk"));
        }
        if (path.endsWith("/api/event/event-info")) {
            JSONArray events = new JSONArray(read(host, "/api/event/events.json"));
            String asked = field(body, "eventId");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (String.valueOf(event.getInt("id")).equals(asked)) {
                    return utf8(new JSONObject().put("result", true).put("message", event));
                }
            }
            return utf8(new JSONObject().put("result", false));
        }
        File file = new File(dataDir, host + path);
        if (file.isDirectory()) {
            file = new File(file, "index");
        }
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** The value of name in a query or form body, "" when it is not there. */
    private static String field(String form, String name) {
        for (String pair : (form == null ? "" : form).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private String read(String host, String path) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, host + path).toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] utf8(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
