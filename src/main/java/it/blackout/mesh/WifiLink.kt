/*
 * Advertises this node under its node id as a DNS-SD service on the port its WifiLinks listens on,
 * browses for the same service type, and dials each peer whose id sorts above this node's. Found
 * services are queued and resolved one at a time, and each resolved address is recorded in found
 * and dialed. Every listener callback hands its work to the main-looper Handler before touching
 * found, toResolve or resolving. Every 10 seconds a retry re-dials recorded peers that are not
 * linked at their address. After stop, start does nothing, so an instance runs at most once.
 */
package it.blackout.mesh

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper

/**
 * Wi-Fi LAN link to the mesh: advertises this node over DNS-SD and dials the peers found the
 * same way.
 */
class WifiLink(
    c: Context,
    private val nodeId: String,
    router: () -> MeshRouter?,
    changed: () -> Unit,
) {
    private val debug = (c.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    /**
     * && binds tighter than ||, so an address is accepted when WifiLinks.onLan accepts it, or when
     * it is loopback and the app is debuggable.
     */
    val links = WifiLinks(nodeId, router, changed) { WifiLinks.onLan(it) || debug && it.isLoopbackAddress }
    val running get() = started
    private var started = false
    /**
     * Set by stop and never cleared, so start returns at once on a stopped instance.
     */
    @Volatile private var stopped = false
    private val nsd = c.getSystemService(NsdManager::class.java)
    private val h = Handler(Looper.getMainLooper())
    private val found = HashMap<String, Pair<String, Int>>() // node id (name) → addr:port
    private var registration: NsdManager.RegistrationListener? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    private val toResolve = ArrayDeque<NsdServiceInfo>()
    private var resolving = false

    fun start() {
        if (started || stopped) return
        started = true
        // When listen returns 0, start returns with started already true: nothing is registered,
        // no retry is scheduled, and later start calls also return early.
        val port = links.listen().takeIf { it != 0 } ?: return
        val info = NsdServiceInfo().apply {
            serviceName = nodeId; serviceType = SERVICE; setPort(port)
        }
        registration = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(i: NsdServiceInfo) {}
            override fun onRegistrationFailed(i: NsdServiceInfo, e: Int) {}
            override fun onServiceUnregistered(i: NsdServiceInfo) {}
            override fun onUnregistrationFailed(i: NsdServiceInfo, e: Int) {}
        }.also { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, it) }

        discovery = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(t: String, e: Int) {}
            override fun onStopDiscoveryFailed(t: String, e: Int) {}
            override fun onDiscoveryStarted(t: String) {}
            override fun onDiscoveryStopped(t: String) {}
            override fun onServiceLost(i: NsdServiceInfo) { h.post { found.remove(i.serviceName) } }
            // The queue holds at most 256 pending services; further finds are dropped until it
            // drains.
            override fun onServiceFound(i: NsdServiceInfo) { h.post {
                // Only dial this name if tie-breaking makes us the side that initiates.
                if (wanted(i.serviceName) && toResolve.size < 256) { toResolve.add(i); resolveNext() }
            } }
        }.also { nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, it) }

        // The first retry pass; each pass schedules the next until stop clears the Handler's
        // callbacks.
        h.postDelayed({ retry() }, 10_000)
    }

    fun stop() {
        stopped = true
        if (!started) return
        started = false
        h.removeCallbacksAndMessages(null)
        registration?.let { runCatching { nsd.unregisterService(it) } }
        registration = null
        discovery?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        discovery = null
        found.clear(); toResolve.clear(); resolving = false
        links.stop()
    }

    /** Tie-breaking: just one of the two discovering sides will initiate the connection. */
    private fun wanted(node: String) = node != nodeId && nodeId < node

    /**
     * resolving stays true from the request until its callback runs on the Handler, and each
     * outcome calls this again, so at most one resolve is outstanding at a time.
     */
    private fun resolveNext() {
        if (resolving || !started) return
        val s = toResolve.removeFirstOrNull() ?: return
        resolving = true
        nsd.resolveService(s, object : NsdManager.ResolveListener {
            override fun onResolveFailed(i: NsdServiceInfo, e: Int) {
                h.post { resolving = false; resolveNext() }
            }
            override fun onServiceResolved(i: NsdServiceInfo) {
                h.post {
                    resolving = false
                    val a = i.host?.hostAddress
                    // New names stop being recorded once found holds LinkLimits.FOUND entries, but
                    // a name already in found still gets its address updated and is dialed.
                    if (a != null && started && (found.size < LinkLimits.FOUND || i.serviceName in found)) {
                        found[i.serviceName] = a to i.port
                        links.dial(a, i.port)
                    }
                    resolveNext()
                }
            }
        })
    }

    private fun retry() {
        if (!started) return
        // Re-dials, in random order, the wanted peers not already linked at their known address.
        for ((a, port) in found.filter { (n, p) -> wanted(n) && !links.linkedAt(n, p.first) }.values.shuffled())
            links.dial(a, port)
        h.postDelayed({ retry() }, 10_000)
    }

    companion object {
        const val SERVICE = "_darkproof._tcp" // DNS-SD service type
    }
}
