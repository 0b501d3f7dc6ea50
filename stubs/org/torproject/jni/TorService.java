// Stand-in for tor-android's TorService (native Tor, which can't run on this machine): a bound
// service that reports its status by the same local broadcast, and runs a small SOCKS5 proxy
// (RFC 1928, with RFC 1929 user names) on 127.0.0.1 that connects onward directly. It is not Tor:
// the exit is this machine, so a Tor check through it finds no Tor.
package org.torproject.jni;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TorService extends Service {
    public static final String ACTION_STATUS = "org.torproject.android.intent.action.STATUS";
    public static final String EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS";
    public static final String STATUS_OFF = "OFF";
    public static final String STATUS_ON = "ON";
    public static final String STATUS_STARTING = "STARTING";
    public static final String STATUS_STOPPING = "STOPPING";

    private final IBinder binder = new LocalBinder();
    private volatile ServerSocket socks;

    public class LocalBinder extends Binder {
        public TorService getService() { return TorService.this; }
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public void onCreate() {
        super.onCreate();
        status(STATUS_STARTING);
        daemon("tor-socks", () -> {
            try {
                socks = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                status(STATUS_OFF);
                return;
            }
            status(STATUS_ON);
            ServerSocket ss = socks;
            while (true) {
                Socket s;
                try { s = ss.accept(); } catch (IOException e) { return; }
                daemon("tor-socks-link", () -> proxy(s));
            }
        });
    }

    @Override
    public void onDestroy() {
        status(STATUS_STOPPING);
        ServerSocket ss = socks;
        socks = null;
        if (ss != null) try { ss.close(); } catch (IOException ignored) { }
        status(STATUS_OFF);
        super.onDestroy();
    }

    /** The SOCKS port, or -1 before the proxy listens. */
    public int getSocksPort() {
        ServerSocket ss = socks;
        return ss == null ? -1 : ss.getLocalPort();
    }

    private void status(String s) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STATUS).putExtra(EXTRA_STATUS, s));
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** One SOCKS5 CONNECT: greeting, user name, request, then bytes both ways. */
    private static void proxy(Socket s) {
        Socket onward = new Socket();
        try {
            s.setSoTimeout(60_000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // Only SOCKS version 5 is accepted here, while Tor's SOCKS port also takes SOCKS4 and
            // 4a.
            if (in.readUnsignedByte() != 5) throw new IOException("not SOCKS5");
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            int method = 0xFF;
            for (byte m : methods) if (m == 2 || (m == 0 && method == 0xFF)) method = m;
            out.write(new byte[] {5, (byte) method});
            out.flush();
            if (method == 0xFF) throw new IOException("no acceptable method");
            // The stub reads the user name and password, discards them and accepts any pair,
            // whereas Tor by default uses them to keep streams on separate circuits.
            if (method == 2) {
                if (in.readUnsignedByte() != 1) throw new IOException("bad user name version");
                in.readFully(new byte[in.readUnsignedByte()]);
                in.readFully(new byte[in.readUnsignedByte()]);
                out.write(new byte[] {1, 0});
                out.flush();
            }
            byte[] head = new byte[4];
            in.readFully(head);
            String host;
            if (head[3] == 1 || head[3] == 4) {
                byte[] a = new byte[head[3] == 1 ? 4 : 16];
                in.readFully(a);
                host = InetAddress.getByAddress(a).getHostAddress();
            } else if (head[3] == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                reply(out, 8);
                throw new IOException("bad address type");
            }
            int port = in.readUnsignedShort();
            // Only CONNECT is served, so Tor's own RESOLVE commands get code 7 here.
            if (head[1] != 1) {
                reply(out, 7);
                throw new IOException("only CONNECT");
            }
            try {
                // Building the address resolves the name on this machine, not at a Tor exit, so a
                // .onion name fails and the client gets code 4.
                onward.connect(new InetSocketAddress(host, port), 30_000);
            } catch (IOException e) {
                reply(out, 4);
                throw e;
            }
            reply(out, 0);
            s.setSoTimeout(0);
            daemon("tor-socks-link", () -> pipe(onward, s));
            pipe(s, onward);
        } catch (IOException e) {
            close(s);
            close(onward);
        }
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // Either side hung up.
        }
        close(from);
        close(to);
    }

    private static void close(Socket s) {
        try { s.close(); } catch (IOException ignored) { }
    }
}
