// Stand-in for the game's web servers (covers.example, cheats.example, api.cheatlog.example,
// gamedata.example): one small HTTP server over a data folder. Runs map those host names to
// 127.0.0.1 through a hosts file; the app's URLs stay as they are.
// Data folder: games.txt lines "checksum|title|cover key|code|guide path" (code and guide optional),
// cover files named by their key, and cheats-<checksum>.txt, which logcheats.php appends to.
package example.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers every host name through one loopback listener and never reads the request's Host header,
 * so a path gets the same reply whichever of the four servers the app meant; handle picks the
 * reply by path alone and reads games.txt again on each lookup.
 */
public class GameWebServer {
    private final File dir;
    private HttpServer server;

    public GameWebServer(File dir) {
        this.dir = dir;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Only paths under /cover/ reach handle; any other path gets the HttpServer default 404,
        // so nothing outside that prefix is served.
        server.createContext("/cover/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body;
        if (path.equals("/cover/") && q.containsKey("sum")) {
            String[] game = game(q.get("sum"));
            body = (game == null ? "<result>No results found</result>"
                    : "<result><title>" + game[1] + "</title><cover>" + game[2] + "</cover>"
                    + (game.length > 3 && !game[3].isEmpty() ? "<code>" + game[3] + "</code>" : "") + "</result>").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/cover/cheats.php")) {
            File f = new File(dir, "cheats-" + q.get("sum") + ".txt");
            body = f.exists() ? Files.readAllBytes(f.toPath()) : "0".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/cover/logcheats.php")) {
            List<String> lines = new File(dir, "cheats-" + q.get("r") + ".txt").exists()
                    ? Files.readAllLines(new File(dir, "cheats-" + q.get("r") + ".txt").toPath()) : List.of();
            String line = (lines.size() + 1) + "|" + q.get("c") + "|" + q.get("n") + "|" + q.get("t") + "\n";
            Files.write(new File(dir, "cheats-" + q.get("r") + ".txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            body = new byte[0];
        } else if (path.equals("/cover/gamefaqs.php")) {
            String[] game = game(q.get("sum"));
            if (game == null || game.length < 5) {
                reply(ex, 404, new byte[0]);
                return;
            }
            body = game[4].getBytes(StandardCharsets.UTF_8);
        } else {
            File f = new File(dir, path.substring("/cover/".length()));
            if (!f.isFile()) {
                reply(ex, 404, new byte[0]);
                return;
            }
            body = Files.readAllBytes(f.toPath());
        }
        reply(ex, 200, body);
    }

    private String[] game(String sum) throws IOException {
        File f = new File(dir, "games.txt");
        if (sum == null || !f.exists()) return null;
        for (String line : Files.readAllLines(f.toPath()))
            if (line.startsWith(sum + "|")) return line.split("\\|", -1);
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
