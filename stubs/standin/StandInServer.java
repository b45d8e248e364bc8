/*
 * Stands in for the app's backend server: a small HTTP/1.1 server (plain JDK sockets) that
 * answers by path alone, for any host, from in-memory state; uploads go to a files folder and any
 * other GET path is served from there. (com.sun.net.httpserver cannot be used: it reads a request
 * line "POST //TalkServlet" as host "TalkServlet" with an empty path and answers 404 itself.)
 */
package standin;

import com.google.gson.JsonElement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class StandInServer {
    /** One endpoint. Returns a JsonElement (sent as JSON), a String (plain text) or byte[] (a file). */
    interface Handler {
        Object handle(Req r) throws IOException;
    }

    /** Ends a request with a non-200 status (for the multipart posts, where only the status is read). */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private final Store store;
    private final ServerSocket socket = new ServerSocket();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in server");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;
    private final Map<String, Handler> exact = new HashMap<>();
    private final Map<String, Handler> prefix = new LinkedHashMap<>();

    private final Topics topics;

    private StandInServer(int port, File filesDir) throws IOException {
        filesDir.mkdirs();
        store = new Store(filesDir);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        new Accounts(store).register(this);
        new Friends(store).register(this);
        new Letters(store).register(this);
        topics = new Topics(store);
        topics.register(this);
        new Tasks(store).register(this);
    }

    /** Starts a server on the port (0 = any free port), keeping uploads in filesDir. */
    public static StandInServer start(int port, File filesDir) {
        try {
            StandInServer s = new StandInServer(port, filesDir);
            s.store.baseUrl = s.baseUrl();
            s.pool.execute(s::acceptLoop);
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        running = false;
        try {
            socket.close();
            for (Socket c : open) c.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        pool.shutdownNow();
    }

    /** Test hook: one more "history today" event, on the date given as yyyy-MM-dd. */
    public void addHistory(String date, String content) {
        synchronized (store) {
            topics.addHistory(java.time.LocalDate.parse(date), content);
        }
    }

    /** Test hook: the latest released version ("1.0.24", or "1.0.24|x" for a forced update) and its APK. */
    public void setRelease(String version, byte[] apk) {
        synchronized (store) {
            store.releaseVersion = version;
            store.releaseApk = apk;
        }
    }

    /** Test hook: the last SMS code handed out for a phone, or null. */
    public String lastCheckCode(String phone) {
        synchronized (store) {
            return store.checkCodes.get(phone);
        }
    }

    void on(String path, Handler h) {
        exact.put(path, h);
    }

    /** A route whose argument is glued to the path, e.g. /u/getUser42. */
    void onPrefix(String path, Handler h) {
        prefix.put(path, h);
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket c = socket.accept();
                if (!running) {
                    c.close();
                    return;
                }
                open.add(c);
                pool.execute(() -> connection(c));
            } catch (IOException | RejectedExecutionException e) {
                if (!running) return;
            }
        }
    }

    /** Serves the requests of one connection (keep-alive) until the client closes it. */
    private void connection(Socket c) {
        try (c; InputStream in = new BufferedInputStream(c.getInputStream());
             OutputStream out = new BufferedOutputStream(c.getOutputStream())) {
            while (true) {
                String line = readLine(in);
                if (line == null) return;
                String[] request = line.split(" ");
                if (request.length < 2) continue;
                Map<String, String> headers = new HashMap<>();
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int i = h.indexOf(':');
                    if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                byte[] body = readBody(in, headers);
                boolean close = "close".equalsIgnoreCase(headers.get("connection"))
                        || (request.length > 2 && request[2].equals("HTTP/1.0"));
                respond(out, new Req(request[0], request[1], headers.get("content-type"), body), close);
                if (close) return;
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            open.remove(c);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != '\n') {
            if (ch < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
            if (ch != '\r') b.write(ch);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                int n = size == null ? 0 : Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) break;
                b.write(in.readNBytes(n));
                readLine(in);
            }
            for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                // skip trailers
            }
            return b.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
    }

    private void respond(OutputStream out, Req r, boolean close) throws IOException {
        try {
            Handler h = exact.get(r.path);
            if (h == null) {
                for (Map.Entry<String, Handler> e : prefix.entrySet()) {
                    if (r.path.startsWith(e.getKey())) {
                        h = e.getValue();
                        r.rest = r.path.substring(e.getKey().length());
                        break;
                    }
                }
            }
            if (h == null) {
                serveFile(out, r, close);
                return;
            }
            Object result;
            synchronized (store) {
                result = h.handle(r);
            }
            if (result instanceof byte[]) {
                send(out, 200, "application/octet-stream", (byte[]) result, close);
            } else if (result instanceof JsonElement) {
                send(out, 200, "application/json; charset=utf-8", Store.GSON.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8), close);
            } else {
                send(out, 200, "text/plain; charset=utf-8", String.valueOf(result).getBytes(StandardCharsets.UTF_8), close);
            }
        } catch (Fail f) {
            send(out, f.status, "application/json; charset=utf-8", Store.GSON.toJson(Store.fail(f.getMessage())).getBytes(StandardCharsets.UTF_8), close);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(out, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8), close);
        }
    }

    /** GET of a stored file by its relative path, e.g. /uploadFiles/userInfo/thumb_1.jpg. */
    private void serveFile(OutputStream out, Req r, boolean close) throws IOException {
        File root = store.filesDir.getCanonicalFile();
        File f = new File(root, r.path.substring(1)).getCanonicalFile();
        if (!r.method.equals("GET") || !f.isFile() || !f.toPath().startsWith(root.toPath())) {
            send(out, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), close);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        send(out, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()), close);
    }

    private static void send(OutputStream out, int status, String type, byte[] body, boolean close) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: " + (close ? "close" : "keep-alive") + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Runs the stand-in on args[0] or 8080 with uploads in a temp folder. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = Files.createTempDirectory("standin-files").toFile();
        StandInServer s = start(port, dir);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }
}
