/*
 * Turns absolute local paths into loopback HTTP URLs and answers GET and HEAD requests for files
 * in one serving directory. init binds the listener and starts the accept thread. resolveUrl
 * records the directory of the last file it maps. Each accepted connection gets its own thread,
 * which parses one request, checks the path against that directory and streams the whole file or a
 * single byte range. pause and resume gate those threads through this object's monitor, and
 * release ends them by waking any waiters and closing every socket.
 */
package lib.media.stream.proxy;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP server on 127.0.0.1 (random port, daemon threads) that serves a local file and the
 * files beside it (the segments of a local playlist), with Range requests. pause holds every
 * request until resume; release closes the server and its connections.
 */
public class StreamResolver {
    private ServerSocket server;
    /**
     * Directory of the most recently resolved file. Every later request is looked up here, so a
     * second resolveUrl call moves all serving to the new file's directory.
     */
    private volatile File root;
    private volatile boolean paused;
    private volatile boolean released;
    /**
     * Open connections, kept so release can close them; each handler removes its own socket when
     * it ends. The set is concurrent because the accept thread, the handlers and release all touch
     * it.
     */
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public void init() {
        try {
            // Port 0 takes any free port, and the bind address keeps the server reachable only
            // over loopback. 16 is the backlog of pending connections.
            server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Log.w("StreamResolver", "no local server, files play directly", e);
            return;
        }
        Thread t = new Thread(this::acceptLoop, "StreamResolver");
        t.setDaemon(true);
        t.start();
    }

    /**
     * A file path or file:// uri -> "http://127.0.0.1:<port>/<name>". Anything else (a remote
     * url), or any url when the server could not start, comes back unchanged.
     */
    public String resolveUrl(String uriOrPath) {
        if (uriOrPath == null) return null;
        String path = uriOrPath.startsWith("file:") ? Uri.parse(uriOrPath).getPath() : uriOrPath;
        // Relative paths, remote urls and every input after a failed init come back unchanged. A
        // file: uri is first reduced to its decoded path.
        if (server == null || path == null || !path.startsWith("/")) return uriOrPath;
        File file = new File(path);
        root = file.getParentFile();
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + Uri.encode(file.getName());
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    /**
     * Order matters. Setting the flag and waking first makes paused threads return false. Closing
     * the listener then makes accept throw, which ends acceptLoop. Closing each connection last
     * makes blocked reads and writes fail.
     */
    public void release() {
        synchronized (this) {
            released = true;
            notifyAll();
        }
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Waits while paused; false once released. */
    private synchronized boolean awaitServing() throws InterruptedException {
        // Loops rather than waiting once, so a spurious wakeup cannot end a pause early. Release
        // ends the wait even while paused.
        while (paused && !released) {
            wait();
        }
        return !released;
    }

    private void acceptLoop() {
        try {
            while (!released) {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> handle(s), "StreamResolver-conn");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException ignored) {
            // closed by release
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            // A read that stalls for 30 seconds throws, and the catch below drops the connection.
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String request = readLine(in);
            String range = null;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            // Headers are consumed before waiting, so a pause holds back the reply but not the
            // read. Once released, the connection closes with no reply at all.
            if (request == null || !awaitServing()) return;
            OutputStream out = s.getOutputStream();
            String[] parts = request.split(" ");
            boolean head = parts[0].equals("HEAD");
            if (parts.length < 2 || !(head || parts[0].equals("GET"))) {
                send(out, "405 Method Not Allowed", "text/plain", 0, null);
                return;
            }
            File file = fileFor(parts[1]);
            if (file == null) {
                send(out, "404 Not Found", "text/plain", 0, null);
                return;
            }
            // For an empty file end is -1: a plain request gets a 200 with length 0, and any range
            // gets a 416.
            long length = file.length();
            long start = 0;
            long end = length - 1;
            if (range != null && range.startsWith("bytes=")) {
                // Only the first range of a comma list is honoured. For length 1000: "200-" gives
                // 200-999, "-100" gives 900-999, "900-5000" is clipped to 900-999, and "5-3" fails
                // start > end. A spec with no dash throws in substring and also ends as a 416.
                String spec = range.substring(6).split(",")[0].trim();
                int dash = spec.indexOf('-');
                try {
                    String first = spec.substring(0, dash).trim();
                    String last = spec.substring(dash + 1).trim();
                    if (first.isEmpty()) {
                        start = Math.max(0, length - Long.parseLong(last));
                    } else {
                        start = Long.parseLong(first);
                        if (!last.isEmpty()) end = Math.min(end, Long.parseLong(last));
                    }
                } catch (RuntimeException e) {
                    start = length; // unreadable: answered as unsatisfiable
                }
                if (start >= length || start > end) {
                    send(out, "416 Range Not Satisfiable", "text/plain", 0, "bytes */" + length);
                    return;
                }
                send(out, "206 Partial Content", contentType(file), end - start + 1,
                        "bytes " + start + "-" + end + "/" + length);
            } else {
                send(out, "200 OK", contentType(file), length, null);
            }
            // HEAD gets the same headers, including Content-Length, but no body.
            if (!head) copy(file, start, end - start + 1, out);
        } catch (Exception ignored) {
            // the player closed the connection, or release did
        } finally {
            clients.remove(socket);
        }
    }

    private void copy(File file, long start, long count, OutputStream out) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            byte[] buf = new byte[16 * 1024];
            // Checking between 16 KiB reads lets a pause stall a transfer already running. Release
            // stops it mid-body.
            while (count > 0 && awaitServing()) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
            out.flush();
        }
    }

    private static void send(OutputStream out, String status, String type, long length, String contentRange) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n")
                .append("Content-Type: ").append(type).append("\r\n")
                .append("Content-Length: ").append(length).append("\r\n")
                .append("Accept-Ranges: bytes\r\n");
        if (contentRange != null) h.append("Content-Range: ").append(contentRange).append("\r\n");
        // Every response closes the connection, so a client must send each further range as a new
        // request.
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** The file under root that the request path names; null when none or outside root. */
    private File fileFor(String target) throws IOException {
        File dir = root;
        if (dir == null) return null;
        int q = target.indexOf('?');
        if (q >= 0) target = target.substring(0, q);
        File file = new File(dir, Uri.decode(target));
        String base = dir.getCanonicalPath() + File.separator;
        // Both paths are canonicalized, so "..", "." and symlinks cannot reach outside root. The
        // trailing separator stops a sibling such as "/media2" from matching root "/media".
        // Directories fail isFile.
        return file.isFile() && file.getCanonicalPath().startsWith(base) ? file : null;
    }

    static String contentType(File file) {
        String name = file.getName().toLowerCase();
        // A name with no dot gives lastIndexOf -1, so the whole name is taken as the extension and
        // usually falls to the default.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "mp4": case "m4v": case "m4s": return "video/mp4";
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "ts": return "video/mp2t";
            case "webm": return "video/webm";
            case "mkv": return "video/x-matroska";
            case "3gp": return "video/3gpp";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "aac": return "audio/aac";
            case "vtt": case "webvtt": return "text/vtt";
            default: return "application/octet-stream";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r' && sb.length() < 8192) sb.append((char) c);
        }
        // Returns null only at end of stream with nothing read. A bare line gives "", which handle
        // takes as the end of the headers. Carriage returns are dropped, and characters past 8192
        // are consumed but discarded.
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }
}
