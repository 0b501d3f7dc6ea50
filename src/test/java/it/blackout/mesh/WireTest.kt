/*
 * Plain JUnit tests, with no Android runtime, that check each layer through its entry points using
 * fixed byte arrays and injected clocks. The router tests collect sends, local deliveries and
 * raises in lists through lambdas instead of real peers. The TLS test runs a one-shot WebSocket
 * server on a loopback daemon thread and reads the result through a blocking queue.
 */
package it.blackout.mesh

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.encodeUtf8

/** Packets, the BLE link protocol, the relay's WebSocket guard and links, the radios' framing and the router. */
class WireTest {

    /**
     * Each call gets a fresh id, so the router's dedup sees a new packet every time; the cipher
     * counts up from 0 over size bytes.
     */
    private fun packet(ts: Long, ttl: Int = 5, size: Int = 100) = Packet(Packet.newId(), ts, ttl, ByteArray(size) { it.toByte() })

    /**
     * Passes on any thrown exception whatever its type; the WebSocket checks below test for
     * IOException themselves.
     */
    private fun fails(block: () -> Unit) = assertTrue(runCatching(block).isFailure)

    @Test fun packetRoundTripAndRefusals() {
        val p = Packet(Packet.newId(0x1234), 1_700_000_000_000, 7, byteArrayOf(1, 2, 3))
        val back = Packet.decode(p.encode())!!
        assertEquals(p.id, back.id); assertEquals(p.ts, back.ts); assertEquals(7, back.ttl)
        assertArrayEquals(p.cipher, back.cipher)
        assertEquals(0x1234, Packet.mailbox(back.id))
        // A TTL of 65 is refused on decode even though withTtl builds it.
        assertNull(Packet.decode(p.withTtl(65).encode()))
        // Cut to 18 bytes, the encoding is too short to decode.
        assertNull(Packet.decode(p.encode().copyOf(18)))
        // Only the first byte is swapped for 0, with the next 20 kept, so a wrong leading byte
        // alone is enough to refuse.
        assertNull(Packet.decode(byteArrayOf(0) + p.encode().copyOfRange(1, 21)))
        assertNull(Packet.decode(Packet(p.id, 1, 1, ByteArray(Packet.MAX_CIPHER + 1)).encode()))
        // The expected 212 is what 300 bytes need to reach 512.
        assertEquals(212, Packet.padding(300, Pad.SIZE))
    }

    /** Frames cut to the MTU and fed in odd pieces come back whole; a bad header breaks the link. */
    @Test fun bleFramesSurviveChunking() {
        val data = packet(1).encode()
        val stream = BleProtocol.hello("node-1") + BleProtocol.frame(BleProtocol.PACKET, data)
        // An ATT MTU of 23 leaves 20 bytes per write after BLE's 3-byte ATT header, which is the
        // size the first chunk must have.
        val chunks = BleProtocol.chunks(stream, BleProtocol.chunkSize(23))
        assertEquals(20, chunks[0].size)
        val reader = BleProtocol.Reader()
        // One reader keeps partial frames between feeds, so flattening its output over all chunks
        // yields each frame once and in order.
        val got = chunks.flatMap { reader.feed(it) }
        assertEquals(listOf(BleProtocol.HELLO, BleProtocol.PACKET), got.map { it.first })
        assertEquals("node-1", BleProtocol.parseHello(got[0].second))
        assertArrayEquals(data, got[1].second)
        assertNull(BleProtocol.parseHello(byteArrayOf(BleProtocol.VERSION.toByte(), 7)))
        // Both feeds throw, one with a first byte of 9 and one with a HELLO header followed by 0,
        // 66; a bad header ends the stream instead of being skipped.
        fails { BleProtocol.Reader().feed(byteArrayOf(9, 0, 1, 0)) }
        fails { BleProtocol.Reader().feed(byteArrayOf(BleProtocol.HELLO.toByte(), 0, 66)) }
    }

