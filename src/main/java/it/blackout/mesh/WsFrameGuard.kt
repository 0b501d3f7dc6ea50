package it.blackout.mesh

import java.io.IOException

/**
 * A read-only look at the relay's WebSocket frame headers (RFC 6455) — it watches,
 * it never writes, and only header bytes are kept; payloads are skipped unread.
 *
 * Payload lengths of data frames (opcode < 8) add up per message; a message that
 * grows past [max] bytes throws, so the link is cut. Control frames are skipped
 * uncounted.
 *
 * Before the frames it swallows the HTTP upgrade answer: when the headers end, the
 * status line must carry code 101 ("HTTP/1.x 101" or "ICY 101"), otherwise the
 * link is refused. An answer longer than MAX_HTTP bytes is refused as well.
 */
class WsFrameGuard(private val max: Long = MAX) {

    // HTTP_CR: at the start of a line; HTTP_LINE: after a CR at the start of a line;
    // HTTP_REST: inside a line; UPGRADED: the answer is over, frames follow.
    private enum class State { HTTP_CR, HTTP_LINE, HTTP_REST, UPGRADED }

    private var state = State.HTTP_CR
    private var httpBytes = 0

    // Only the first 16 characters of the status line are kept; that covers the code.
    private val status = StringBuilder()
    private var firstLine = true

    private val head = ByteArray(14)
    private var have = 0
    private var skip = 0L
    private var endsMessage = false
    private var message = 0L

    /** Inspect bytes before handing them to the reader; throws when the relay breaks the rules. */
    @Throws(IOException::class)
    fun look(b: ByteArray, off: Int, n: Int) {
        var i = off
        val end = off + n
        while (i < end) {
            if (state != State.UPGRADED) {
                val c = b[i].toInt() and 0xFF
                i++
                if (++httpBytes > MAX_HTTP) throw IOException("relay's HTTP answer is too long")
                // 13/10 are bytes of the answer's structure, not of the status line.
                if (firstLine && status.length < 16 && c != '\r'.code && c != '\n'.code) status.append(c.toChar())
                state = when {
                    c == '\r'.code && state == State.HTTP_CR -> State.HTTP_LINE
                    // An empty line ends the headers: the status line decides the upgrade.
                    c == '\n'.code && state != State.HTTP_REST -> {
                        // Reached on the LF of a blank line, whether CRLF or bare LF. An answer
                        // opening with a blank line has an empty status and is refused.
                        val line = status.toString()
                        val code = when {
                            // In "HTTP/1.1 101 Switching Protocols" the code sits at 9..11. In
                            // "ICY 101" it sits at 4..6.
                            line.startsWith("HTTP/1.") && line.length >= 12 -> line.substring(9, 12)
                            line.startsWith("ICY ") && line.length >= 7 -> line.substring(4, 7)
                            else -> ""
                        }
                        if (code != "101") throw IOException("relay didn't upgrade the link")
                        State.UPGRADED
                    }
                    c == '\n'.code -> {
                        firstLine = false
                        State.HTTP_CR
                    }
                    else -> State.HTTP_REST
                }
                // Bytes after the blank line in the same buffer go to the frame parser on the next
                // pass.
                continue
            }
            if (skip > 0) {
                // A payload may span several calls, and skip carries what is left.
                val take = minOf(skip, (end - i).toLong())
                i += take.toInt(); skip -= take
                if (skip == 0L && endsMessage) message = 0
                continue
            }
            // head holds at most 2 + 8 + 4 = 14 bytes. needed() reads head[1], hence have >= 2.
            head[have++] = b[i++]
            if (have >= 2 && have == needed()) frame()
        }
    }

    private fun needed(): Int {
        val len = head[1].toInt() and 0x7F
        // Example: second byte 0xFE is masked with length code 126, giving 2 + 2 + 4 = 8 header
        // bytes.
        return 2 + when (len) { 126 -> 2; 127 -> 8; else -> 0 } + if ((head[1].toInt() and 0x80) != 0) 4 else 0
    }

    @Throws(IOException::class)
    private fun frame() {
        // No extension was agreed, so a set RSV bit is the relay's, not ours.
        if ((head[0].toInt() and 0x70) != 0) throw IOException("relay frame uses an extension that was not agreed")
        val short = head[1].toInt() and 0x7F
        val len = when (short) {
            126 -> ((head[2].toLong() and 0xFF) shl 8) or (head[3].toLong() and 0xFF)
            // A 64-bit length with its top bit set becomes negative and is refused below.
            127 -> (0 until 8).fold(0L) { n, k -> (n shl 8) or (head[2 + k].toLong() and 0xFF) }
            else -> short.toLong()
        }
        if (len < 0) throw IOException("relay frame length is out of range")
        val opcode = head[0].toInt() and 0x0F
        // Only data frames count toward the message; control frames just pass through.
        val counted = opcode < 8
        if (counted) {
            // Compared by subtraction so message + len can't overflow. With 1,000,000 counted,
            // 48,576 more still fits MAX, while 48,577 throws.
            if (len > max - message) throw IOException("relay message is too long")
            message += len
        }
        val fin = (head[0].toInt() and 0x80) != 0
        // Control frames never close the message, so a ping between fragments keeps the running
        // total.
        endsMessage = counted && fin
        skip = len
        have = 0
        // An empty final frame has no skip phase to reset the total, so it is reset here.
        if (skip == 0L && endsMessage) message = 0
    }

    companion object {
        const val MAX = 1_048_576L
        private const val MAX_HTTP = 524_288
    }
}
