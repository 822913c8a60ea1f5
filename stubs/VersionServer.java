// Stand-in for the app's version server (not the real one): serves the releases in a folder.
// Run: java stubs/VersionServer.java <releases folder> <port>; a release is <folder>/<client>/<version>.apk.
// GET /servlet/ClientVersionServlet?method=getLastVersion&client=<client> answers the newest one as
// {"version": ..., "downloadUrl": ...}, or 404 when the client has none; GET /<client>/<file> serves the file.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VersionServer {
    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/servlet/ClientVersionServlet") && query != null && query.contains("method=getLastVersion")) {
                String client = query.replaceAll(".*client=([^&]*).*", "$1");
                String newest = null;
                String[] names = new File(folder, client).list();
                for (String name : names == null ? new String[0] : names) {
                    String version = name.replaceAll("\\.apk$", "");
                    if (name.endsWith(".apk") && (newest == null || compare(version, newest) > 0)) {
                        newest = version;
                    }
                }
                if (newest == null) {
                    send(exchange, 404, new byte[0]);
                } else {
                    String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + client + "/" + newest + ".apk";
                    String json = "{\"version\": \"" + newest + "\", \"downloadUrl\": \"" + url + "\"}";
                    send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                File file = new File(folder, path);
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            }
        });
        server.start();
        System.out.println("version server stand-in on 127.0.0.1:" + args[1] + " serving " + folder);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The app's order of versions: part by part, numbers by value before text, then the longer one. */
    static int compare(String a, String b) {
        String[] left = a.split("[^a-zA-Z0-9]+"), right = b.split("[^a-zA-Z0-9]+");
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            int byValue = Long.compare(number(left[i]), number(right[i]));
            int c = byValue != 0 ? byValue : left[i].compareTo(right[i]);
            if (c != 0) {
                return c;
            }
        }
        return left.length - right.length;
    }

    private static long number(String part) {
        return part.matches("\\d{1,10}") ? Math.min(Long.parseLong(part), Integer.MAX_VALUE) : Integer.MAX_VALUE;
    }
}
