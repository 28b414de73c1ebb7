/*
 * Stand-in for the Khmer song app's catalogue server (the real one is not available).
 * It serves, from the data file catalogue.txt beside this class (class path resource):
 *   GET  /catalogue/<uuid>/<hash>                 the whole catalogue
 *   POST /stats/<uuid>/<hash>                     the rows newer than the client's (multipart form)
 *   GET  /stats/<songId>/<deviceUuid>/<hash>      counts one listen of a song
 * Hashes are md5 of "http://" + Host + path before the hash + a secret; a wrong hash gets 403.
 * Answers are Base64(AES/CBC/PKCS5Padding(gzip(UTF-8 text))).
 * Start: java -cp <classes> ksserver.CatalogueServer [port]   (default port 8719),
 * or in-process: CatalogueServer.start(port) ... stop().
 */
package ksserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Loads every section of the data file into memory once at start, then sends each request through
 * handle, which checks the path shape and its hash before choosing a route. Catalogue rows are
 * never changed after loading; only the listens map is written while serving. The stats answer
 * keeps rows whose created_date text sorts after the value the client sent, plus song-artist links
 * whose song id is higher than the one sent or belongs to a newer song.
 */
public final class CatalogueServer {
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final byte[] KEY = "KsPgdqmVxUjlDpe3".getBytes(UTF8);
    static final byte[] IV = "KsStandInAesIv16".getBytes(UTF8);
    static final String STATS_SALT = "ks-stats-salt";
    static final String FULL_SECRET = "ks-full-secret";
    static final String LISTEN_KEY = "ks-listen-key";
    static final String NO_NEW_DATA = "No new data has been found.";
    /** Sections in answer order, the created_date column of each (-1: none), and the form field naming each. */
    static final String[] SECTIONS = {"mp3s", "artists", "productions", "albums", "songartists"};
    static final int[] DATE_COLUMN = {7, 5, 2, 5, -1};
    static final String[] FORM_FIELD = {"song", "artist", "production", "album", "songartist"};

    private final HttpServer http;
    private final Map<String, List<List<Object>>> catalogue;
    private final Map<Integer, AtomicInteger> listens = new ConcurrentHashMap<Integer, AtomicInteger>();

    private CatalogueServer(HttpServer http, Map<String, List<List<Object>>> catalogue) {
        this.http = http;
        this.catalogue = catalogue;
    }

