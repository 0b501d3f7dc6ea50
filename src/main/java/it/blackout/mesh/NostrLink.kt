package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom

/**
 * The whole Nostr transport: an app-wide set of [RelayScope]s keyed by scope id, synced with the
 * chat scopes. The `""` scope is the network-wide one.
 */
class NostrLink(
    private val ctx: Context,
    private val router: () -> MeshRouter?,
    private val scopes: () -> List<Scope>,
    private val changed: () -> Unit,
    private val viaTor: Boolean = false,
    private val onRelays: (String) -> Unit = {},
    private val packetKey: (String) -> String? = { null },
    private val fromRelays: FromRelays = FromRelays(),
) {
    /** A chat scope the link must cover: its id and mailboxes. */
    class Scope(val id: String, val mailboxes: List<Int>)

    companion object {
        /** The peer name the router knows the whole internet link by. */
        const val PEER = "nostr"

        val RELAYS = listOf("wss://nos.lol", "wss://relay.damus.io", "wss://relay.primal.net",
            "wss://nostr.mom", "wss://nostr.oxtr.dev", "wss://relay.ditto.pub")

        /** Relays used when the link goes through Tor. */
        val TOR_RELAYS = listOf("wss://relay.damus.io", "wss://relay.primal.net",
            "wss://nostr.oxtr.dev", "wss://relay.ditto.pub", "wss://relay.nostr.net", "wss://nostr.data.haus")

        /** Is [peer] the nostr peer? */
        fun owns(peer: String) = peer == PEER
    }

    // Number of scopes whose relay link is up; changed from several threads, so guarded by [upLock].
    private var linksUp = 0
    private val upLock = Any()

    private val handler = Handler(Looper.getMainLooper())
    private val rnd = SecureRandom()
    // Own posts go out after a random delay of up to this many ms.
    private val POST_SPREAD_MS = 8_000

    private val links: LinkSets<RelayScope> = LinkSets(
        { id ->
            RelayScope(ctx, id, router, ::scopeUp, { links.boxes[id] ?: emptyList() },
                changed, viaTor, onRelays, packetKey, fromRelays)
        },
        { it.start() },
    )

    // The status getters below read only the network-wide scope and fall back to defaults when it
    // is absent.
    private val everyone get() = links.get("")

    // This is the highest count across all scopes, not a sum. It is 0 when there are no scopes.
    val connected get() = links.all().maxOfOrNull { it.connected } ?: 0
    val isUp get() = synchronized(upLock) { linksUp > 0 }
    val total get() = everyone?.total ?: 0
    val throughTor get() = everyone?.throughTor
    val torStuck get() = everyone?.torStuck ?: false
    fun statusLine() = everyone?.statusLine() ?: "Internet: off"

    /** One scope's socket going up or down; tell the router only when the first comes up or the
     *  last goes down. */
    private fun scopeUp(on: Boolean) {
        // Counting and the edge test share one lock, so when two sockets come up at once exactly
        // one of them sees the count reach 1. The router is called outside the lock.
        val edge = synchronized(upLock) {
            linksUp += if (on) 1 else -1
            if (on) linksUp == 1 else linksUp == 0
        }
        // With no router the change is not reported anywhere, but the count is still kept.
        if (edge) router()?.let { r -> if (on) r.peerUp(PEER) else r.peerDown(PEER) }
    }

    fun start() { links.start(); sync() }
    fun stop() { links.stop().forEach { it.stop() } }

    /** Reconcile the scope set, then have each scope resubscribe. */
    fun resubscribe() { sync(); links.all().forEach { it.resubscribe() } }

    fun send(p: Packet, mine: Boolean, from: String = "") {
        // Own packets wait between 0 and 7,999 ms on the main looper. Relayed packets are routed
        // at once on the caller's thread.
        if (mine) handler.postDelayed({ route(p, true, "") }, rnd.nextInt(POST_SPREAD_MS).toLong())
        else route(p, false, from)
    }

    // Route to the scope owning the target, falling back to the network-wide scope.
    private fun route(p: Packet, mine: Boolean, from: String) {
        (links.get(Nostr.scope(p.id, mine, links.boxes)) ?: links.get(""))?.send(p, mine, from)
    }

    private fun sync() {
        // distinctBy keeps the first scope listed for a repeated id. Without it, associate would
        // let the last one win.
        val dropped = links.sync { scopes().distinctBy { it.id }.associate { it.id to it.mailboxes } }
        // Stop the scopes the sync dropped.
        dropped?.forEach { it.stop() }
    }
}
