package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The link to public Nostr relays, for one channel.
 *
 * Each scope keeps its own relay connections, its own saved state and, over Tor, its own Tor
 * session, and shows its own status.
 *
 * Inbound packets are handed to the router, the same as packets that arrived over the air.
 *
 * The outbound is paced: the outbox hands out one packet per tick, and relays that ask us to
 * slow down are left alone for a while.
 */
internal class RelayScope(
    private val ctx: Context,
    private val scope: String,                         // the channel name the relaying runs for
    private val router: () -> MeshRouter?,            // may be null
    private val onUp: (Boolean) -> Unit,
    private val mailboxes: () -> List<Int>,          // inboxes we read, re-read on each reconnect
    private val changed: () -> Unit,
    private val viaTor: Boolean,
    private val onRelays: (String) -> Unit,          // an answer came back from a relay
    private val packetKey: (String) -> String?,        // key of a packet, to look up a report
    private val fromRelays: FromRelays                 // relayed packets kept
) {
    /** An ephemeral key, fresh every session. */
    private val secret = Schnorr.newSecret()
    private val relays = DebugTools.relays(ctx)
        ?: if (viaTor) NostrLink.TOR_RELAYS else NostrLink.RELAYS
    /**
     * Where we are at over the internet. Null when not going through Tor; false while waiting
     * for Tor, true once the Tor check passed.
     */
    @Volatile var throughTor: Boolean? = if (viaTor) false else null
        private set
    /**
     * The main channel keeps the plain keys; a channel "ab" uses "relaySent.ab" and
     * "relaySince.ab".
     */
    private val saved = if (scope.isEmpty()) "" else ".$scope"
    /** A random SOCKS user name for this scope's Tor connections. */
    private val torUser = ByteArray(8).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    /**
     * Timers and Tor work run on the main thread, while socket callbacks arrive on OkHttp's
     * threads; hence the concurrent maps and the locks on each catch-up.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val direct = OkHttpClient.Builder().apply {
        // In battery saver, pings go out every 120 s instead of every 30 s.
        pingInterval(if (MeshEngine.batterySaver(ctx)) 120L else 30L, TimeUnit.SECONDS)
        WsLimit.apply(this, relays.any { it.startsWith("ws://") })
    }.build()
    private var client: OkHttpClient = direct    // direct, or through a channel's SOCKS
    /** Open links by relay url. */
    private val open = ConcurrentHashMap<String, WebSocket>()
    private val sockets = RelaySockets<WebSocket>()
    /** The inboxes each open connection is subscribed to: a change gets a new subscription out. */
    private val subscribed = ConcurrentHashMap<String, List<Int>>()
    private val backoff = ConcurrentHashMap<String, Long>()
    /** Relays that told us to stop for a while are quiet, not close, until then. */
    private val resting = ConcurrentHashMap<String, Long>()   // url to until (epoch ms)
    @Volatile private var stopped = false

    /** Per relay catch-up on what was missed. */
    private val catchUps = ConcurrentHashMap<String, CatchUp>()
    /** Rate estimates, shared by catch-up and ordinary live traffic for each relay. */
    private val paces = ConcurrentHashMap<String, RelayPace>()
    @Volatile private var running = false
    @Volatile var isUp = false
        private set

    private val prefs = ctx.getSharedPreferences("mesh", Context.MODE_PRIVATE)
    private val outbox = RelayOutbox(
        (prefs.getString("relaySent$saved", "") ?: "").split(',').filter { it.isNotEmpty() }
    )
    private val since = RelaySince(prefs.getString("relaySince$saved", "") ?: "")

    /** The events seen for each packet, to find what a report is about. */
    private val subjects = ReportSubjects()
    private var checking = false

    /** The id of the live subscription. */
    @Volatile private var live = Nostr.subId("live")
    /** The ids the open have-check is asking the relays about. */
    @Volatile private var lookup: Set<String> = emptySet()
    /** A Tor check is in flight. */
    private var torCheck = false
    /** Packet ref to its key, the 200 most recent kept. */
    private val shown = object : LinkedHashMap<String, String>() {
        // Eviction follows insertion order, dropping the oldest ref once the map passes 200.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 200
    }
    private var ticks = 0

    val connected: Int get() = open.size
    val total: Int get() = relays.size
    /** True when Tor has been awaited for more than two minutes. */
    val torStuck: Boolean get() = throughTor == false && torWaitSince > 0L
        && System.currentTimeMillis() - torWaitSince > 2 * 60_000L
    /**
     * Set when waiting for Tor starts and cleared once a check passes; zero outside Tor.
     */
    @Volatile private var torWaitSince = if (viaTor) System.currentTimeMillis() else 0L

    fun start() {
        // Once stopped, a scope never starts again.
        if (running || stopped) return
        running = true
        handler.removeCallbacks(memoryWatch)
        handler.post(memoryWatch)
        // The main channel starts at once; channel scopes start at a random point, so they
        // do not all dial out together.
        val spreadMs = if (scope.isEmpty()) 0L
                       else SecureRandom().nextInt(START_SPREAD_MS).toLong()
        handler.postDelayed({
            if (!viaTor) {
                for (u in relays) connect(u)
            } else {
                // Over a channel, the links start only once Tor is up.
                waitForTor()
            }
        }, spreadMs)
        // These start at once, whatever the spread; until a link is open, pump() posts nothing and
        // check() asks nothing.
        handler.postDelayed({ pump() }, TICK_MS)
        handler.postDelayed({ check() }, CHECK_MS)
    }

    /** Drops every link when the heap runs short; looks again every two seconds. */
    private val memoryWatch = object : Runnable {
        override fun run() {
            if (!running) return
            val rt = Runtime.getRuntime()
            val used = rt.totalMemory() - rt.freeMemory()
            // The heap counts as short above 80% of the maximum, e.g. a 512 MB limit trips at
            // about 410 MB. Cancelled sockets go through lost(), so they reconnect on their own
            // backoff.
            if (used > rt.maxMemory() / 10 * 8) {
                DebugTools.log("relays: memory is short, dropping links")
                for (ws in sockets.all()) ws.cancel()
            }
            handler.postDelayed(this, 2000L)
        }
    }

    fun stop() {
        stopped = true
        running = false
        // This also drops the memory watch, pump, check and any pending reconnect or Tor retry.
        handler.removeCallbacksAndMessages(null)
        // Normal closure code; the later onClosed reaches lost(), which does not reconnect because
        // running is now false.
        for (ws in sockets.close()) ws.close(1000, null)
        open.clear()
        catchUps.clear()
        subscribed.clear()
        if (isUp) { isUp = false; onUp(false) }
        save()
        changed()
    }

    /**
     * When the mailboxes changed, replaces the live subscription on every open link with a
     * fresh one, and closes the old one.
     */
    fun resubscribe() {
        val m = mailboxes()
        val outstanding = open.keys
        // Nothing is open: the next connect reads the current mailboxes anyway.
        if (outstanding.isEmpty()) return
        for (url in outstanding) {
            // There is one live subscription id for all links, so replacing it for one changed
            // link means replacing it on every open link.
            if (subscribed[url] == m) continue   // unchanged: a second one serves nobody
            val old = live
            live = Nostr.subId("live")
            for ((relayUrl, ws) in open) {
                ws.send(Nostr.close(old))
                ws.send(Nostr.live(live, m))
                subscribed[relayUrl] = m
                // Queue the new mailboxes for catch-up and send the next request.
                catchUps[relayUrl]?.let { catchUp ->
                    synchronized(catchUp) {
                        catchUp.add(m)
                        catchUp.next(nowS())
                    }?.let { request ->
                        ws.send(request.text())
                    }
                }
            }
            // Every open link has been resubscribed at once.
            break
        }
    }

    fun send(p: Packet, mine: Boolean, from: String = "") {
        outbox.offer(p, mine, from)
    }

    /**
     * Over a channel the relays are reached only through Tor's SOCKS port: waits for the port,
     * checks the path, and only then opens the relay links.
     */
    private fun waitForTor() {
        // Only one Tor check runs at a time; the retries below come back through here.
        if (!running || torCheck) return
        Tor.start(ctx)
        val port = Tor.socksPort()
        if (port == null) {
            // Tor's SOCKS port is polled every two seconds until it appears.
            handler.postDelayed({ waitForTor() }, 2000L)
            return
        }
        val factory = Socks5.factory(port, torUser)
        client = direct.newBuilder().socketFactory(factory).dns(Socks5.noDns).build()
        torCheck = true
        // A bare client for the check alone, without the relay client's ping interval or limits.
        val checkClient = OkHttpClient.Builder().socketFactory(factory).dns(Socks5.noDns).build()
        Thread {
            val got = Tor.check(checkClient, scope.take(6).ifEmpty { "everyone" })
            handler.post {
                torCheck = false
                if (!running) return@post
                // Written on the main thread, after the check thread has finished.
                throughTor = got
                if (got) torWaitSince = 0L
                changed()
                if (!got) {
                    // Try again later.
                    handler.postDelayed({ waitForTor() }, 15_000L)
                    return@post
                }
                for (u in relays) connect(u)
            }
        }.start()
    }

    private fun connect(url: String) {
        if (!running) return
        // A channel never reaches the relays without Tor.
        if (viaTor && throughTor != true) return
        sockets.connect(url, { client.newWebSocket(Request.Builder().url(url).build(), listener(url)) })
    }

    /** A fresh listener per socket: all of them sharing one meant a dead one could touch a live one's state. */
    private fun listener(url: String) = object : WebSocketListener() {
        override fun onOpen(ws: WebSocket, r: Response) {
            // A callback from a socket that was since replaced is cancelled here, so it never
            // touches the current link's state.
            if (!sockets.tracks(url, ws)) { ws.cancel(); return }
            open[url] = ws
            backoff.remove(url)
            // Log which relay opened, and for which channel.
            DebugTools.log("relay open ${url.substringAfter("//")} ${scope.take(6).ifEmpty { "everyone" }}")
            val m = mailboxes()
            ws.send(Nostr.live(live, m))
            subscribed[url] = m
            // Catch up on the same mailboxes as the live subscription, paced per relay.
            val catchUp = CatchUp(url, since, pace = paces.getOrPut(url) { RelayPace() })
            catchUp.add(m)
            catchUps[url] = catchUp
            synchronized(catchUp) { catchUp.next(nowS()) }?.let { request -> ws.send(request.text()) }
            if (!isUp) { isUp = true; onUp(true) }
            changed()
        }

        override fun onMessage(ws: WebSocket, text: String) {
            if (!sockets.tracks(url, ws)) { ws.cancel(); return }
            Nostr.ok(text)?.let { ok ->
                if (!ok.accepted) {
                    Log.w("DarkProof", "relay $url refused an event: ${ok.reason.take(150)}")
                    // A throttle answer rests the relay for ten minutes.
                    if (Nostr.isThrottle(ok.reason)) resting[url] = System.currentTimeMillis() + REST_MS
                }
                // An answer to something we published is never treated as an incoming event.
                outbox.answer(url, ok)?.let { onRelays(it); return }
                return
            }
            Nostr.end(text)?.let { end ->
                val catchUp = catchUps[url] ?: return
                synchronized(catchUp) { catchUp.end(end.subId, end.complete, nowS()) }?.let {
                    ws.send(it.text())
                }
                return
            }
            val catchUp = catchUps[url] ?: return
            // The pace gate comes first: a frame it turns away is not counted by the catch-up or
            // passed to the router.
            if (!synchronized(catchUp) { catchUp.allow(nowS()) }) return

            synchronized(catchUp) { catchUp.frame(text) }
            val r = Nostr.received(text) ?: return
            if (!Nostr.takes(r.packet, mailboxes(), lookup)) return   // not a channel we're set to take
            subjects.note(url, r)
            // An event on the live subscription is passed on to the catch-up for its mailbox.
            if (r.subId == live) synchronized(catchUp) {
                catchUp.live(Packet.mailbox(r.packet.id), r.createdAt, nowS())
            }
            outbox.fromRelay(r)?.let { onRelays(it) }
            // Relayed packets go through the router, the same as those from the air.
            if (router()?.receive("nostr", r.packet) == true) fromRelays.add(r.packet)
        }

        // A relay that closes from its side is answered, so the close completes and onClosed follows.
        override fun onClosing(ws: WebSocket, code: Int, reason: String) { ws.close(1000, null) }
        override fun onClosed(ws: WebSocket, code: Int, reason: String) = lost(url, ws)
        override fun onFailure(ws: WebSocket, t: Throwable, r: Response?) = lost(url, ws)
    }

    /**
     * Only if it is still ours: a superseded connection dying late must not trigger a reconnect,
     * or two sockets fight over one identity.
     */
    private fun lost(url: String, ws: WebSocket) {
        if (!sockets.lost(url, ws)) return
        open.remove(url)
        catchUps.remove(url)
        subscribed.remove(url)
        if (open.isEmpty() && isUp) { isUp = false; onUp(false) }
        // If the last one goes, Tor may have gone too: wait for it and check it again.
        if (open.isEmpty() && throughTor == true) { throughTor = false; torWaitSince = System.currentTimeMillis(); handler.post { waitForTor() } }
        changed()
        if (!running) return
        // Doubles from 2.5 s and is capped at two minutes: 5 s, 10 s, 20 s … 120 s. A successful
        // open clears it, so the next loss starts again at 5 s.
        val wait = (backoff[url] ?: 2500L).times(2).coerceAtMost(120_000L)
        backoff[url] = wait
        handler.postDelayed({ connect(url) }, wait)   // reconnects, and reads what it missed
    }

    private fun pump() {
        if (!running) return
        ticks++
        outbox.expire()
        val now = System.currentTimeMillis()
        // A resting relay stays open and keeps receiving; it is only skipped for publishing until
        // its time runs out.
        val live = open.filterKeys { (resting[it] ?: 0L) < now }
        if (live.isNotEmpty()) {
            // True on ticks 3, 6, 9 and so on, giving every third packet slot to the bridge.
            val pick = outbox.next(ticks % BRIDGE_EVERY == 0)
            // Reports go out only on a tick with nothing else to post, so they never delay a
            // packet.
            if (pick != null) post(pick.first, pick.second, live) else sendReports()
        }
        save()
        handler.postDelayed({ pump() }, TICK_MS)
    }

    private fun post(p: Packet, fromOwn: Boolean, to: Map<String, WebSocket>) {
        // Published once, the same bytes to every relay.
        val event = Nostr.event(p, secret, Nostr.blurred(nowS()))
        val msg = Nostr.publish(event)
        val id = event.getString("id")
        // Only the relays the event actually went out to are recorded.
        val reached = LinkedHashSet<String>()
        // send() returns false when OkHttp will not take the message, and such a relay is left out
        // of the record.
        for ((url, ws) in to) if (ws.send(msg)) reached.add(url)
        outbox.posted(id, p, fromOwn, reached)
    }

    private fun save() {
        // Only what changed is written.
        if (outbox.changed) {
            prefs.edit().putString("relaySent$saved", outbox.sentList().joinToString(",")).apply()
        }
        if (since.changed) {
            prefs.edit().putString("relaySince$saved", since.save()).apply()
        }
        if (fromRelays.changed) {
            // Unlike the two keys above, this one carries no channel suffix.
            prefs.edit().putString("fromRelays", fromRelays.save()).apply()
        }
    }

    /**
     * Ask the relays how much of what we sent actually reached them.
     */
    private fun check() {
        if (!running) return
        // Rescheduled before any early return, so the catch-up timeouts keep running while a
        // have-check is open or no link is up.
        handler.postDelayed({ check() }, CHECK_MS)
        catchUpTimeouts()
        if (checking || open.isEmpty()) return
        val ids = outbox.toCheck(CHECK_BATCH)
        if (ids.isEmpty()) return
        checking = true
        val subId = Nostr.subId("have")
        // The asked ids are passed to Nostr.takes() while the check is open, so its answers are
        // not dropped as outside our mailboxes.
        lookup = ids.map { it.id }.toHashSet()
        val msg = Nostr.have(subId, ids.map { it.id })
        for (ws in open.values) ws.send(msg)
        // The wait (6 s) is shorter than the check period (10 s), and checking blocks a new check
        // until this has run.
        handler.postDelayed({
            for (ws in open.values) ws.send(Nostr.close(subId))
            for (done in outbox.checked(ids)) onRelays(done)
            lookup = emptySet()
            checking = false
        }, CHECK_WAIT_MS)
    }

    private fun catchUpTimeouts() {
        val now = nowS()
        for ((url, catchUp) in catchUps) {
            val ws = open[url] ?: continue
            synchronized(catchUp) {
                val current = catchUp.current
                // A request left unanswered for 20 s is closed and ended as incomplete; the next
                // request, if any, goes out at once.
                if (current != null && now - catchUp.sentAt >= CATCH_UP_WAIT_S) {
                    ws.send(Nostr.close(current.subId))
                    catchUp.end(current.subId, false, now)
                } else null
            }?.let { next -> ws.send(next.text()) }
        }
    }

    private fun nowS(): Long = System.currentTimeMillis() / 1000


    /** Publishes the pending reports whose packet a relay has shown us. */
    private fun sendReports() {
        val sent = ArrayList<String>()
        for (packetRef in NostrReports.pending(ctx)) {
            if (!subjects.knows(packetRef)) continue   // we have not seen the packet yet
            // The key is looked up once per ref and kept among the 200 most recent; a null key is
            // kept as an empty string.
            val key = shown[packetRef] ?: packetKey(packetRef).orEmpty().also { shown[packetRef] = it }
            val offender = subjects.of(key) ?: continue
            val msg = Nostr.publish(Nostr.report(offender.eventId, offender.pubkey, secret))
            for (ws in open.values) ws.send(msg)
            sent.add(packetRef)   // credited, whether we saw an answer or not
        }
        if (sent.isNotEmpty()) NostrReports.sent(ctx, sent)
    }

    /** The line for the status screen: how many relays, and whether it passes through Tor. */
    fun statusLine(): String {
        if (!running) return "Internet: off"
        if (throughTor == false) return "Internet: waiting for Tor"
        return "Internet: ${connected} of ${total} relays" +
            (if (throughTor == true) " through Tor" else "")
    }

    companion object {
        /** Every third tick is a bridge tick. */
        private const val BRIDGE_EVERY = 3
        private const val CATCH_UP_WAIT_S = 20L    // a catch-up request unanswered this long is closed
        private const val CHECK_BATCH = 50     // packets asked about in one have-check
        private const val CHECK_MS = 10_000L   // how often asking the relays is considered
        private const val CHECK_WAIT_MS = 6_000L   // how long a have-check waits for answers
        private const val REST_MS = 10 * 60_000L    // how long a relay that told us to stop stays quiet
        private const val START_SPREAD_MS = 8000   // channel scopes start within this window
        /** One packet per tick. */
        private const val TICK_MS = 1500L
    }
}
