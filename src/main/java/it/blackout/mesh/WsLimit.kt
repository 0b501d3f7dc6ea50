/*
 * Hardens an OkHttp client for WebSocket use. apply adds an interceptor that drops extension
 * headers in both directions and installs socket factories whose sockets return input streams
 * wrapped in GuardedInput. For TLS, GuardedTls narrows the protocols and returns a GuardedSocket,
 * which forwards everything to the real SSLSocket except getInputStream, so the guard sees
 * decrypted bytes. For plain connections, Plain sockets guard their own input until GuardedTls
 * marks them layered. After that, the raw stream goes to TLS instead. Each socket keeps a single
 * GuardedInput, so one WsFrameGuard sees its whole byte stream in order.
 */
package it.blackout.mesh

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import javax.net.SocketFactory
import javax.net.ssl.HandshakeCompletedListener
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Guards OkHttp's WebSocket connections: strips extension negotiation and runs every
 * byte read from the transport socket through a [WsFrameGuard].
 */
object WsLimit {

    /** Removes extensions from whatever a client asked for, in and out. */
    val noExtensions = Interceptor { c ->
        try {
            // The request header is dropped before proceeding, so the server is offered no
            // extension. The response header is dropped as well, so even if the server names one,
            // code reading this response sees none.
            val out = c.request().newBuilder().removeHeader("Sec-WebSocket-Extensions").build()
            c.proceed(out).newBuilder().removeHeader("Sec-WebSocket-Extensions").build()
        } catch (e: RuntimeException) {
            // Any RuntimeException from the rest of the chain is rethrown as an IOException, so
            // callers get the same exception type as for other network failures.
            throw IOException("relay's answer broke the link", e)
        }
    }