    @Test fun bleOutboxEvictsNeitherHelloNorTheFrameInFlight() {
        // A 30-byte bound holds exactly three 10-byte frames, so the fourth add must evict
        // something.
        val box = BleProtocol.Outbox(maxBytes = 30)
        box.add(ByteArray(10) { 1 }, hello = true)
        box.add(ByteArray(10) { 2 })
        box.add(ByteArray(10) { 3 })
        box.peek(4); box.commit()                 // the HELLO is partly sent
        box.add(ByteArray(10) { 4 })              // over the bound: frame 2 goes
        assertEquals(30, box.bytes)
        assertEquals(7 to 1, box.freed())
        box.peek(100); box.commit()
        // Once the rest of the HELLO goes, frame 3 comes next, so frame 2 was the one dropped
        // while the partly sent HELLO stayed.
        assertArrayEquals(ByteArray(10) { 3 }, box.peek(100))
    }

    /** Two phones linked both ways at once keep the same link; a later second central link goes. */
    @Test fun bleTwinRuleAgreesOnBothPhones() {
        // Each phone passes its own id first and the other's second, with the central roles
        // swapped; both must reach CLOSE_OLD so the same link survives on each side.
        val onA = BleProtocol.twin("aaa", "bbb", newCentral = true, oldCentral = false, apartMs = 500, sameDevice = false)
        val onB = BleProtocol.twin("bbb", "aaa", newCentral = false, oldCentral = true, apartMs = 500, sameDevice = false)
        assertEquals(BleProtocol.Twin.CLOSE_OLD, onA); assertEquals(onA, onB)
        // With both links central and 60 s apart, the newer link is the one closed.
        assertEquals(BleProtocol.Twin.CLOSE_NEW, BleProtocol.twin("aaa", "bbb", true, true, 60_000, false))
        val gate = BleProtocol.HelloGate()
        // The same gate is reused, so each answer depends on the calls before it at 0, 30 000 and
        // 60 000 ms.
        assertEquals(true to true, gate.repeated(0, true))
        assertEquals(false to false, gate.repeated(30_000, true))
        assertEquals(true to false, gate.repeated(60_000, false))
    }

    @Test fun webSocketGuardNeedsTheUpgradeAndCapsMessages() {
        val http = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n\r\n".toByteArray()
        val first = byteArrayOf(0x01, 6) + ByteArray(6)                 // text, not final
        val ping = byteArrayOf(0x89.toByte(), 2, 0, 0)                  // control: not counted
        val last = byteArrayOf(0x80.toByte(), 4) + ByteArray(4)         // continuation, final
        val ok = http + first + ping + last
        // The bound of 10 equals 6 + 4, the data bytes of the two data frames, so the accepted
        // stream sits exactly at it; the 2-byte ping payload would make 12 if it counted.
        val g = WsFrameGuard(max = 10)
        ok.forEach { g.look(byteArrayOf(it), 0, 1) }                    // byte by byte
        g.look(first + last, 0, 14)                                     // a new message starts at zero
        val over = byteArrayOf(0x80.toByte(), 5) + ByteArray(5)
        // Here the final frame carries 5 bytes, so the message totals 6 + 5 = 11, one over the
        // bound; the 15 is the 8-byte first frame plus the 7-byte final one.
        assertTrue(runCatching { WsFrameGuard(10).look(http + first + over, 0, http.size + 15) }.exceptionOrNull() is IOException)
        val refused = "HTTP/1.1 200 OK\r\n\r\n".toByteArray()
        // A 200 reply instead of 101 means no upgrade took place, and the guard throws.
        assertTrue(runCatching { WsFrameGuard().look(refused, 0, refused.size) }.exceptionOrNull() is IOException)
        // 0xC1 sets FIN and the first reserved bit on a text frame; no extension was negotiated,
        // so the guard must reject it.
        val rsv = http + byteArrayOf(0xC1.toByte(), 0)
        assertTrue(runCatching { WsFrameGuard().look(rsv, 0, rsv.size) }.exceptionOrNull() is IOException)
    }

