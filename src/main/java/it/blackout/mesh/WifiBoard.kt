/*
 * Runs a small HTTP server on port 8080 next to an Android local-only hotspot, so browsers nearby
 * can read recent public mesh messages and post new ones. start() records the IPv4 addresses
 * already present, starts the accept thread and then asks WifiManager for the hotspot. Hotspot
 * callbacks run on the main looper, update the status text and call the caller's changed() hook.
 * Each accepted socket passes BoardRules and a per-host door, gets a watchdog that closes it, and
 * goes to a fixed pool, while overflow goes to a single "busy" responder. stop() clears the shared
 * on flag and closes the reservation and the server socket, which ends the accept loop.
 */
package it.blackout.mesh

import android.content.Context
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.LocalOnlyHotspotReservation
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bacheca via Wi-Fi: il telefono apre una rete locale (LocalOnlyHotspot, niente
 * internet) e serve sulla porta 8080 una pagina da cui leggere i messaggi pubblici
 * recenti e postarne di nuovi, senza app.
 *
 * Prima di aprire la rete si segnano gli indirizzi già presenti, così l'indirizzo
 * da mostrare si cerca tra quelli comparsi dopo.
 */
object WifiBoard {

    /**
     * busy() sends this body with a 503 and Retry-After: 5, whatever the request was; the page
     * script shows its own text on a 503 and does not read this body.
     */
    private const val BUSY = """{"ok":false,"error":"The board is busy. Try again in a few seconds."}"""
    private const val LIST_FRESH_MS = 2000L
    /**
     * Per-host and global limits handed to the BoardDoor and BoardPosts instances below. MAX_NAME
     * and MAX_TEXT match the maxlength attributes in PAGE, and post() trims anything longer that a
     * client sends.
     */
    private const val MAX_CLIENT_CONNECTIONS = 4
    private const val MAX_CLIENT_DOWNLOADS = 2
    private const val MAX_CLIENT_POSTS_PER_MINUTE = 4
    private const val MAX_DOWNLOADS = 6
    private const val MAX_NAME = 30
    private const val MAX_POSTS_PER_MINUTE = 10
    private const val MAX_TEXT = 500
    private const val MIN_POST_GAP_MS = 5000L

    /**
     * Hotspot callbacks, the delayed UI refreshes and the stop() after a failed bind all run on
     * the main thread through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Kept so stop() can close the hotspot; it is null until onStarted and again after onStopped.
     */
    private var reservation: LocalOnlyHotspotReservation? = null

    /**
     * These are read by the accept thread, the pool threads and the main thread. app feeds
     * messages() and apk(), and on is the flag each async path checks before it acts.
     */
    @Volatile private var app: Context? = null
    @Volatile private var server: ServerSocket? = null
    @Volatile private var wifi: String? = null
    @Volatile private var on = false
    @Volatile private var error: String? = null

    /** Reti già attive quando parte l'hotspot, per riconoscere la nuova. */
    @Volatile private var before: Set<String> = emptySet()

    /**
     * Fixed port: if another socket already holds it, the bind in startServer fails and status
     * reports the error.
     */
    const val PORT = 8080

    val running: Boolean get() = on

    /** Riga mostrabile nella UI (SSID + password) oppure errore. */
    val status: String
        get() {
            // When off, this shows the last bind error, or "Off"; start() clears error.
            if (!on) return error ?: "Off"
            val w = wifi ?: "Opening a Wi-Fi network…"
            // address() is recomputed on every read, so the shown host can change once the hotspot
            // interface gets its address.
            val host = address()
            return "$w\nThen open in a browser: http://$host:$PORT"
        }

    // pool limitato di thread per le connessioni
    private val pool = ThreadPoolExecutor(8, 8, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(16))