    /** Installs the header stripping and guarded TLS sockets, and guarded plain sockets when [plain] is set. */
    fun apply(b: OkHttpClient.Builder, plain: Boolean) {
        b.addInterceptor(noExtensions)
        // Passing a null KeyStore makes the factory use the platform's default trust store.
        // first() throws if no X509 trust manager is present.
        val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(null as KeyStore?)
            trustManagers.filterIsInstance<X509TrustManager>().first()
        }
        // Falls back to TLSv1.2 only when the runtime has no TLSv1.3 context. Any other failure
        // propagates.
        val ctx = try {
            SSLContext.getInstance("TLSv1.3")
        } catch (e: NoSuchAlgorithmException) {
            SSLContext.getInstance("TLSv1.2")
        }
        ctx.init(null, arrayOf(tm), null)
        // OkHttp receives the same trust manager that the context was initialised with, alongside
        // the factory.
        b.sslSocketFactory(GuardedTls(ctx.socketFactory), tm)
        // When plain is false, only TLS sockets are guarded, and plain connections keep OkHttp's
        // default socket factory.
        if (!plain) return
        b.socketFactory(GuardedPlain)
    }

    /** Passes every chunk read through a [WsFrameGuard]. */
    internal class GuardedInput(s: InputStream) : FilterInputStream(s) {
        /**
         * There is one guard per stream, so any state it keeps carries across successive reads.
         */
        private val guard = WsFrameGuard()
        private val one = ByteArray(1)
        /**
         * Routes single-byte reads through the array read so the guard sees them too. The mask
         * turns byte 0xFF into 255, so it is not mistaken for end of stream (-1).
         */
        @Throws(IOException::class)
        override fun read(): Int = if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        /**
         * The guard gets only bytes actually read: end of stream (-1) and zero-length reads skip
         * it. Reading 512 bytes into b at offset 100 calls look(b, 100, 512).
         */
        @Throws(IOException::class)
        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also {
            if (it > 0) guard.look(b, off, it)
        }
    }

    /** Limits sockets to TLS 1.3 and 1.2 where supported and guards their input. */
    private class GuardedTls(private val f: SSLSocketFactory) : SSLSocketFactory() {
        /**
         * Keeps the order TLSv1.3, TLSv1.2, limited to what the socket supports: supported
         * [TLSv1.2, TLSv1.1] gives [TLSv1.2]. If neither is supported, the enabled protocols stay
         * unchanged. The cast throws ClassCastException if the wrapped factory returns a non-SSL
         * socket.
         */
        private fun wrap(s: Socket): Socket {
            val ssl = s as SSLSocket
            val want = listOf("TLSv1.3", "TLSv1.2")
            val have = want.filter { it in ssl.supportedProtocols }
            if (have.isNotEmpty()) ssl.enabledProtocols = have.toTypedArray()
            return GuardedSocket(ssl)
        }
        override fun getDefaultCipherSuites(): Array<String> = f.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = f.supportedCipherSuites
        /**
         * Marks a Plain socket as layered before TLS is built on it, so TLS reads raw records
         * rather than bytes already passed through the plain socket's guard. Other sockets pass
         * through untouched.
         */
        @Throws(IOException::class)
        override fun createSocket(s: Socket, h: String, p: Int, auto: Boolean): Socket =
            wrap(f.createSocket(s.also { (it as? GuardedPlain.Plain)?.layered = true }, h, p, auto))
        @Throws(IOException::class)
        override fun createSocket(h: String, p: Int): Socket = wrap(f.createSocket(h, p))
        @Throws(IOException::class)
        override fun createSocket(h: String, p: Int, l: InetAddress, lp: Int): Socket = wrap(f.createSocket(h, p, l, lp))
        @Throws(IOException::class)
        override fun createSocket(h: InetAddress, p: Int): Socket = wrap(f.createSocket(h, p))
        @Throws(IOException::class)
        override fun createSocket(h: InetAddress, p: Int, l: InetAddress, lp: Int): Socket = wrap(f.createSocket(h, p, l, lp))
    }

    /** Hands out only unconnected plain sockets, whose input passes through the frame guard
     *  unless TLS is layered over them: the TLS socket then guards what it decrypts. */
    internal object GuardedPlain : SocketFactory() {
        /**
         * Only this no-argument form works, since the other overloads throw. Callers must create
         * the socket and connect it themselves.
         */
        override fun createSocket(): Socket = Plain()

        class Plain : Socket() {
            // Volatile because the TLS factory sets it while another thread may call
            // getInputStream.
            @Volatile var layered = false
            // Lazy and cached, so repeated getInputStream calls share one GuardedInput and its
            // guard state.
            private val input by lazy { GuardedInput(super.getInputStream()) }
            override fun getInputStream(): InputStream = if (layered) super.getInputStream() else input
        }
        override fun createSocket(h: String, p: Int): Nothing = throw UnsupportedOperationException()
        override fun createSocket(h: String, p: Int, l: InetAddress, lp: Int): Nothing = throw UnsupportedOperationException()
        override fun createSocket(h: InetAddress, p: Int): Nothing = throw UnsupportedOperationException()
        override fun createSocket(h: InetAddress, p: Int, l: InetAddress, lp: Int): Nothing = throw UnsupportedOperationException()
    }

    /**
     * Forwards each overridden call to delegate, which carries the actual connection. Only
     * getInputStream behaves differently.
     */
    private class GuardedSocket(private val delegate: SSLSocket) : SSLSocket() {
        /**
         * Wraps the delegate's decrypted input once, on first use.
         */
        private val input by lazy { GuardedInput(delegate.inputStream) }

        override fun getInputStream(): InputStream = input

        /**
         * Output is passed through unwrapped, so only incoming data reaches the guard.
         */
        @Throws(IOException::class)
        override fun getOutputStream(): OutputStream = delegate.outputStream
        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
        override fun getEnabledCipherSuites(): Array<String> = delegate.enabledCipherSuites
        override fun setEnabledCipherSuites(v: Array<String>) = delegate.setEnabledCipherSuites(v)
        override fun getSupportedProtocols(): Array<String> = delegate.supportedProtocols
        override fun getEnabledProtocols(): Array<String> = delegate.enabledProtocols
        override fun setEnabledProtocols(v: Array<String>) = delegate.setEnabledProtocols(v)
        override fun getSession(): SSLSession = delegate.session
        override fun getHandshakeSession(): SSLSession? = delegate.handshakeSession
        override fun addHandshakeCompletedListener(l: HandshakeCompletedListener) = delegate.addHandshakeCompletedListener(l)
        override fun removeHandshakeCompletedListener(l: HandshakeCompletedListener) = delegate.removeHandshakeCompletedListener(l)
        @Throws(IOException::class)
        override fun startHandshake() = delegate.startHandshake()
        override fun setUseClientMode(v: Boolean) {
            delegate.useClientMode = v
        }
        override fun getUseClientMode(): Boolean = delegate.useClientMode
        override fun setNeedClientAuth(v: Boolean) {
            delegate.needClientAuth = v
        }
        override fun getNeedClientAuth(): Boolean = delegate.needClientAuth
        override fun setWantClientAuth(v: Boolean) {
            delegate.wantClientAuth = v
        }
        override fun getWantClientAuth(): Boolean = delegate.wantClientAuth
        override fun setEnableSessionCreation(v: Boolean) {
            delegate.enableSessionCreation = v
        }
        override fun getEnableSessionCreation(): Boolean = delegate.enableSessionCreation
        override fun getSSLParameters(): SSLParameters = delegate.sslParameters
        override fun setSSLParameters(p: SSLParameters) {
            delegate.sslParameters = p
        }
        /**
         * Closing closes the delegate, which owns the real connection.
         */
        @Throws(IOException::class)
        override fun close() = delegate.close()
        override fun isClosed(): Boolean = delegate.isClosed
        override fun isConnected(): Boolean = delegate.isConnected
        override fun isBound(): Boolean = delegate.isBound
        override fun isInputShutdown(): Boolean = delegate.isInputShutdown
        override fun isOutputShutdown(): Boolean = delegate.isOutputShutdown
        @Throws(IOException::class)
        override fun shutdownInput() = delegate.shutdownInput()
        @Throws(IOException::class)
        override fun shutdownOutput() = delegate.shutdownOutput()
        @Throws(SocketException::class)
        override fun getSoTimeout(): Int = delegate.soTimeout
        @Throws(SocketException::class)
        override fun setSoTimeout(t: Int) {
            delegate.soTimeout = t
        }
        @Throws(SocketException::class)
        override fun getTcpNoDelay(): Boolean = delegate.tcpNoDelay
        @Throws(SocketException::class)
        override fun setTcpNoDelay(v: Boolean) {
            delegate.tcpNoDelay = v
        }
        @Throws(SocketException::class)
        override fun getKeepAlive(): Boolean = delegate.keepAlive
        @Throws(SocketException::class)
        override fun setKeepAlive(v: Boolean) {
            delegate.keepAlive = v
        }
        override fun getInetAddress(): InetAddress? = delegate.inetAddress
        override fun getLocalAddress(): InetAddress? = delegate.localAddress
        override fun getPort(): Int = delegate.port
        override fun getLocalPort(): Int = delegate.localPort
        override fun getRemoteSocketAddress(): SocketAddress? = delegate.remoteSocketAddress
        override fun getLocalSocketAddress(): SocketAddress? = delegate.localSocketAddress
    }
}
