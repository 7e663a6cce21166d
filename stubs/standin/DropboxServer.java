// Stand-in for Dropbox's API server: serves a folder of this machine on 127.0.0.1, for the tests
// and the run command. The app reaches it through DropboxClientFragment.PREF_HOST.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * /2/files/list_folder and /2/files/download, answering in the JSON that Dropbox's SDK reads, only
 * to requests with a bearer token. Paths are matched ignoring case, as Dropbox does.
 */
public class DropboxServer {
    private static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final File root;
    private final HttpServer server;

    public DropboxServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = DriveServer.start(this::handle);
    }

    /** The host, for DbxHost: the SDK asks https://HOST/2/..., which routeHttps() sends here. */
    public String host() {
        return "127.0.0.1";
    }

    public void stop() {
        server.stop(0);
    }

    private static volatile int routedPort;

    /**
     * The SDK always builds https:// addresses, with no port: this routes those of 127.0.0.1 to
     * this server's plain HTTP, in this JVM only, and refuses any other https address (there is no
     * network here).
     */
    public void routeHttps() {
        routedPort = server.getAddress().getPort();
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return openConnection(url, Proxy.NO_PROXY);
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    if (!url.getHost().equals("127.0.0.1")) throw new IOException("no route to " + url.getHost());
                    return new URL("http", url.getHost(), routedPort, url.getFile()).openConnection(proxy);
                }
            });
        } catch (Error alreadySet) {
            // set once for the whole JVM
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!DriveServer.hasBearer(exchange)) {
            DriveServer.send(exchange, 401, "application/json", "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
            return;
        }
        String route = exchange.getRequestURI().getPath();
        if (route.equals("/2/files/list_folder")) {
            // Only the path argument is read, so options such as recursive are ignored, unlike
            // Dropbox, which also lists nested entries when recursive is true.
            File dir = resolve(argPath(readBody(exchange.getRequestBody())));
            // A path that names a file gets path/not_found here, whereas Dropbox answers
            // path/not_folder.
            if (dir == null || !dir.isDirectory()) {
                notFound(exchange);
                return;
            }
            File[] children = dir.listFiles();
            Arrays.sort(children, Comparator.comparing(File::getName));
            StringBuilder json = new StringBuilder("{\"entries\":[");
            for (int i = 0; i < children.length; i++) {
                json.append(i == 0 ? "" : ",").append(metadata(children[i]));
            }
            // Every entry goes in one reply with has_more false and a fixed cursor, unlike
            // Dropbox, which pages long listings and gives a cursor for list_folder/continue.
            DriveServer.send(exchange, 200, "application/json", json.append("],\"cursor\":\"end\",\"has_more\":false}").toString());
        } else if (route.equals("/2/files/download")) {
            File file = resolve(argPath(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")));
            // A path that names a folder gets path/not_found here, whereas Dropbox answers
            // path/not_file.
            if (file == null || !file.isFile()) {
                notFound(exchange);
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().set("Dropbox-API-Result", ascii(metadata(file)));
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } else {
            DriveServer.send(exchange, 404, "text/plain", "Unknown API function: " + route);
        }
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        DriveServer.send(exchange, 409, "application/json",
                "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
    }

    private String metadata(File file) {
        String display = root.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
        display = "/" + display;
        StringBuilder json = new StringBuilder("{\".tag\":\"").append(file.isDirectory() ? "folder" : "file")
                .append("\",\"name\":").append(DriveServer.quote(file.getName()))
                .append(",\"id\":").append(DriveServer.quote("id:" + display))
                .append(",\"path_lower\":").append(DriveServer.quote(display.toLowerCase()))
                .append(",\"path_display\":").append(DriveServer.quote(display));
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            json.append(",\"client_modified\":\"").append(modified).append("\",\"server_modified\":\"").append(modified)
                    .append("\",\"rev\":\"").append(String.format("%016x", file.lastModified()))
                    .append("\",\"size\":").append(file.length());
        }
        return json.append("}").toString();
    }

    /** The entry at a Dropbox path ("" is the root), each name matched ignoring case. */
    private File resolve(String path) {
        File file = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            File match = null;
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                if (children[i].getName().equalsIgnoreCase(name)) match = children[i];
            }
            if (match == null) return null;
            file = match;
        }
        return file;
    }

    private static String argPath(String json) {
        Matcher m = PATH.matcher(json == null ? "" : json);
        if (!m.find()) return "";
        StringBuilder out = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
            } else if (s.charAt(++i) == 'u') {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                out.append(s.charAt(i));
            }
        }
        return out.toString();
    }

    /** JSON with every character past ASCII escaped, as an HTTP header needs. */
    private static String ascii(String json) {
        StringBuilder out = new StringBuilder();
        for (char c : json.toCharArray()) {
            out.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return out.toString();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