    public static CatalogueServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final CatalogueServer server = new CatalogueServer(http, loadCatalogue());
        http.createContext("/", exchange -> server.handle(exchange));
        http.start();
        return server;
    }

    public void stop() { http.stop(0); }

    /** The port actually listened on (useful after start(0)). */
    public int port() { return http.getAddress().getPort(); }

    public int listenCount(int songId) {
        AtomicInteger count = listens.get(songId);
        return count == null ? 0 : count.get();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8719;
        CatalogueServer server = start(port);
        System.out.println("CatalogueServer (stand-in) listening on http://localhost:" + server.port() + "/");
    }

    // ---- data file ----

    static Map<String, List<List<Object>>> loadCatalogue() throws IOException {
        Map<String, List<List<Object>>> data = new LinkedHashMap<String, List<List<Object>>>();
        for (String s : SECTIONS) data.put(s, new ArrayList<List<Object>>());
        InputStream in = CatalogueServer.class.getResourceAsStream("catalogue.txt");
        if (in == null) throw new IOException("catalogue.txt not found beside ksserver.CatalogueServer");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF8));
        try {
            int lineNo = 0;
            for (String line; (line = reader.readLine()) != null; ) {
                lineNo++;
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                int tab = line.indexOf('\t');
                String section = tab < 0 ? null : line.substring(0, tab).trim();
                if (section == null || !data.containsKey(section)) throw new IOException("catalogue.txt line " + lineNo + ": bad section");
                data.get(section).add(new JsonArrayReader(line.substring(tab + 1)).read());
            }
        } finally {
            reader.close();
        }
        return data;
    }

    /** Reads one flat JSON array of strings, numbers and nulls. */
    static final class JsonArrayReader {
        private final String s;
        private int i;

        JsonArrayReader(String s) { this.s = s; }

        List<Object> read() {
            List<Object> out = new ArrayList<Object>();
            expect('[');
            skipSpace();
            if (peek() == ']') { i++; return out; }
            while (true) {
                skipSpace();
                out.add(value());
                skipSpace();
                char c = s.charAt(i++);
                if (c == ']') break;
                if (c != ',') throw new IllegalArgumentException("bad JSON array at " + i + ": " + s);
            }
            return out;
        }

        private Object value() {
            char c = peek();
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",] \t".indexOf(s.charAt(i)) < 0) i++;
            String tok = s.substring(start, i);
            if (tok.equals("null")) return null;
            return tok.matches("-?\\d+") ? (Object) Long.valueOf(tok) : (Object) Double.valueOf(tok);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        private char peek() { return s.charAt(i); }
        private void skipSpace() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private void expect(char c) {
            skipSpace();
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected " + c + " in " + s);
            i++;
        }
    }

    static String quote(String v) {
        StringBuilder b = new StringBuilder("\"");
        for (int k = 0; k < v.length(); k++) {
            char c = v.charAt(k);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    static String rowsJson(List<List<Object>> rows) {
        StringBuilder b = new StringBuilder("[");
        for (int r = 0; r < rows.size(); r++) {
            if (r > 0) b.append(',');
            b.append('[');
            List<Object> row = rows.get(r);
            for (int c = 0; c < row.size(); c++) {
                if (c > 0) b.append(',');
                Object v = row.get(c);
                b.append(v instanceof String ? quote((String) v) : String.valueOf(v));
            }
            b.append(']');
        }
        return b.append(']').toString();
    }

    /** {"results": "[{\"mp3s\":\"[[...]]\"},...]"} -- strings inside strings, as the client reads it. */
    static String catalogueAnswer(Map<String, List<List<Object>>> sections) {
        StringBuilder array = new StringBuilder("[");
        for (int k = 0; k < SECTIONS.length; k++) {
            if (k > 0) array.append(',');
            array.append('{').append(quote(SECTIONS[k])).append(':')
                    .append(quote(rowsJson(sections.get(SECTIONS[k])))).append('}');
        }
        array.append(']');
        return "{\"results\":" + quote(array.toString()) + "}";
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "localhost:" + port();
            String[] seg = path.split("/", -1);
            if (seg.length > 2 && seg[seg.length - 1].isEmpty()) seg = Arrays.copyOf(seg, seg.length - 1); // trailing slash
            int n = seg.length - 1; // segments after the leading empty one
            String method = ex.getRequestMethod();
            String hash = seg[n]; // the client hashed everything before it:
            String hashed = "http://" + host + String.join("/", Arrays.copyOf(seg, n)) + "/";
            if (n == 3 && "catalogue".equals(seg[1]) && "GET".equals(method)) {
                if (!md5(hashed + FULL_SECRET).equalsIgnoreCase(hash)) { send(ex, 403, null); return; }
                send(ex, 200, catalogueAnswer(catalogue));
            } else if (n == 3 && "stats".equals(seg[1]) && "POST".equals(method)) {
                if (!md5(hashed + STATS_SALT).equalsIgnoreCase(hash)) { send(ex, 403, null); return; }
                Map<String, String> form = parseMultipart(ex);
                if (form == null) { send(ex, 400, null); return; }
                send(ex, 200, newerRows(form));
            } else if (n == 4 && "stats".equals(seg[1]) && "GET".equals(method) && seg[2].matches("\\d{1,9}")) {
                if (!md5(hashed + LISTEN_KEY).equalsIgnoreCase(hash)) { send(ex, 403, null); return; }
                int songId = Integer.parseInt(seg[2]);
                AtomicInteger count = listens.get(songId);
                if (count == null) {
                    listens.putIfAbsent(songId, new AtomicInteger());
                    count = listens.get(songId);
                }
                send(ex, 200, "{\"listens\": " + count.incrementAndGet() + "}");
            } else {
                send(ex, 404, null);
            }
        } catch (RuntimeException e) {
            send(ex, 500, null);
        } finally {
            ex.close();
        }
    }

    private String newerRows(Map<String, String> form) {
        Map<String, List<List<Object>>> out = new HashMap<String, List<List<Object>>>();
        Set<Long> newerSongs = new HashSet<Long>();
        boolean any = false;
        for (int k = 0; k < SECTIONS.length; k++) {
            List<List<Object>> picked = new ArrayList<List<Object>>();
            String sent = form.containsKey(FORM_FIELD[k]) ? form.get(FORM_FIELD[k]) : "";
            for (List<Object> row : catalogue.get(SECTIONS[k])) {
                boolean newer;
                if (DATE_COLUMN[k] >= 0) {
                    newer = String.valueOf(row.get(DATE_COLUMN[k])).compareTo(sent) > 0;
                    if (newer && k == 0) newerSongs.add(number(row.get(0)));
                } else {
                    long songId = number(row.get(1));
                    newer = songId > number(sent) || newerSongs.contains(songId);
                }
                if (newer) picked.add(row);
            }
            any |= !picked.isEmpty();
            out.put(SECTIONS[k], picked);
        }
        return any ? catalogueAnswer(out) : NO_NEW_DATA;
    }

    private static long number(Object v) {
        try {
            return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Field name -> decrypted UTF-8 value, or null when the body is not a readable form. */
    private static Map<String, String> parseMultipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        String body = new String(readAll(ex.getRequestBody()), Charset.forName("ISO-8859-1"));
        Map<String, String> form = new HashMap<String, String>();
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            Matcher m = Pattern
                    .compile("(?i)content-disposition:[^\r\n]*\\bname=\"([^\"]*)\"").matcher(part.substring(0, split));
            if (!m.find()) continue;
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            try {
                byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(value.trim()));
                form.put(m.group(1), new String(plain, UTF8).trim());
            } catch (Exception e) {
                return null;
            }
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        if (text == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] body;
        try {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(zipped);
            gz.write(text.getBytes(UTF8));
            gz.close();
            body = Base64.getEncoder().encode(cipher(Cipher.ENCRYPT_MODE).doFinal(zipped.toByteArray()));
        } catch (Exception e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return c;
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        return out.toByteArray();
    }
}
