/*
 * Tunnels OkHttp connections through a SOCKS5 proxy at a given port. The factory gives OkHttp
 * unconnected Tunnel sockets. OkHttp's connect call dials the proxy and runs handshake on the
 * socket's own streams, so OkHttp gets back an open tunnel. noDns keeps the target name unresolved
 * until that point.
 */
package it.blackout.mesh

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.UnknownHostException
import javax.net.SocketFactory
import okhttp3.Dns

/**
 * SOCKS5 with user name authentication, as a socket factory for OkHttp.
 * The target host name is sent to the proxy in the handshake, not resolved here.
 */
internal object Socks5 {
    // Hands OkHttp a placeholder address so the host name reaches the proxy unresolved.
    val noDns: Dns = object : Dns {
        // Tunnel reads hostString, which returns this hostname, so the placeholder bytes are never
        // dialed.
        @Throws(UnknownHostException::class)
        override fun lookup(hostname: String) = listOf(
            InetAddress.getByAddress(hostname, ByteArray(4)))
    }

    /**
     * A socket whose connect dials the proxy port instead of the requested address, then asks the
     * proxy for that address.
     */
    private class Tunnel(private val proxy: Int, private val user: String) : Socket() {
        override fun connect(to: SocketAddress, timeout: Int) {
            val target = to as InetSocketAddress
            super.connect(InetSocketAddress("", proxy), timeout)
            val saved = soTimeout
            // Bounded wait for the proxy's answers during the handshake.
            soTimeout = 60_000
            handshake(getInputStream(), getOutputStream(), target.hostString, target.port, user)
            soTimeout = saved
        }
    }

    fun factory(port: Int, user: String): SocketFactory = object : SocketFactory() {
        override fun createSocket(): Socket = Tunnel(port, user)
        private fun no(): Nothing = throw UnsupportedOperationException("OkHttp makes unconnected sockets")
        override fun createSocket(host: String?, port: Int): Socket = no()
        override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket = no()
        override fun createSocket(host: InetAddress?, port: Int): Socket = no()
        override fun createSocket(host: InetAddress?, port: Int, localHost: InetAddress?, localPort: Int): Socket = no()
    }

    @Throws(IOException::class)
    fun handshake(input: InputStream, output: OutputStream, host: String, port: Int, user: String) {
        val `in` = DataInputStream(input)
        // Greeting: version 5, one method offered, method 2 (user name and password).
        output.write(byteArrayOf(5, 1, 2))
        output.flush()
        if (!`in`.read(2).contentEquals(byteArrayOf(5, 2))) throw IOException("SOCKS: no user name method")
        val n = user.toByteArray(Charsets.UTF_8)
        // Sub-negotiation version 1, then the name length and name, then a fixed one-byte
        // password.
        output.write(byteArrayOf(1, n.size.toByte()) + n + byteArrayOf(1, 'x'.code.toByte()))
        output.flush()
        if (`in`.read(2)[1].toInt() != 0) throw IOException("SOCKS: user name refused")
        val h = host.toByteArray(Charsets.UTF_8)
        // The CONNECT request uses address type 3, so the proxy resolves the name. The port goes
        // high byte first, so 443 becomes 1, 187.
        output.write(byteArrayOf(5, 1, 0, 3, h.size.toByte()) + h + byteArrayOf((port ushr 8).toByte(), port.toByte()))
        output.flush()
        val head = `in`.read(4)
        if (head[1].toInt() != 0) throw IOException("SOCKS: connection refused (${head[1]})")
        // The size of the reply's bound address depends on its type byte: 4 for IPv4, a length
        // byte for a name, 16 for IPv6. The address and the two port bytes are read and discarded.
        val len = when (head[3].toInt()) {
            1 -> 4
            3 -> `in`.read(1)[0].toInt() and 0xff
            4 -> 16
            else -> throw IOException("SOCKS: bad address type")
        }
        `in`.read(len + 2)
    }

    /**
     * readFully blocks until n bytes arrive and throws if the stream ends first.
     */
    private fun DataInputStream.read(n: Int) = ByteArray(n).also { readFully(it) }
}
