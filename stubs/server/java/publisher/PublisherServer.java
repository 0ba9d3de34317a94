// Stand-in for the publisher's HTTPS server, which can't be had here: a small working
// replacement serving the app's API (registerDevice, getConfig, catalogVersion, catalog,
// getDownloadUrl, registerPush, subscribePush) and its files from the data in stubs/server/data.
package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class PublisherServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final File data;
    private final JSONObject settings;
    private final String base;

    /** Devices registered, push tokens by device, subscriptions by device. */
    public final Set<String> devices = ConcurrentHashMap.newKeySet();
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    public final Map<String, JSONArray> subscriptions = new ConcurrentHashMap<>();

    private interface Api {
        JSONObject answer(String deviceId, JSONObject body) throws ApiError, JSONException, IOException;
    }

    private static class ApiError extends Exception {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Serves on localhost at the port given; the TLS key comes from the key store named by the
     * system property server.keystore, the data from the folder named by server.data.
     */
    public PublisherServer(int port) throws Exception {
        data = new File(System.getProperty("server.data", "stubs/server/data"));
        base = "https://localhost:" + port;
        settings = read("server.json");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("server.keystore", "target/tls/server.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ssl.getDefaultSSLParameters();
                p.setProtocols(new String[]{"TLSv1.2"});
                params.setSSLParameters(p);
            }
        });
        api("/registerDevice.php", (id, body) -> {
            devices.add(id);
            return ok(id);
        });
        api("/getConfig.php", (id, body) -> registered(id, read("config.json").put("code", "OK")));
        api("/catalogVersion.php", (id, body) -> registered(id, new JSONObject()
                .put("code", "OK").put("version", read("catalog.json").getInt("version"))));
        api("/catalog.php", (id, body) -> registered(id, new JSONObject().put("status", 200)
                .put("code", "OK").put("catalog", read("catalog.json").getJSONObject("catalog"))));
        api("/getDownloadUrl.php", (id, body) -> {
            registered(id, null);
            return downloadUrls(body);
        });
        api("/registerPush.php", (id, body) -> {
            registered(id, null);
            pushTokens.put(id, body.getString("tokenId"));
            return ok(id);
        });
        api("/subscribePush.php", (id, body) -> {
            registered(id, null);
            subscriptions.put(id, body.getJSONArray("subscriptions"));
            return ok(id);
        });
        server.createContext("/files/", this::file);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject read(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(data, name).toPath()),
                StandardCharsets.UTF_8).replace("{base}", base));
    }

    private static JSONObject ok(String deviceId) throws JSONException {
        return new JSONObject().put("code", "OK").put("deviceId", deviceId);
    }

    private JSONObject registered(String deviceId, JSONObject answer) throws ApiError {
        if (!devices.contains(deviceId)) throw new ApiError(403, "NOT_REGISTERED", "Device not registered");
        return answer;
    }

    /**
     * Links for an issue's cover (at the resolution asked for) or PDF, found in the catalog by
     * asset id, or for an overlay's files, listed in assets.json by type and id.
     */
    private JSONObject downloadUrls(JSONObject body) throws ApiError, JSONException, IOException {
        int assetId = body.getInt("assetId");
        String type = body.getString("assetType");
        JSONArray links = new JSONArray();
        if (type.equals("issue_cover") || type.equals("issue_pdf")) {
            String key = type.equals("issue_cover") ? "cover" : "urlPdf";
            String folder = type.equals("issue_cover") ? body.getString("resolution") : "pdf";
            JSONArray issues = read("catalog.json").getJSONObject("catalog").getJSONArray("issues");
            for (int i = 0; i < issues.length(); i++) {
                JSONObject asset = issues.getJSONObject(i).optJSONObject(key);
                if (asset != null && asset.getInt("assetId") == assetId) {
                    links.put(link(folder, asset.getString("name")));
                }
            }
        } else {
            JSONObject ofType = read("assets.json").optJSONObject(type);
            JSONArray files = ofType == null ? null : ofType.optJSONArray(String.valueOf(assetId));
            for (int i = 0; files != null && i < files.length(); i++) {
                links.put(link("overlay", files.getString(i)));
            }
        }
        if (links.length() == 0) throw new ApiError(404, "NOT_FOUND", "Asset not found");
        return new JSONObject().put("code", "OK").put("service", "files").put("links", links);
    }

    private JSONObject link(String folder, String name) throws JSONException {
        return new JSONObject().put("url", base + "/files/" + folder + "/" + name)
                .put("token", UUID.randomUUID().toString());
    }

    /**
     * Checks the key and app id, then answers in the shapes the app reads: 200 with its fields,
     * or 400 and up with status, message and code.
     */
    private void api(String path, Api api) {
        server.createContext(path, exchange -> {
            int status = 200;
            JSONObject answer;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String[] user = auth == null || !auth.startsWith("Basic ") ? new String[0]
                        : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                if (user.length != 2 || !user[1].equals(settings.getString("apiKey"))
                        || !settings.getString("appId").equals(exchange.getRequestHeaders().getFirst("X-Ed-App-Id"))) {
                    throw new ApiError(401, "UNAUTHORIZED", "Wrong API key or app id");
                }
                answer = api.answer(user[0], new JSONObject(body.isEmpty() ? "{}" : body));
            } catch (ApiError e) {
                status = e.status;
                answer = error(e.status, e.code, e.getMessage());
            } catch (JSONException | IllegalArgumentException e) {
                status = 400;
                answer = error(400, "BAD_REQUEST", e.getMessage());
            }
            send(exchange, status, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        });
    }

    private static JSONObject error(int status, String code, String message) {
        try {
            return new JSONObject().put("status", String.valueOf(status)).put("message", message).put("code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Files by name from data/files, whatever folder the URL names; JSON gets this server's address. */
    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File f = new File(data, "files/" + path.substring(path.lastIndexOf('/') + 1));
        if (!f.isFile()) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        if (f.getName().endsWith(".json")) {
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, bytes, "application/octet-stream");
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
