// Stand-in for the public Nostr relays (servers that can't be had here): a small relay on this
// machine. It speaks NIP-01 over plain WebSocket (RFC 6455) on 127.0.0.1: it keeps the events it
// is sent (after checking each id; signatures are not checked), answers REQ with the stored
// events that match the filters, then EOSE, and passes new events on to open subscriptions.
// Run it with `java -cp <class path> nostr.Relay [port]`; it prints its ws:// address. The app
// uses it when the system property "mesh.relays" names it.
package nostr;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import okio.ByteString;

public final class Relay implements AutoCloseable {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final ServerSocket server;
    private final List<JsonObject> events = new ArrayList<>();
    private final Set<String> ids = new java.util.HashSet<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();

    private Relay(ServerSocket server) { this.server = server; }

    /** Starts a relay on 127.0.0.1:[port] (0 takes a free port). */
    public static Relay start(int port) throws IOException {
        Relay r = new Relay(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        Thread t = new Thread(r::serve, "relay");
        t.setDaemon(true);
        t.start();
        return r;
    }

    public String url() { return "ws://127.0.0.1:" + server.getLocalPort(); }

    @Override
    public void close() throws IOException {
        server.close();
        for (Client c : clients) c.socket.close();
    }

    public static void main(String[] args) throws Exception {
        Relay r = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(r.url());
        Thread.currentThread().join();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> new Client(s).run(), "relay-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private final class Client {
        final Socket socket;
        final Map<String, JsonArray> subs = new java.util.concurrent.ConcurrentHashMap<>();
        OutputStream out;

        Client(Socket socket) { this.socket = socket; }

        void run() {
            try (Socket s = socket) {
                InputStream in = s.getInputStream();
                out = s.getOutputStream();
                if (!upgrade(in)) return;
                clients.add(this);
                DataInputStream d = new DataInputStream(in);
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                while (true) {
                    int b0 = d.readUnsignedByte(), b1 = d.readUnsignedByte();
                    long len = b1 & 0x7F;
                    if (len == 126) len = d.readUnsignedShort();
                    else if (len == 127) len = d.readLong();
                    if (len > 16 << 20) return;
                    byte[] mask = new byte[4];
                    // Unmasked client frames are read as they come, while RFC 6455 has a server
                    // close the connection on any client frame that is not masked.
                    if ((b1 & 0x80) != 0) d.readFully(mask);
                    byte[] data = new byte[(int) len];
                    d.readFully(data);
                    for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
                    int op = b0 & 0x0F;
                    if (op == 8) { frame(8, data); return; }
                    if (op == 9) { frame(10, data); continue; }
                    if (op == 10) continue;
                    message.write(data);
                    if ((b0 & 0x80) == 0) continue;
                    // Malformed UTF-8 is decoded with replacement characters and the message still
                    // handled, while RFC 6455 has the endpoint fail the connection on invalid
                    // UTF-8 text.
                    String text = message.toString(StandardCharsets.UTF_8);
                    message.reset();
                    handle(this, text);
                }
            } catch (IOException e) {
                // The link is gone.
            } finally {
                clients.remove(this);
            }
        }

        /** Reads the HTTP request and answers 101 with the key's accept value. */
        boolean upgrade(InputStream in) throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c < 0 || head.size() > 65536) return false;
                head.write(c);
            }
            String key = null;
            for (String line : head.toString(StandardCharsets.ISO_8859_1).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
                    key = line.substring(colon + 1).trim();
                }
            }
            if (key == null) {
                out.write("HTTP/1.1 426 Upgrade Required\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return false;
            }
            String accept = ByteString.encodeString(key + GUID, StandardCharsets.ISO_8859_1).sha1().base64();
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return true;
        }

        synchronized void frame(int op, byte[] data) throws IOException {
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0x80 | op);
            if (data.length < 126) f.write(data.length);
            else if (data.length < 65536) { f.write(126); f.write(data.length >> 8); f.write(data.length); }
            else { f.write(127); for (int i = 7; i >= 0; i--) f.write((int) ((long) data.length >> (8 * i))); }
            f.write(data);
            out.write(f.toByteArray());
            out.flush();
        }

        void send(Object... parts) {
            JsonArray a = new JsonArray();
            for (Object p : parts) {
                if (p instanceof JsonElement) a.add((JsonElement) p);
                else if (p instanceof Boolean) a.add((Boolean) p);
                else a.add(String.valueOf(p));
            }
            try {
                frame(1, GSON.toJson(a).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                try { socket.close(); } catch (IOException ignored) { }
            }
        }
    }

    private void handle(Client c, String text) {
        JsonArray a;
        try {
            a = JsonParser.parseString(text).getAsJsonArray();
            String type = a.get(0).getAsString();
            if (type.equals("EVENT")) publish(c, a.get(1).getAsJsonObject());
            else if (type.equals("REQ")) subscribe(c, a);
            else if (type.equals("CLOSE")) c.subs.remove(a.get(1).getAsString());
            else c.send("NOTICE", "unknown message: " + type);
        } catch (RuntimeException e) {
            c.send("NOTICE", "invalid: " + e.getMessage());
        }
    }

    private void publish(Client c, JsonObject e) {
        String id = e.get("id").getAsString();
        JsonArray body = new JsonArray();
        body.add(0);
        body.add(e.get("pubkey"));
        body.add(e.get("created_at"));
        body.add(e.get("kind"));
        body.add(e.get("tags"));
        body.add(e.get("content"));
        if (!e.has("sig") || !ByteString.encodeUtf8(GSON.toJson(body)).sha256().hex().equals(id)) {
            c.send("OK", id, false, "invalid: bad event id");
            return;
        }
        int kind = e.get("kind").getAsInt();
        synchronized (this) {
            if (!ids.add(id)) {
                c.send("OK", id, true, "duplicate: already have this event");
                return;
            }
            // Ephemeral events are passed on, not kept.
            if (kind < 20000 || kind >= 30000) events.add(e);
        }
        c.send("OK", id, true, "");
        for (Client other : clients) {
            for (Map.Entry<String, JsonArray> sub : other.subs.entrySet()) {
                if (matchesAny(sub.getValue(), e)) other.send("EVENT", sub.getKey(), e);
            }
        }
    }

    private void subscribe(Client c, JsonArray a) {
        String subId = a.get(1).getAsString();
        JsonArray filters = new JsonArray();
        for (int i = 2; i < a.size(); i++) filters.add(a.get(i).getAsJsonObject());
        c.subs.put(subId, filters);
        Set<JsonObject> found = new LinkedHashSet<>();
        synchronized (this) {
            for (JsonElement f : filters) {
                List<JsonObject> hits = new ArrayList<>();
                for (JsonObject e : events) if (matches(f.getAsJsonObject(), e)) hits.add(e);
                // The newest first; limit keeps that many of them.
                hits.sort(Comparator.comparingLong((JsonObject e) -> e.get("created_at").getAsLong()).reversed()
                    .thenComparing(e -> e.get("id").getAsString()));
                JsonObject filter = f.getAsJsonObject();
                int limit = filter.has("limit") ? filter.get("limit").getAsInt() : hits.size();
                found.addAll(hits.subList(0, Math.min(limit, hits.size())));
            }
        }
        for (JsonObject e : found) c.send("EVENT", subId, e);
        c.send("EOSE", subId);
    }

    private static boolean matchesAny(JsonArray filters, JsonObject e) {
        for (JsonElement f : filters) if (matches(f.getAsJsonObject(), e)) return true;
        return false;
    }

    private static boolean matches(JsonObject f, JsonObject e) {
        for (Map.Entry<String, JsonElement> cond : f.entrySet()) {
            String k = cond.getKey();
            JsonElement v = cond.getValue();
            long at = e.get("created_at").getAsLong();
            switch (k) {
                case "ids": if (!v.getAsJsonArray().contains(e.get("id"))) return false; break;
                case "authors": if (!v.getAsJsonArray().contains(e.get("pubkey"))) return false; break;
                case "kinds": if (!v.getAsJsonArray().contains(e.get("kind"))) return false; break;
                case "since": if (at < v.getAsLong()) return false; break;
                case "until": if (at > v.getAsLong()) return false; break;
                case "limit": break;
                default:
                    if (k.length() == 2 && k.charAt(0) == '#' && !tagged(e, k.substring(1), v.getAsJsonArray())) return false;
            }
        }
        return true;
    }

    private static boolean tagged(JsonObject e, String name, JsonArray values) {
        for (JsonElement t : e.getAsJsonArray("tags")) {
            JsonArray tag = t.getAsJsonArray();
            if (tag.size() > 1 && tag.get(0).getAsString().equals(name) && values.contains(tag.get(1))) return true;
        }
        return false;
    }
}