    /** A client that guards plain relays reaches a relay over TLS too, and hears a long message: longer
     *  than any HTTP answer, well within a message's bound. */
    @Test fun secureRelayOpensThroughAClientThatGuardsPlainOnes() {
        // createTempFile makes the file and delete removes it, leaving a free path, so keytool
        // creates a new keystore there instead of reading an empty file.
        val store = File.createTempFile("relay", ".p12").apply { delete() }
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", store.path,
            "-storepass", "secret", "-alias", "relay", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost")
            .start().waitFor()
        // The same file becomes the JVM-wide trust store, so the client trusts the self-signed
        // certificate; these properties stay set for the rest of the run.
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        val keys = KeyManagerFactory.getInstance("SunX509").apply {
            init(KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }, "secret".toCharArray())
        }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val long = "a".repeat(600_000)
        // Port 0 takes any free port, and binding to loopback keeps the server off other
        // interfaces.
        tls.serverSocketFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            thread(isDaemon = true) {
                server.accept().use { s ->
                    val head = s.getInputStream().bufferedReader().let { r -> generateSequence { r.readLine() }.takeWhile { it.isNotEmpty() }.toList() }
                    val key = head.first { it.startsWith("Sec-WebSocket-Key:", ignoreCase = true) }.substringAfter(':').trim()
                    // The accept value is the base64 SHA-1 of the client's key joined with the
                    // WebSocket standard's fixed GUID; OkHttp checks it before reporting the
                    // socket open.
                    val accept = (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encodeUtf8().sha1().base64()
                    // One unmasked server frame follows the handshake: 0x81 is a final text frame,
                    // and length 127 means an 8-byte big-endian length follows, ByteBuffer's
                    // default order.
                    s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                        "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray() + byteArrayOf(0x81.toByte(), 127) +
                        ByteBuffer.allocate(8).putLong(long.length.toLong()).array() + long.toByteArray())
                    // Blocks on a read so the socket stays open until the client cancels; whatever
                    // the read throws is swallowed.
                    runCatching { s.getInputStream().read() }
                }
            }
            // Capacity 1: the first message or failure is kept, and later offers are dropped.
            val heard = ArrayBlockingQueue<String>(1)
            // plain = true sets the client up as for plain relays, and the test expects the wss
            // URL to connect through it and the whole 600 000-character message to arrive.
            val client = OkHttpClient.Builder().apply { WsLimit.apply(this, plain = true) }.build()
            val ws = client.newWebSocket(Request.Builder().url("wss://localhost:${server.localPort}").build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { heard.offer(text) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { heard.offer("failed: $t") }
            })
            // A 20 s wait bounds the test; a timeout gives null, which fails the check below.
            val got = heard.poll(20, TimeUnit.SECONDS)
            // On failure the message shows at most the first 100 characters of what arrived, or
            // the failure text.
            assertTrue(got?.take(100), got == long)
            ws.cancel()
        }
    }

    @Test fun meshtasticCarriesOurPayloadOnItsPort() {
        val payload = packet(1, size = 20).encode()
        val mesh = Meshtastic.fieldBytes(Meshtastic.toRadioPacket(payload, 77), 1)!!
        // 0x12 is protobuf field 2 with wire type 2 (length-delimited), so this wraps the packet
        // as field 2 of a FromRadio; a one-byte length holds only while the packet is under 128
        // bytes.
        val fromRadio = byteArrayOf(0x12, mesh.size.toByte()) + mesh
        assertArrayEquals(payload, Meshtastic.parseFromRadio(fromRadio).payload)
        // 0x38 is protobuf field 7 as a varint, carrying 42.
        assertEquals(42L, Meshtastic.parseFromRadio(byteArrayOf(0x38, 42)).configComplete)
        // Dropping the last 3 bytes leaves a length prefix longer than the data, and no payload
        // comes out.
        assertNull(Meshtastic.parseFromRadio(fromRadio.copyOf(fromRadio.size - 3)).payload)
        // 300 in binary is 1_0010_1100: its low seven bits 0x2C with the continuation bit make
        // 0xAC, then 300 >> 7 = 2.
        assertArrayEquals(byteArrayOf(0xAC.toByte(), 0x02), Meshtastic.varint(300))
    }

    @Test fun meshCoreFindsOurChannelAndItsData() {
        // The set-channel command's bytes 1 to 49 are kept behind a CHANNEL_INFO code and read
        // back as a slot.
        val ours = MeshCore.slot(byteArrayOf(MeshCore.CHANNEL_INFO.toByte()) + MeshCore.setChannel(3).copyOfRange(1, 50))!!
        assertTrue(ours.isOurs); assertEquals(3, ours.idx); assertEquals(MeshCore.CHANNEL_NAME, ours.name)
        assertTrue(MeshCore.slot(byteArrayOf(MeshCore.CHANNEL_INFO.toByte(), 4) + ByteArray(48))!!.isEmpty)
        val data = byteArrayOf(5, 6, 7)
        val frame = byteArrayOf(0x1B, 0, 0, 0, 3, 0, 0x44, 0xFF.toByte(), 3) + data
        assertArrayEquals(data, MeshCore.packet(frame, 3))
        // The same frame read for channel 2 gives null, so the channel asked for must match the
        // frame's.
        assertNull(MeshCore.packet(frame, 2))
        // Cut to 11 bytes, one short of the frame's 12, it yields nothing.
        assertNull(MeshCore.packet(frame.copyOf(11), 3))
        fails { MeshCore.sendData(3, ByteArray(MeshCore.PAYLOAD_MAX + 1)) }
    }

    @Test fun loraQueueSendsOursFirstOncePerInterval() {
        var t = 10_000_000L
        // The queue reads time through the lambda over t, so the test moves the clock by adding to
        // t.
        val q = LoraQueue(now = { t })
        val relayed = packet(t); val mine = packet(t)
        q.offer(relayed); q.offer(mine, mine = true)
        q.offer(packet(t, size = 300)); q.offer(packet(t - LoraQueue.MAX_AGE_MS - 1))   // too big, too old
        // Only one packet leaves per interval, and the caller's own packet goes first though it
        // was offered second.
        assertEquals(mine.id, q.next()!!.id)
        assertNull(q.next())
        t += LoraQueue.INTERVAL_MS
        q.offer(mine, mine = true)                                                      // already sent once
        // With the re-offered own packet passed over, the relayed one goes in the second interval
        // and the queue is empty after it.
        assertEquals(relayed.id, q.next()!!.id)
        t += LoraQueue.INTERVAL_MS
        assertNull(q.next())
    }

    /** Flooding with dedup: new packets go up once and on to every other peer; raises travel back. */
    @Test fun routerFloodsOnceAndRelaysRaises() {
        var t = 1_000_000_000L
        val sent = ArrayList<Pair<String, Packet>>(); val up = ArrayList<Packet>(); val raised = ArrayList<Packet>()
        // The router's outputs are lambdas, so sends, local deliveries and raises land in lists
        // that the asserts read.
        val r = MeshRouter({ peer, p -> sent += peer to p }, { up += it }, now = { t }, raised = { raised += it })
        r.peerUp("A"); r.peerUp("B")
        val p = packet(t, ttl = 5)
        // receive gives true only for an id not yet seen; the same packet from B gives false.
        assertTrue(r.receive("A", p))
        assertFalse(r.receive("B", p))
        assertEquals(1, up.size)
        // It is forwarded only to B, never back to A, with TTL 5 − 1 = 4.
        assertEquals(listOf("B" to 4), sent.map { it.first to it.second.ttl })
        sent.clear()
        assertFalse(r.receive("B", p.withTtl(40)))                   // clamped to 16, sent back to A
        // The clamp to 16 less one hop gives 15, and the packet goes to A, the peer that did not
        // send this copy.
        assertEquals(listOf("A" to 15), sent.map { it.first to it.second.ttl })
        assertEquals(1, raised.size)
        // Timestamps more than MAX_FUTURE_MS ahead of the clock are refused, as is one eight days
        // old below.
        assertFalse(r.receive("A", packet(t + MeshRouter.MAX_FUTURE_MS + 1)))
        assertFalse(r.receive("A", packet(t - 8 * 24 * 3600_000L)))
        sent.clear(); r.peerUp("C")
        // A peer that comes up later is sent the held packet at once, with its raised TTL of 15.
        assertEquals(listOf("C" to 15), sent.map { it.first to it.second.ttl })
    }

    @Test fun routerHoldsWithinAnnouncedRoomAndPacesSenders() {
        val sent = ArrayList<String>()
        // maxPerMinute = 3 paces each sender, and the sender named "me" is exempt.
        val r = MeshRouter({ peer, _ -> sent += peer }, {}, now = { 5_000_000L }, maxPerMinute = 3, unlimited = { it == "me" })
        repeat(4) { r.receive("A", packet(5_000_000L)) }
        assertEquals(3, r.kept())                                   // the fourth in a minute is refused
        repeat(4) { r.receive("me", packet(5_000_000L)) }
        // All four from "me" are kept: 3 + 4 = 7.
        assertEquals(7, r.kept())
        r.peerUp("W", roomBytes = 250, roomPackets = 10)            // 118 a packet: two fit
        assertEquals(2, sent.size)
        // Room for 118 more bytes and one packet lets exactly one more held packet go.
        r.room("W", 118, 1)
        assertEquals(3, sent.size)
    }
}
