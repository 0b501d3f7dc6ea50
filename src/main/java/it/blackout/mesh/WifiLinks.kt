package it.blackout.mesh

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Manages the Wi-Fi (TCP) links to other phones on the local network:
 * listening, dialing, the handshake, and the limits on links and queued bytes.
 */
class WifiLinks(
    private val nodeId: String,
    private val router: () -> MeshRouter?,
    private val changed: () -> Unit,
    private val local: (InetAddress) -> Boolean = { true },
) {
    companion object {
        /** The phone also accepts on a fresh port when this one is taken. */
        const val PORT = 7777
        const val MAX_FRAME = 16064
        const val HELLO_WAIT_MS = 10000
        private const val RETRY_MS = 5000L
        /**
         * 12582912 is 12 MiB of queued frames per link; MAX_QUEUED_ALL is 32 MiB over all links.
         */
        private const val MAX_QUEUED_LINK = 12582912L
        private const val MAX_QUEUED_ALL = 33554432L

        const val PREFIX = "wifi:"
        private val HELLO = "DPW1".toByteArray()
        fun owns(peer: String) = peer.startsWith(PREFIX)

        /** Most links kept at once; see makeRoom. */
        const val MAX_LINKS = 32

        fun onLan(a: InetAddress): Boolean {
            if (LinkLimits.local(a.address)) return true
            // Loopback and wildcard addresses are never on the LAN.
            if (a.isLoopbackAddress || a.isAnyLocalAddress) return false
            // Failures to list interfaces count as not on the LAN.
            return try {
                (NetworkInterface.getNetworkInterfaces()?.asSequence() ?: emptySequence())
                    .filter { it.isUp && !it.isLoopback }
                    .flatMap { it.interfaceAddresses.asSequence() }
                    .any { ia ->
                        val local = ia?.address?.address ?: return@any false
                        val mine = a.address
                        // Compares the first prefix-length bits of both addresses.
                        sameNet(local, mine, ia.networkPrefixLength.toInt())
                    }
            } catch (_: IOException) {
                false
            }
        }

        private fun sameNet(x: ByteArray, y: ByteArray, bits: Int): Boolean {
            // Addresses of different families (4 versus 16 bytes) never match; a prefix of 0 or
            // longer than the address is refused.
            if (x.size != y.size || bits <= 0 || bits > x.size * 8) return false
            for (bit in 0 until bits) {
                val byte = bit / 8
                val diff = x[byte].toInt() xor y[byte].toInt()
                // Bit 9 falls in byte 1 with mask 0x40; with bits = 24 the first three bytes are
                // compared.
                if (diff and (0x80 shr (bit % 8)) != 0) return false
            }
            return true
        }
    }

    /** Guards the queued byte counts of the links and [queuedAll]. */
    private val queues = Any()
    private var queuedAll = 0L

    @Volatile private var server: ServerSocket? = null

    @Volatile private var stopped = false

    private val slots = Semaphore(48)
    private val waiting = LinkedHashMap<Socket, String>()

    /** Bumped by stop(): an in-flight dial must not bring a link back up after
     *  the user turned Wi-Fi off. */
    private val stops = AtomicInteger()

    /** Closes sockets whose handshake hasn't finished within [HELLO_WAIT_MS]. */
    private val watchdog = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "wifi-watchdog").apply { isDaemon = true }
    }

    /** Live links, keyed by a fresh id, not by the peer id the phone offers. */
    private val links = ConcurrentHashMap<String, Link>()

    /** Peer id -> the link currently used for that peer. */
    private val byNode = ConcurrentHashMap<String, Link>()

    /** Sockets being served, closed by stop(). */
    private val sockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    private val count = AtomicInteger()

    /** Addresses currently being dialed, so repeated dials do not pile up a
     *  thread each. */
    private val dialing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val dialedUp: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val listening = AtomicBoolean()

    /** The address the user dialed by hand, kept and retried. */
    @Volatile var manual: String? = null
        private set

    /** A generation id, so turning the manual link off and on again
     *  cannot leave two dial loops running. */
    private val manualGen = AtomicInteger()

    private class Link(
        val id: String,
        val node: String,
        val socket: Socket,
        val out: DataOutputStream,
        val dialed: Boolean,
    ) {
        val writer: ExecutorService = Executors.newSingleThreadExecutor()
        val since = System.currentTimeMillis()
        var queued = 0L
        var cut = false
    }

    val port: Int get() = server?.localPort ?: 0
    fun linkCount(): Int = links.size
    fun nodes(): Set<String> = byNode.keys.toSet()

    /** Is there an open link to [node] whose socket goes to [host]? */
    fun linkedAt(node: String, host: String): Boolean {
        val address = try { InetAddress.getByName(host) } catch (_: IOException) { return false }
        // Compared by resolved address; a host that does not resolve gives false.
        return links.values.any { it.node == node && it.socket.inetAddress == address }
    }

    /**
     * Listens for phones that connect to us. Returns the bound port, or 0
     * when no port could be opened.
     */
    fun listen(preferred: Int = PORT): Int {
        // Only one listener runs at a time; a repeated call returns the current port.
        if (!listening.compareAndSet(false, true)) return port
        stopped = false
        val gen = stops.get()
        val s = try {
            bind(preferred)
        } catch (_: IOException) {
            try {
                bind(0)
            } catch (_: IOException) {
                listening.set(false)
                update("can't open a connection on this network")
                return 0
            }
        }
        server = s
        thread(isDaemon = true, name = "wifi-listen") {
            try {
                while (true) {
                    val c = s.accept()
                    // Sockets from addresses the filter rejects, or beyond 48 being served at
                    // once, are closed at once.
                    if (!local(c.inetAddress) || !slots.tryAcquire()) { quiet(c); continue }
                    admit(c)
                    thread(isDaemon = true, name = "wifi-in") {
                        try { serve(c, dialed = false, gen = gen) } finally { slots.release() }
                    }
                }
            } catch (_: IOException) {
            } finally {
                // Reached when accept fails, as after stop() closes the server; listen can then
                // run again.
                quiet(s); server = null
                listening.set(false)
                changed()
            }
        }
        return s.localPort
    }

    private fun bind(preferred: Int): ServerSocket = ServerSocket().apply {
        // On Windows this option lets a second socket bind a port already in use.
        reuseAddress = !System.getProperty("os.name", "").startsWith("Windows")
        bind(InetSocketAddress(preferred))
    }

    private fun admit(socket: Socket) {
        val host = socket.inetAddress?.hostAddress ?: ""
        val evict = synchronized(waiting) {
            // waiting keeps insertion order, so keys and values line up and slot 0 is the oldest
            // handshake.
            var slot = LinkLimits.giveWay(waiting.values.toList(), host, 16, 4)
            if (slot == -2) slot = 0
            val evicted = if (slot >= 0) waiting.keys.elementAt(slot).also { waiting.remove(it) } else null
            waiting[socket] = host
            evicted
        }
        // Closed outside the lock; that socket's serve removes its own entry.
        evict?.let(::quiet)
    }

    /** Opens a connection to [host]:[port] unless one to it is already up
     *  or being dialed. */
    fun dial(host: String, port: Int) {
        if (stopped) return
        val gen = stops.get()
        val address = try { InetAddress.getByName(host) } catch (_: IOException) { return }
        // Only dial addresses the `local` filter accepts.
        if (!local(address)) return
        val key = "$host:$port"
        if (key in dialedUp) return
        // At most 8 dials run at once, and add refuses an address already being dialed.
        if (dialing.size >= 8 || !dialing.add(key)) return
        thread(isDaemon = true, name = "wifi-dial") {
            val s = Socket()
            try {
                s.connect(InetSocketAddress(address, port), 5_000)
                serve(s, dialed = true, gen = gen) { dialedUp.add(key); dialing.remove(key) }
            } catch (_: IOException) {
                quiet(s)
            } finally {
                // Both marks are cleared when the link ends, so the address can be dialed again.
                dialing.remove(key)
                dialedUp.remove(key)
            }
        }
    }

    fun connectManually(host: String, port: Int) {
        val gen = manualGen.incrementAndGet()
        stopped = false
        val stopGen = stops.get()
        manual = "$host:$port"
        update("")
        thread(isDaemon = true, name = "wifi-manual") {
            var connected: String? = null
            // Ends once stopManual or a newer connectManually bumps manualGen.
            while (manualGen.get() == gen) {
                val seen = connected
                if (seen == null || !linkedAt(seen, host)) {
                    val s = Socket()
                    try {
                        s.connect(InetSocketAddress(host, port), 5_000)
                        // A newer call or stopManual came during connect; this socket is dropped.
                        if (manualGen.get() != gen) { quiet(s); break }
                        // serve blocks until the link closes, so the loop redials after it drops.
                        serve(s, dialed = true, gen = stopGen) { connected = it }
                    } catch (_: IOException) {
                        quiet(s)
                        if (manualGen.get() == gen) update("can't reach $host:$port, retrying")
                    }
                }
                if (manualGen.get() == gen) Thread.sleep(RETRY_MS)
            }
        }
    }

    fun stopManual() {
        manualGen.incrementAndGet()
        manual = null
        update("")
    }

    fun stop() {
        stopped = true
        stops.incrementAndGet()
        stopManual()
        server?.let(::quiet)
        sockets.forEach(::quiet)
        update("")
    }

    /**
     * Before a link is added, frees a slot when [LinkLimits.giveWay] names a
     * link to close. When it names none (-2), a random link is closed, at most
     * once every 30 seconds; otherwise the new link is refused.
     */
    private fun makeRoom(from: InetAddress): Boolean {
        // Oldest first, so the index giveWay returns refers to this order.
        val sorted = links.values.sortedBy { it.since }
        val hosts = sorted.map { it.socket.inetAddress?.hostAddress ?: "" }
        val victim = when (val i = LinkLimits.giveWay(hosts, from.hostAddress ?: "", MAX_LINKS, 8)) {
            -2 -> {
                // At most one random eviction per 30 seconds.
                val now = System.currentTimeMillis()
                // rotatedAt is only touched here, under the byNode lock that serve holds around
                // makeRoom.
                if (now - rotatedAt < 30_000L) return false
                rotatedAt = now
                sorted.randomOrNull() ?: return false
            }
            -1 -> return true
            else -> sorted[i]
        }
        // Only links is updated here; closing the socket makes its serve run teardown, which fixes
        // byNode.
        links.remove(victim.id)
        quiet(victim.socket)
        return true
    }

    private var rotatedAt = 0L

    fun send(peer: String, p: Packet) {
        val l = links[peer] ?: return
        val ba = p.encode(); val n = ba.size.toLong()
        // Over the byte limits, links are cut rather than made to wait.
        val victims = mutableListOf<Link>()
        synchronized(queues) {
            if (l.cut) return
            // A link over its own limit is cut; over the total limit, the links
            // with the most queued bytes are cut until the packet fits.
            if (l.queued + n > MAX_QUEUED_LINK) victims += cut(l)
            // This may cut l itself when it holds the most bytes, which ends the loop; it also
            // stops when every link is already cut.
            while (!l.cut && queuedAll + n > MAX_QUEUED_ALL) {
                victims += cut(links.values.filterNot { it.cut }.maxByOrNull { it.queued }
                    ?: break)
            }
            // A cut link's bytes were already taken out of queuedAll by cut(), so the packet is
            // not counted.
            if (l.cut) { /* accounted already */ } else { l.queued += n; queuedAll += n }
        }
        victims.forEach { quiet(it.socket) }
        // The packet is dropped when its own link was cut to make it fit.
        if (l in victims) return
        try {
            l.writer.execute {
                try {
                    l.out.writeInt(ba.size); l.out.write(ba); l.out.flush()
                } catch (_: IOException) {
                    quiet(l.socket)
                } finally {
                    sendDone(l, n)
                }
            }
        } catch (_: RejectedExecutionException) {
            // The writer is shut down in teardown, so a send racing a closing link lands here and
            // must still release its bytes.
            sendDone(l, n)
        }
    }

    private fun sendDone(l: Link, n: Long) = synchronized(queues) {
        // cut() already zeroed this link's count and took it out of queuedAll, so subtracting
        // again would count those bytes twice.
        if (!l.cut) {
            l.queued -= n
            queuedAll -= n
        }
    }

    private fun cut(l: Link): Link {
        l.cut = true
        queuedAll -= l.queued
        l.queued = 0
        return l
    }

    /**
     * Runs the handshake on [s], registers the link and reads frames until
     * the connection closes.
     */
    private fun serve(
        s: Socket,
        dialed: Boolean,
        gen: Int,
        hello: (String) -> Unit = {},
    ) {
        val router = this.router()
        if (router == null) {
            synchronized(waiting) { waiting.remove(s) }
            quiet(s)
            return
        }
        sockets.add(s)
        var link: Link? = null
        // Closes the socket if no link is registered within 10 s, even when a read is blocked;
        // link stays null when the link is refused, so the finally block closes it then.
        val deadline = watchdog.schedule(Runnable { if (link == null) quiet(s) }, HELLO_WAIT_MS.toLong(), TimeUnit.MILLISECONDS)
        try {
            // stop() ran after this connection was started, so it must not become a link.
            if (stops.get() != gen) return
            s.tcpNoDelay = true
            s.soTimeout = HELLO_WAIT_MS
            val hi = DataOutputStream(s.getOutputStream().buffered())
            val myHello = HELLO + nodeId.toByteArray()
            hi.writeInt(myHello.size); hi.write(myHello); hi.flush()
            val input = DataInputStream(s.getInputStream().buffered())
            val n = input.readInt()
            // HELLO is 4 bytes, so n must lie in 5..68: the tag plus a peer id of 1 to 64 bytes.
            if (n !in (HELLO.size + 1)..(HELLO.size + 64)) return
            val theirs = ByteArray(n)
            input.readFully(theirs)
            if (!theirs.copyOf(HELLO.size).contentEquals(HELLO)) return
            val peerNode = String(theirs, HELLO.size, n - HELLO.size)
            // Dialing our own node id would link the phone to itself.
            if (peerNode == nodeId) return
            synchronized(waiting) { waiting.remove(s) }
            // For dial this moves the key from dialing to dialedUp; for the manual loop it records
            // the peer id.
            hello(peerNode)
            // Handshake is over; an idle link must not be closed by the read timeout.
            s.soTimeout = 0
            // The counter suffix keeps two links to the same peer under different keys.
            val created = Link("$PREFIX$peerNode#${count.incrementAndGet()}", peerNode, s, hi, dialed)
            synchronized(byNode) {
                // Rechecked under the lock, because stop() may have run during the handshake.
                if (stops.get() != gen) return
                val current = byNode[peerNode]
                // A second link from the same address counts as a duplicate of the current one;
                // one from another address is kept beside it.
                val sameEndpoint = current == null || current.socket.inetAddress == s.inetAddress
                if (current != null && sameEndpoint && !DuplicateLinks.keepNew(
                        nodeId, peerNode, dialed, current.dialed, created.since - current.since)) return
                // Replacing a duplicate reuses its slot, so room is made only for a link that adds
                // one.
                if ((current == null || !sameEndpoint) && !makeRoom(s.inetAddress)) return
                link = created
                links[created.id] = created
                if (sameEndpoint) {
                    byNode[peerNode] = created
                    // Closing the old socket ends its serve loop; its teardown then finds byNode
                    // pointing at the new link and leaves it.
                    current?.let { quiet(it.socket) }
                }
            }
            router.peerUp(created.id, "$PREFIX@${s.inetAddress?.hostAddress}")
            changed()
            while (true) {
                val len = input.readInt()
                // A zero, negative or over-MAX_FRAME length ends the link.
                if (len !in 1..MAX_FRAME) break
                val buf = ByteArray(len)
                input.readFully(buf)
                // Frames that fail to decode are skipped without closing the link.
                Packet.decode(buf)?.let { router.receive(created.id, it) }
            }
        } catch (_: IOException) {
            // The peer went away.
        } finally {
            deadline.cancel(false)
            synchronized(waiting) { waiting.remove(s) }
            quiet(s)
            sockets.remove(s)
            link?.let { teardown(it, router) }
        }
    }

    private fun teardown(el: Link, router: MeshRouter) {
        synchronized(byNode) {
            // Only the link byNode currently uses is replaced, by another link to the same node if
            // one exists.
            if (byNode[el.node] === el) {
                val other = links.values.firstOrNull { it !== el && it.node == el.node }
                if (other != null) byNode[el.node] = other else byNode.remove(el.node)
            }
            links.remove(el.id)
        }
        el.writer.shutdown()
        router.peerDown(el.id)
        changed()
    }

    fun statusLine(): String {
        val parts = ArrayList<String>()
        parts += if (server == null) "off"
            else when (links.size) { 0 -> "no phones yet"; 1 -> "1 phone linked"
                else -> "${links.size} phones linked" }
        manual?.let { parts += "address $it" }
        if (note.isNotEmpty()) parts += note
        return "Wi-Fi network: " + parts.joinToString(" · ")
    }

    private fun update(n: String) { note = n; changed() }
    @Volatile var note: String = ""
        private set
    private fun quiet(c: Closeable) { try { c.close() } catch (_: IOException) {} }
}
