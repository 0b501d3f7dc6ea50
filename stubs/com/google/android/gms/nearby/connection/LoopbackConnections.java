// Stand-in for Google Nearby Connections (Play services, not served on Maven Central): the air
// between the phones on this machine. An advertiser keeps a card (its port and name) fresh in a
// shared folder, discoverers read the folder, and connections and payloads go over TCP on
// 127.0.0.1. The folder is the system property "nearby.air" (default: nearby-air in the temp
// folder), so two processes started with the same one find each other. Callbacks and task
// listeners run on the main looper, as with Play services.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class LoopbackConnections implements ConnectionsClient {
    private static final int HELLO = 1, ACCEPT = 2, PAYLOAD = 3;
    /** A card not refreshed for this long belongs to a phone that is gone. */
    private static final long FRESH_MS = 4000;
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r, "nearby-air");
        t.setDaemon(true);
        return t;
    };

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(DAEMON);
    /** Dials and writes, in order. */
    private final ExecutorService out = Executors.newSingleThreadExecutor(DAEMON);
    private final SecureRandom random = new SecureRandom();
    private final File air;
    /** This phone's card name, the same for every phone that sees it. */
    private final String token = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    /** Card token to the endpoint id this phone knows that phone by. */
    private final Map<String, String> ids = new ConcurrentHashMap<>();
    /** Tokens reported found by the current discovery. */
    private final Set<String> reported = new HashSet<>();

    private ServerSocket server;
    private String advertName;
    private ConnectionLifecycleCallback advertising;
    private File card;
    private ScheduledFuture<?> beat;
    private String discoverId;
    private EndpointDiscoveryCallback discovery;
    private ScheduledFuture<?> scan;

    private static final class Endpoint {
        final String id;
        volatile String name = "";
        /** The port of its card; 0 when it only called in. */
        volatile int port;
        Socket socket;
        DataOutputStream output;
        ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloads;
        boolean acceptedHere, acceptedThere, connected;

        Endpoint(String id) { this.id = id; }
    }

    public LoopbackConnections() {
        air = new File(System.getProperty("nearby.air",
            new File(System.getProperty("java.io.tmpdir"), "nearby-air").getPath()));
    }

    @Override
    public synchronized Task<Void> startAdvertising(String name, String serviceId,
            ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        if (advertising != null) return fail(8001, "STATUS_ALREADY_ADVERTISING");
        try {
            listen();
            File dir = new File(air, serviceId);
            Files.createDirectories(dir.toPath());
            card = new File(dir, token);
            advertName = name;
            writeCard();
        } catch (IOException e) {
            return fail(13, "ERROR: " + e);
        }
        advertising = callback;
        card.deleteOnExit();
        beat = timer.scheduleWithFixedDelay(this::writeCard, 1, 1, TimeUnit.SECONDS);
        return Tasks.forResult(null);
    }

    @Override
    public synchronized void stopAdvertising() {
        if (advertising == null) return;
        advertising = null;
        beat.cancel(false);
        card.delete();
        card = null;   // a beat already under way writes no card again
    }

    @Override
    public synchronized Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback,
            DiscoveryOptions options) {
        if (discovery != null) return fail(8002, "STATUS_ALREADY_DISCOVERING");
        discovery = callback;
        discoverId = serviceId;
        scan = timer.scheduleWithFixedDelay(this::scan, 0, 500, TimeUnit.MILLISECONDS);
        return Tasks.forResult(null);
    }

    @Override
    public synchronized void stopDiscovery() {
        if (discovery == null) return;
        discovery = null;
        scan.cancel(false);
        reported.clear();
    }

    @Override
    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        Endpoint e = endpoints.get(endpointId);
        if (e == null || e.port == 0) return fail(8013, "STATUS_ENDPOINT_UNKNOWN");
        synchronized (this) {
            if (e.socket != null) return fail(8003, "STATUS_ALREADY_CONNECTED_TO_ENDPOINT");
            e.socket = new Socket();
            e.lifecycle = callback;
            e.acceptedHere = e.acceptedThere = e.connected = false;
        }
        Socket s = e.socket;
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        out.execute(() -> {
            try {
                s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), e.port), 5000);
                DataOutputStream o = new DataOutputStream(s.getOutputStream());
                byte[] hello = (token + "\n" + name).getBytes(StandardCharsets.UTF_8);
                o.writeByte(HELLO);
                o.writeInt(hello.length);
                o.write(hello);
                o.flush();
                synchronized (this) { e.output = o; }
            } catch (IOException x) {
                synchronized (this) { if (e.socket == s) e.socket = null; }
                done.setException(api(8012, "STATUS_ENDPOINT_IO_ERROR"));
                return;
            }
            done.setResult(null);
            main.post(() -> callback.onConnectionInitiated(e.id, new ConnectionInfo(e.name)));
            DAEMON.newThread(() -> reader(e, s, null)).start();
        });
        return done.getTask();
    }

    @Override
    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        Endpoint e = endpoints.get(endpointId);
        boolean now;
        synchronized (this) {
            if (e == null || e.socket == null) return fail(8011, "STATUS_NOT_CONNECTED_TO_ENDPOINT");
            e.payloads = callback;
            e.acceptedHere = true;
            now = e.acceptedThere && !e.connected;
            if (now) e.connected = true;
        }
        Task<Void> sent = write(e, ACCEPT, 0, null);
        if (now) connected(e);
        return sent;
    }

    @Override
    public Task<Void> sendPayload(String endpointId, Payload payload) {
        Endpoint e = endpoints.get(endpointId);
        synchronized (this) {
            if (e == null || !e.connected) return fail(8011, "STATUS_NOT_CONNECTED_TO_ENDPOINT");
        }
        // Byte payloads of any length are framed and sent here, while Play services caps byte
        // payloads at ConnectionsClient.MAX_BYTES_DATA_SIZE.
        return write(e, PAYLOAD, payload.getId(), payload.asBytes());
    }

    /** Payloads go whole, so none is ever in flight to cancel. */
    @Override
    public Task<Void> cancelPayload(long payloadId) {
        return Tasks.forResult(null);
    }

    /** Hangs up on everyone; the other phones hear it, this one gets no callback. */
    @Override
    public void stopAllEndpoints() {
        // Advertising, discovery and the endpoints known from cards keep going, unlike the Play
        // services stopAllEndpoints, which also stops advertising and discovery.
        ArrayList<Socket> all = new ArrayList<>();
        synchronized (this) {
            for (Endpoint e : endpoints.values()) {
                if (e.socket != null) all.add(e.socket);
                forget(e);
            }
        }
        for (Socket s : all) close(s);
    }

    private void forget(Endpoint e) {
        e.socket = null;
        e.output = null;
        e.acceptedHere = e.acceptedThere = e.connected = false;
        if (e.port == 0) endpoints.remove(e.id);
    }

    private void connected(Endpoint e) {
        ConnectionLifecycleCallback c = e.lifecycle;
        main.post(() -> c.onConnectionResult(e.id, new ConnectionResolution(new Status(0))));
    }

    private Task<Void> write(Endpoint e, int type, long id, byte[] bytes) {
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        out.execute(() -> {
            Socket s;
            DataOutputStream o;
            synchronized (this) { s = e.socket; o = e.output; }
            try {
                if (o == null) throw new IOException("not connected");
                o.writeByte(type);
                if (type == PAYLOAD) {
                    o.writeLong(id);
                    o.writeInt(bytes.length);
                    o.write(bytes);
                }
                o.flush();
                done.setResult(null);
            } catch (IOException x) {
                if (s != null) close(s);
                done.setException(api(8012, "STATUS_ENDPOINT_IO_ERROR"));
            }
        });
        return done.getTask();
    }

    private void listen() throws IOException {
        if (server != null) return;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ServerSocket ss = server;
        DAEMON.newThread(() -> {
            while (true) {
                Socket s;
                try { s = ss.accept(); } catch (IOException x) { return; }
                DAEMON.newThread(() -> called(s)).start();
            }
        }).start();
    }

    /** Another phone dials in: it says who it is, then this phone's advertising callback hears of it. */
    private void called(Socket s) {
        Endpoint e;
        String name;
        ConnectionLifecycleCallback c;
        DataInputStream in;
        try {
            in = new DataInputStream(s.getInputStream());
            if (in.readByte() != HELLO) throw new IOException("no hello");
            byte[] hello = new byte[in.readInt()];
            in.readFully(hello);
            String[] parts = new String(hello, StandardCharsets.UTF_8).split("\n", 2);
            name = parts[1];
            synchronized (this) {
                c = advertising;
                String id = ids.computeIfAbsent(parts[0], t -> newId());
                e = endpoints.computeIfAbsent(id, Endpoint::new);
                if (c == null || e.socket != null) throw new IOException("not taking calls");
                e.name = name;
                e.socket = s;
                e.output = new DataOutputStream(s.getOutputStream());
                e.lifecycle = c;
                e.acceptedHere = e.acceptedThere = e.connected = false;
            }
        } catch (IOException | RuntimeException x) {
            close(s);
            return;
        }
        main.post(() -> c.onConnectionInitiated(e.id, new ConnectionInfo(name)));
        reader(e, s, in);
    }

    private void reader(Endpoint e, Socket s, DataInputStream given) {
        try {
            DataInputStream in = given != null ? given : new DataInputStream(s.getInputStream());
            while (true) {
                int type = in.readByte();
                if (type == ACCEPT) {
                    boolean now;
                    synchronized (this) {
                        if (e.socket != s) return;
                        e.acceptedThere = true;
                        now = e.acceptedHere && !e.connected;
                        if (now) e.connected = true;
                    }
                    if (now) connected(e);
                } else if (type == PAYLOAD) {
                    long id = in.readLong();
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    PayloadCallback p;
                    synchronized (this) { p = e.socket == s && e.connected ? e.payloads : null; }
                    // Only onPayloadReceived is posted, on the receiving side;
                    // onPayloadTransferUpdate is never called on either phone, while Play services
                    // reports each transfer's progress and success through it.
                    if (p != null) main.post(() -> p.onPayloadReceived(e.id, new Payload(id, bytes)));
                } else {
                    throw new IOException("bad frame " + type);
                }
            }
        } catch (IOException x) {
            dropped(e, s);
        }
    }

    private void dropped(Endpoint e, Socket s) {
        close(s);
        boolean was, pending;
        ConnectionLifecycleCallback c;
        synchronized (this) {
            if (e.socket != s) return;   // hung up here, or already replaced
            was = e.connected;
            pending = !was;
            c = e.lifecycle;
            forget(e);
        }
        if (was) main.post(() -> c.onDisconnected(e.id));
        else if (pending && c != null) {
            main.post(() -> c.onConnectionResult(e.id,
                new ConnectionResolution(new Status(8004, "STATUS_CONNECTION_REJECTED"))));
        }
    }

    private synchronized void writeCard() {
        if (card == null || advertName == null) return;
        try {
            File tmp = new File(card.getParentFile(), token + ".tmp");
            Files.write(tmp.toPath(), (server.getLocalPort() + "\n" + advertName).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), card.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            // The next beat tries again.
        }
    }

    /** Reads the cards: new fresh ones are found, vanished or stale ones are lost. */
    private synchronized void scan() {
        EndpointDiscoveryCallback d = discovery;
        if (d == null) return;
        File[] cards = new File(air, discoverId).listFiles();
        long now = System.currentTimeMillis();
        Set<String> present = new HashSet<>();
        if (cards != null) for (File f : cards) {
            String t = f.getName();
            if (t.equals(token) || t.endsWith(".tmp") || now - f.lastModified() > FRESH_MS) continue;
            String[] parts;
            int port;
            try (InputStream in = Files.newInputStream(f.toPath())) {
                parts = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n", 2);
                port = Integer.parseInt(parts[0]);
            } catch (IOException | RuntimeException x) {
                continue;
            }
            if (parts.length < 2) continue;
            present.add(t);
            String id = ids.computeIfAbsent(t, k -> newId());
            Endpoint e = endpoints.computeIfAbsent(id, Endpoint::new);
            e.port = port;
            if (e.socket == null) e.name = parts[1];
            if (reported.add(t)) {
                DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(parts[1]);
                main.post(() -> { if (discovery == d) d.onEndpointFound(id, info); });
            }
        }
        for (String t : new ArrayList<>(reported)) {
            if (present.contains(t)) continue;
            reported.remove(t);
            String id = ids.get(t);
            main.post(() -> { if (discovery == d) d.onEndpointLost(id); });
        }
    }

    private String newId() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        while (true) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 4; i++) b.append(abc.charAt(random.nextInt(abc.length())));
            if (!ids.containsValue(b.toString())) return b.toString();
        }
    }

    private static void close(Socket s) {
        try { s.close(); } catch (IOException ignored) { }
    }

    private static ApiException api(int code, String name) {
        return new ApiException(new Status(code, name));
    }

    private static Task<Void> fail(int code, String name) {
        return Tasks.forException(api(code, name));
    }
}
