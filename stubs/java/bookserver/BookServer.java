// Stand-in book server for local runs and tests: serves a folder of sample books and records client reports.
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class BookServer {
    private static final Map<String, String> TYPES = Map.of(
            "png", "image/png", "jpg", "image/jpeg", "json", "application/json; charset=utf-8",
            "epub", "application/epub+zip", "mp3", "audio/mpeg", "mp4", "video/mp4",
            "srt", "application/x-subrip", "txt", "text/plain; charset=utf-8", "html", "text/html; charset=utf-8");

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    private BookServer(File root, HttpServer server) {
        this.root = root;
        this.server = server;
    }

    public static BookServer start(int port, File root) throws IOException {
        BookServer bs = new BookServer(root, HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        bs.server.createContext("/", bs::handle);
        bs.server.setExecutor(bs.executor);
        bs.server.start();
        return bs;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String root = args.length > 1 ? args[1] : "stubs/bookserver/data";
        start(port, new File(root));
        System.out.println("book server on http://127.0.0.1:" + port + "/ serving " + root);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = ex.getRequestMethod().equals("GET");
            if (path.startsWith("/report/")) {
                report(ex, path.substring("/report/".length()));
            } else if (get && path.equals("/books")) {
                send(ex, 200, TYPES.get("json"), books().getBytes(StandardCharsets.UTF_8));
            } else if (get && path.equals("/services")) {
                send(ex, 200, TYPES.get("json"), services().getBytes(StandardCharsets.UTF_8));
            } else if (get && path.equals("/reports")) {
                String text = reports().stream().map(line -> line + "\n").reduce("", String::concat);
                send(ex, 200, TYPES.get("txt"), text.getBytes(StandardCharsets.UTF_8));
            } else if (get && path.startsWith("/files/")) {
                file(ex, path.substring("/files/".length()));
            } else if (get && path.startsWith("/pages/")) {
                file(ex, path.substring(1)); // ROOT/pages/<relative path>
            } else {
                notFound(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, TYPES.get("txt"), "server error".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String books() throws IOException {
        return jsonList(new File(root, "books").listFiles(dir -> dir.getName().matches("\\d+")
                && new File(dir, "book.json").isFile()), dir -> new File(dir, "book.json"));
    }

    /** ROOT/services/<id>.json, the service and news entries */
    private String services() throws IOException {
        return jsonList(new File(root, "services").listFiles(file -> file.getName().matches("\\d+\\.json")), file -> file);
    }

    /** The JSON files of items named by their numeric id, in id order, as one list */
    private static String jsonList(File[] items, Function<File, File> json) throws IOException {
        items = items == null ? new File[0] : items;
        Arrays.sort(items, Comparator.comparingLong(item -> Long.parseLong(item.getName().replace(".json", ""))));
        List<String> texts = new ArrayList<>();
        for (File item : items) {
            texts.add(Files.readString(json.apply(item).toPath()).trim());
        }
        return "[" + String.join(",\n", texts) + "]";
    }

    private void file(HttpExchange ex, String relative) throws IOException {
        File file = new File(root, relative);
        if (relative.contains("..") || !file.isFile()) {
            notFound(ex);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String name = file.getName();
        String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(),
                "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            long from = Long.parseLong(range.substring("bytes=".length(), range.length() - 1));
            if (from >= bytes.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            String contentRange = "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length;
            ex.getResponseHeaders().set("Content-Range", contentRange);
            send(ex, 206, type, Arrays.copyOfRange(bytes, (int) from, bytes.length));
        } else {
            send(ex, 200, type, bytes);
        }
    }

    private void report(HttpExchange ex, String kind) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = kind + " " + (query == null ? "" : query) + " " + body;
        reports.add(line);
        System.out.println("report: " + line);
        send(ex, 200, TYPES.get("json"), "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, TYPES.get("txt"), "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