    // thread a parte per rispondere "occupato" a chi non trova posto
    private val refusals = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(8)) { r ->
        Thread(r, "board-busy").apply { isDaemon = true }
    }

    /**
     * Every successful enter(host) is paired with exactly one leave(host), either in the pool
     * task's finally or in the rejection branch.
     */
    private val door = BoardDoor(MAX_CLIENT_CONNECTIONS)

    /**
     * Consulted once per valid POST in post(), keyed by client IP and wall-clock time.
     */
    private val posts = BoardPosts(MIN_POST_GAP_MS, MAX_POSTS_PER_MINUTE, MAX_CLIENT_POSTS_PER_MINUTE)

    /**
     * A second call while running does nothing; a call after stop() resets the status fields and
     * starts over.
     */
    fun start(ctx: Context, changed: () -> Unit) {
        if (on) return
        on = true; wifi = null; error = null
        // Snapshot taken before the hotspot opens, so address() can prefer an address that appears
        // afterwards.
        before = addresses().keys
        app = ctx.applicationContext
        // The server starts before the hotspot request, so it still serves clients on the phone's
        // current Wi-Fi when the hotspot fails, as FALLBACK tells the user.
        startServer(changed)
        try {
            val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
            // Passing main makes every callback below run on the main looper.
            wm.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(res: LocalOnlyHotspotReservation) {
                    // stop() arrivato prima dell'avvio: chiudi subito.
                    if (!on) { res.close(); return }
                    // Stored only while on; stop() closes it.
                    reservation = res
                    val (ssid, pass) = credentials(res)
                    wifi = "Wi-Fi network: $ssid\nPassword: $pass"
                    changed()
                    // The hotspot address may not exist yet when onStarted fires. Because status
                    // calls address() on each read, these later changed() calls let the UI show it
                    // once it appears.
                    main.postDelayed({ changed() }, 2000)
                    main.postDelayed({ changed() }, 6000)
                }
                // Only the hotspot ends here. The server keeps running and on stays true.
                override fun onStopped() { reservation = null; wifi = "The Wi-Fi network stopped. $FALLBACK"; changed() }
                override fun onFailed(reason: Int) {
                    // ERROR_TETHERING_DISALLOWED gets its own message; any other reason gets the
                    // generic one. In both cases the server stays up.
                    wifi = (if (reason == WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED)
                        "This phone doesn't allow its own Wi-Fi network."
                    else "Couldn't open a Wi-Fi network. Turn off the phone's hotspot and try again.") + " " + FALLBACK
                    changed()
                }
            }, main)
        } catch (_: Exception) {
            // LocalOnlyHotspot richiede Wi-Fi e permesso di posizione attivi.
            wifi = "Couldn't open a Wi-Fi network: turn Wi-Fi and Location on and try again. $FALLBACK"
            // Reached when startLocalOnlyHotspot throws; as with onFailed, the board keeps serving
            // on other networks.
            changed()
        }
    }

    /**
     * Appended to every hotspot failure or stop text.
     */
    private const val FALLBACK = "People on the same Wi-Fi as this phone can still use the board."

    /**
     * on is cleared first, so a late onStarted closes its reservation and a late bind closes its
     * socket. Closing the server makes the blocked accept() throw, which ends the accept loop.
     */
    fun stop() {
        on = false
        reservation?.close(); reservation = null
        server?.close(); server = null
    }

    /** SSID e password della rete aperta: su Android 11+ dalla SoftApConfiguration,
     *  prima dalla vecchia WifiConfiguration. */
    @Suppress("DEPRECATION")
    private fun credentials(res: LocalOnlyHotspotReservation): Pair<String, String> =
        if (Build.VERSION.SDK_INT >= 30) {
            // From API 30 the config comes from SoftApConfiguration; a null SSID shows "?" and a
            // null passphrase shows "none".
            val conf = res.softApConfiguration
            (conf.ssid ?: "?") to (conf.passphrase ?: "none")
        } else {
            // Before API 30 the whole WifiConfiguration may be null, giving the same "?" and
            // "none" fallbacks.
            val conf = res.wifiConfiguration
            (conf?.SSID ?: "?") to (conf?.preSharedKey ?: "none")
        }

    /**
     * Maps each IPv4 address of an up, non-loopback interface to its interface name. It returns an
     * empty map when the interface list is null, and if an address appears twice, toMap keeps the
     * last interface.
     */
    private fun addresses(): Map<String, String> =
        (NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { ni ->
                ni.inetAddresses.toList().filterIsInstance<Inet4Address>()
                    .mapNotNull { it.hostAddress?.to(ni.name) }
            }.toMap()

    /** Indirizzo da mostrare: un IP comparso dopo l'avvio (scartando le interfacce dati
     *  cellulare), altrimenti uno su un'interfaccia da hotspot nota, altrimenti il primo. */
    private fun address(): String {
        // Interfaces whose names start with these prefixes are never shown as the board address.
        val cellular = arrayOf("rmnet", "ccmni", "dummy", "tun")
        val ours = addresses().filterValues { iface -> cellular.none { iface.startsWith(it) } }
        (ours.keys - before).firstOrNull()?.let { return it }               // hotspot fresco
        // If no new address exists, the first address on an interface with one of these name
        // prefixes wins, in map order.
        val known = arrayOf("ap", "swlan", "softap", "wlan1", "wlan2")
        ours.entries.firstOrNull { e -> known.any { e.value.startsWith(it) } }?.let { return it.key }
        // The literal "this-phone" is shown only when no usable IPv4 address exists at all.
        return ours.keys.firstOrNull() ?: "this-phone"
    }

    private fun startServer(changed: () -> Unit) {
        // Daemon thread, so it never keeps the process alive. It owns the ServerSocket for its
        // whole life.
        thread(isDaemon = true, name = "wifi-board") {
            // On a bind failure it records the error, then runs stop() and changed() on the main
            // thread, so status shows the error because on is false.
            val s = try { ServerSocket(PORT) }
                    catch (_: Exception) {
                        error = "Couldn't start the board. Restart DarkProof and try again."; main.post { stop(); changed() }; return@thread
                    }
            server = s
            // A stop() that came before the bind found no server to close.
            if (!on) s.close()
            // The loop ends only through an exception, normally the one from stop() closing s. The
            // finally clears server only if it still points at this socket, leaving alone a socket
            // from a later start().
            try {
                while (true) {
                    // Blocks until a client connects or the socket is closed.
                    val sock = s.accept()
                    val host = sock.inetAddress?.hostAddress ?: "?"
                    // Rejected peers are closed with no reply and take no door slot.
                    if (!BoardRules.mayEnter(sock.inetAddress)) { runCatching { sock.close() }; continue }
                    // A host already at MAX_CLIENT_CONNECTIONS open connections gets a 503
                    // instead.
                    if (!door.enter(host)) { refuse(sock); continue }
                    // scadenza rigida: un client che non scrive mai non tiene occupato un thread
                    val expiry = limit(sock, 30)
                    try { pool.execute { try { handle(sock, expiry) } finally { door.leave(host) } } }
                    catch (_: RejectedExecutionException) {
                        // The pool rejects once its 8 threads are busy and its 16 queue slots are
                        // full; the watchdog and door slot are released before the 503.
                        expiry.cancel(false); door.leave(host); refuse(sock)
                    }
                }
            } catch (_: Exception) {
                // accept() fallisce quando stop() chiude il socket
            } finally { s.close(); if (server === s) server = null }
        }
    }

    /**
     * One refusal thread with an 8-slot queue; past that, the socket is closed without any reply.
     */
    private fun refuse(s: Socket) {
        try { refusals.execute { busy(s) } }
        catch (_: RejectedExecutionException) { runCatching { s.close() } }
    }

    /**
     * Replies only to nearby clients. The read timeout and the deadline bound this thread to
     * roughly 300 ms per socket.
     */
    private fun busy(s: Socket) {
        runCatching {
            s.use {
                if (!nearby(s)) return@use
                s.soTimeout = 300
                respond(s, 503, "application/json", BUSY, retryAfter = 5)
                // Output is half-closed and the unread request drained before closing, because
                // closing with unread input can reset the connection and discard the 503 before
                // the client reads it.
                s.shutdownOutput()
                // legge fino a 8 KB della richiesta, per al massimo 300 ms, prima di chiudere
                val buf = ByteArray(1024)
                val deadline = System.nanoTime() + 300_000_000L
                val input = s.getInputStream()
                var total = 0
                // Stops at 8192 bytes, at end of stream, at the deadline, or when a read times out
                // and throws into runCatching.
                while (total < 8192 && System.nanoTime() < deadline) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                }
            }
        }
    }

    /**
     * Scadenza rigida di ogni connessione, cancellabile a risposta fatta. Per i
     * download viene sostituita da una più lunga.
     */
    private val watchdog = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "board-watchdog").apply { isDaemon = true }
    }

    /**
     * Returns the future so callers can cancel the close once their response is done.
     */
    private fun limit(sock: Socket, seconds: Long) =
        watchdog.schedule({ runCatching { sock.close() } }, seconds, TimeUnit.SECONDS)

    /** Se il client è vicino, guardando l'indirizzo del nostro lato di questa connessione. */
    private fun nearby(sock: Socket): Boolean = runCatching {
        val interfaces = NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
        val ours = sock.localAddress
        // prefisso e nome dell'interfaccia che porta il nostro indirizzo
        val owner = interfaces.firstOrNull { it.interfaceAddresses.any { a -> a.address == ours } }
        // The prefix length of the exact local address; -1 if no interface carries it.
        val prefix = owner?.interfaceAddresses?.firstOrNull { it.address == ours }
            ?.networkPrefixLength ?: -1
        // Gets the peer address, our address, its prefix and interface name, plus every local
        // address. Any exception in this lookup counts as not nearby.
        BoardRules.nearby(sock.inetAddress, ours, prefix.toInt(), owner?.name,
            interfaces.flatMap { it.inetAddresses.toList() })
    }.getOrDefault(false)

    private fun handle(sock: Socket, first: ScheduledFuture<*>) {
        // use closes the socket on every path, including the early returns below.
        sock.use { s ->
            var expiry = first
            try {
                // ricontrollo sul socket accettato, con il nostro indirizzo effettivo
                if (!nearby(s)) return
                val host = s.inetAddress?.hostAddress ?: "?"
                // Each read may block up to 10 s; the watchdog still bounds the whole connection.
                s.soTimeout = 10_000
                val input = BufferedInputStream(s.getInputStream())
                // If there is no complete head, it returns with no reply.
                val head = BoardHttp.readHead(input) ?: return
                val lines = head.split("\r\n")
                val parts = lines[0].split(" ")
                val method = parts.getOrElse(0) { "" }
                val path = parts.getOrElse(1) { "" }
                // The first Content-Length header, clamped to 0..4096, with 0 when missing or not
                // a number. Example: 9000 reads only 4096 bytes, and -5 reads none.
                val length = lines.firstOrNull { it.lowercase().startsWith("content-length:") }
                    ?.substringAfter(':')?.trim()?.toIntOrNull()?.coerceIn(0, 4096) ?: 0
                val body = ByteArray(length)
                var read = 0
                while (read < length) {
                    val n = input.read(body, read, length - read)
                    if (n < 0) break
                    read += n
                }
                // solo richieste dalla pagina stessa, rivolte a un indirizzo IP
                val origin = header(lines, "origin")
                val hostHeader = header(lines, "host")
                val cross = (origin != null && origin.substringAfter("://") != hostHeader) ||
                    (hostHeader == null || !hostHeader.substringBefore(':').all { it.isDigit() || it == '.' })
                when {
                    cross -> respond(s, 404, "text/plain", "Not found")
                    method == "GET" && path == "/" ->
                        respond(s, 200, "text/html; charset=utf-8", page())
                    // If apk() is null, the path falls through to the final 404.
                    method == "GET" && path == "/DarkProof.apk" && apk() != null ->
                        if (downloads.enter(host)) {
                            try {
                                expiry.cancel(false)
                                expiry = limit(s, 300)
                                sendFile(s, apk()!!)
                            } finally {
                                downloads.leave(host)
                            }
                        } else respond(s, 503, "text/plain", "Too many downloads right now. Try again in a minute.", retryAfter = 60)
                    method == "GET" && (path == "/messages" || path.startsWith("/messages?")) -> {
                        // BoardList receives monotonic and wall-clock times plus messages() as the
                        // builder. The result goes to BoardHttp.answer with the page's since
                        // value; the page script skips redrawing when the reply has no list.
                        val (status, answer) = list.get(SystemClock.elapsedRealtime(),
                            System.currentTimeMillis()) { messages() }
                        respond(s, 200, "application/json", BoardHttp.answer(BoardHttp.query(path, "since"), status, answer))
                    }
                    // If the form does not parse, the reply is 400; otherwise post() always
                    // answers 200, with ok set to true or false.
                    method == "POST" && path == "/send" ->
                        BoardHttp.form(String(body, Charsets.UTF_8))
                            ?.let { respond(s, 200, "application/json", post(s, it)) }
                            ?: respond(s, 400, "application/json", """{"ok":false,"error":"Malformed message."}""")
                    else -> respond(s, 404, "text/plain", "Not found")
                }
            } catch (_: IOException) {
                // connessione caduta: niente da rispondere
            } catch (_: Exception) {
                // Best effort: if writing the 500 also fails, the socket just closes.
                runCatching { respond(s, 500, "application/json",
                    """{"ok":false,"error":"Something went wrong. Try again."}""") }
            } finally { expiry.cancel(false) }
        }
    }

    /**
     * The first header whose lowercased line starts with "name:", trimmed, or null if absent.
     */
    private fun header(lines: List<String>, name: String) =
        lines.firstOrNull { it.lowercase().startsWith("$name:") }?.substringAfter(':')?.trim()

    /**
     * post() calls list.stale() after each accepted message.
     */
    private val list = BoardList(LIST_FRESH_MS)
    /**
     * A second door, with a global cap, used only for APK downloads.
     */
    private val downloads = BoardDoor(MAX_CLIENT_DOWNLOADS, MAX_DOWNLOADS)

    /**
     * Locale.US keeps the digits ASCII; the hour follows the device's default time zone.
     */
    private val time = SimpleDateFormat("HH:mm", Locale.US)

    /**
     * Builds a JSON array of at most the last 100 public messages, each with t (time), n (name)
     * and x (text) passed through WordFilter.
     */
    private fun messages(): String {
        val a = JSONArray()
        // il filtro delle parole si applica al testo mostrato nella pagina
        val v = app
        MeshEngine.snapshot().filter { it.public && (v == null || Moderation.visible(v, it)) }
            .takeLast(100).forEach {
                a.put(JSONObject().put("t", time.format(Date(it.ts)))
                    .put("n", WordFilter.clean(it.name)).put("x", WordFilter.clean(it.text)))
            }
        return a.toString()
    }

    /** Il nostro APK come file, se è un file unico (senza split) e non una build di debug. */
    private fun apk(): File? {
        // Returns null if there is no context, if the app is split, if it is debuggable, or if it
        // has no readable sourceDir; both the page link and the download route depend on this.
        val ctx = app ?: return null
        val info = ctx.applicationInfo
        if (!info.splitSourceDirs.isNullOrEmpty()) return null
        if (info.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0) return null
        return File(info.sourceDir ?: return null).takeIf { it.canRead() }
    }

    /**
     * Content-Length comes from f.length(), read before the copy starts.
     */
    private fun sendFile(sock: Socket, f: File) {
        val head = "HTTP/1.1 200 OK\r\n" +
            "Content-Type: application/vnd.android.package-archive\r\n" +
            "Content-Length: ${f.length()}\r\n" +
            "Content-Disposition: attachment; filename=\"DarkProof.apk\"\r\n" +
            "Connection: close\r\n\r\n"
        sock.soTimeout = 60_000
        val out = sock.getOutputStream()
        out.write(head.toByteArray(Charsets.US_ASCII))
        // 64 KB copy buffer; the whole transfer must finish before the 300 s watchdog closes the
        // socket.
        f.inputStream().use { it.copyTo(out, 64 * 1024) }
        out.flush()
    }

    /** Tra i caratteri di controllo tiene solo gli a capo; poi spazi ai bordi via e taglio a n. */
    private fun clean(s: String?, n: Int) =
        (s ?: "").filter { it == '\n' || !it.isISOControl() }.trim().take(n)

    private fun post(sock: Socket, f: Map<String, String>): String {
        val name = clean(f["name"], MAX_NAME)
        val text = clean(f["text"], MAX_TEXT)
        if (name.isEmpty() || text.isEmpty())
            return """{"ok":false,"error":"Write your name and a message."}"""
        val host = sock.inetAddress?.hostAddress ?: "?"
        // Only TAKEN sends the message; the other answers return an error JSON and send nothing.
        return when (posts.ask(host, System.currentTimeMillis())) {
            BoardPosts.Answer.WAIT -> """{"ok":false,"error":"Wait a few seconds between messages."}"""
            BoardPosts.Answer.SHARE_USED -> """{"ok":false,"error":"You've sent a few messages. Try again in a minute."}"""
            BoardPosts.Answer.FULL -> """{"ok":false,"error":"Too many messages right now. Try again in a minute."}"""
            // Marks the cached list stale so the next /messages poll includes the new post.
            BoardPosts.Answer.TAKEN -> { MeshEngine.sendFromBoard(name, text); list.stale(); """{"ok":true}""" }
        }
    }

    /**
     * Content-Length counts UTF-8 bytes, so "é" adds 2.
     */
    private fun respond(s: Socket, code: Int, type: String, text: String, retryAfter: Int? = null) {
        val b = text.toByteArray(Charsets.UTF_8)
        // Any code not listed, which here means only 500, gets the "Internal Server Error" reason.
        val reason = when (code) { 200 -> "OK"; 400 -> "Bad Request"; 404 -> "Not Found"; 503 -> "Service Unavailable"; else -> "Internal Server Error" }
        val head = "HTTP/1.1 $code $reason\r\nContent-Type: $type\r\n" +
            "Content-Length: ${b.size}\r\n" +
            (if (retryAfter != null) "Retry-After: $retryAfter\r\n" else "") +
            "Cache-Control: no-store\r\nConnection: close\r\n\r\n"
        s.getOutputStream().apply { write(head.toByteArray(Charsets.US_ASCII)); write(b); flush() }
    }

    /** La pagina, col link all'APK solo se lo possiamo servire. */
    private fun page(): String = PAGE
        .replace("<!--APK-->", if (apk() != null)
            "<a class=\"get\" href=\"/DarkProof.apk\" download>Get DarkProof for Android</a>" +
            "<p class=\"n\">Then open the file and allow installing apps from your browser. The app works without internet.</p>"
        else "")

    /**
     * The page script polls /messages every 4 s with the last at value and inserts names and texts
     * with textContent, so they are never parsed as markup. It keeps the user's name in
     * localStorage, and page() replaces the <!--APK--> marker.
     */
    private const val PAGE = """<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>DarkProof board</title><style>
body{background:#000;color:#fff;font:17px/1.4 -apple-system,system-ui,Roboto,sans-serif;margin:0 auto;padding:24px 16px 40px;max-width:640px}
h1{font-size:30px;font-weight:900;margin:0 0 6px;letter-spacing:-.01em}.n{color:#949494;font-size:15px;margin:4px 0}
.get{display:block;text-align:center;background:#212121;color:#fff;text-decoration:none;font-weight:600;border-radius:99px;padding:15px;margin:18px 0 4px}
.m{background:#131313;border-radius:22px;padding:12px 16px;margin:10px 0}.w{color:#949494;font-size:14px;font-weight:600;margin-bottom:2px}
.x{white-space:pre-wrap;word-wrap:break-word}.f{background:#131313;border-radius:24px;padding:16px;margin-top:20px}
input,textarea{width:100%;box-sizing:border-box;font:inherit;margin:6px 0;padding:14px 16px;border-radius:16px;border:0;background:#212121;color:#fff}
button{width:100%;font:inherit;font-weight:600;margin:8px 0 0;padding:15px;border-radius:99px;border:0;background:#fff;color:#000}</style></head><body>
<h1>DarkProof</h1><p class="n">Board for Everyone. No internet needed. Anyone with DarkProof nearby or online can read what you post here.</p>
<p class="n">Your post is sent by the phone that runs this board and signed by it, with "(Wi-Fi board)" after your name. It doesn't prove who you are.</p>
<!--APK-->
<p id="busy" class="n"></p><div id="list"></div>
<div class="f"><input id="name" placeholder="Your name" maxlength="30"><textarea id="text" placeholder="Message to everyone" maxlength="500" rows="3"></textarea>
<button id="send">Send</button><p id="info" class="n"></p></div>
<script>
const $=id=>document.getElementById(id);try{$('name').value=localStorage.getItem('n')||''}catch(e){}
let at='';async function load(){try{const r=await fetch('/messages?since='+at);
if(!r.ok){$('busy').textContent=r.status==503?'The board is busy. Trying again in a few seconds.':'';return}
$('busy').textContent='';const j=await r.json();at=j.at;if(!j.list)return;const a=j.list;$('list').textContent='';
if(!a.length){const p=document.createElement('p');p.className='n';p.textContent='No messages yet.';$('list').append(p)}
for(const m of a){const d=document.createElement('div');d.className='m';const h=document.createElement('div');h.className='w';
h.textContent=m.n+' \u00b7 '+m.t;const t=document.createElement('div');t.className='x';t.textContent=m.x;d.append(h,t);$('list').append(d)}}catch(e){}}
$('send').onclick=async()=>{const n=$('name').value.trim(),x=$('text').value.trim();if(!n||!x){$('info').textContent='Write your name and a message.';return}
try{localStorage.setItem('n',n)}catch(e){}
try{const j=await (await fetch('/send',{method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded'},
body:'name='+encodeURIComponent(n)+'&text='+encodeURIComponent(x)})).json();$('info').textContent=j.ok?'Sent.':j.error;if(j.ok){$('text').value='';load()}}
catch(e){$('info').textContent='Not sent. Are you still on the Wi-Fi network?'}};
load();setInterval(load,4000);
</script></body></html>"""
}
