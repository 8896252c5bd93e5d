/* Host-side stand-in (tests and the phone run only): the firmware update server. A JDK HttpServer on 127.0.0.1 that
 * answers the app's upgrade-info request from the firmware files it finds in a folder, and serves those files.
 * A firmware file is named <devId>_<version>_<anything>_L...bin (left earbud) or ..._R...bin (right earbud), e.g.
 * 1_2_3_4_5_205_20221101_L_FotaPackage.bin; the newest version that has both sides is offered. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {
    private final HttpServer server;
    private final File folder;

    public UpdateServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upgrade", this::upgradeInfo);
        server.createContext("/files/", this::file);
        server.start();
    }

    /** The base URL the app's setting is pointed at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void upgradeInfo(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String prefix = query.getOrDefault("devId", "") + "_";
        int best = -1;
        String left = null, right = null;
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName();
            if (!name.startsWith(prefix) || !name.endsWith(".bin")) continue;
            String[] rest = name.substring(prefix.length()).split("_");
            int version;
            try {
                version = Integer.parseInt(rest[0]);
            } catch (NumberFormatException e) {
                continue;
            }
            String other = name.contains("_L") ? name.replace("_L", "_R") : name.replace("_R", "_L");
            if (version > best && name.contains("_L") && new File(folder, other).exists()) {
                best = version;
                left = name;
                right = other;
            }
        }
        String body = best < 0 ? "{\"data\":null}"
                : "{\"data\":{\"leftVersion\":" + best + ",\"leftUrl\":\"" + baseUrl() + "/files/" + left
                + "\",\"rightUrl\":\"" + baseUrl() + "/files/" + right + "\",\"applyType\":0,\"remark\":\"Version "
                + best + "\"}}";
        reply(ex, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange ex) throws IOException {
        File f = new File(folder, new File(ex.getRequestURI().getPath()).getName());
        if (!f.isFile()) {
            reply(ex, 404, new byte[0]);
        } else {
            reply(ex, 200, Files.readAllBytes(f.toPath()));
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
