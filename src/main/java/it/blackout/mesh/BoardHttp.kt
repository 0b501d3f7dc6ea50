package it.blackout.mesh

import java.io.InputStream
import java.net.URLDecoder

/** The Board's HTTP reading. */
object BoardHttp {
    /** Longest request head we read. */
    const val MAX_HEAD = 8 * 1024

    /**
     * The request head up to and including the empty line, or null if the stream ends
     * first or the head runs past [max] bytes.
     */
    fun readHead(inp: InputStream, max: Int = MAX_HEAD): String? {
        val buf = ByteArray(max)
        var n = 0
        while (n < max) {
            // Reads one byte at a time, so nothing after the empty line is taken from the stream.
            val b = inp.read()
            if (b < 0) return null
            buf[n++] = b.toByte()
            // The head ends at the empty line.
            if (b == LF.toInt() && n >= 4 &&
                buf[n - 4] == CR && buf[n - 3] == LF && buf[n - 2] == CR) {
                return String(buf, 0, n, Charsets.UTF_8)
            }
        }
        return null
    }

    fun form(body: String): Map<String, String>? = try {
        // With duplicate keys the last one wins. A pair without '=' gets an empty value, and an
        // empty body gives one empty key.
        body.split("&").associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to
                URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
    } catch (_: IllegalArgumentException) {
        // A malformed % escape makes the decoder throw, which rejects the whole form.
        null
    }

    /** One query parameter by name, from the request path. */
    fun query(path: String, name: String): String? =
        path.substringAfter('?', "").split("&")
            .firstOrNull { it.substringBefore("=") == name && it.contains('=') }
            ?.substringAfter("=")

    /**
     * The stamped answer. Without `since` the list goes out bare; if `since` is the
     * current stamp only {"at":stamp} goes out; otherwise the stamp and the list.
     */
    fun answer(since: String?, list: String, stamp: Long): String = when (since) {
        null -> list
        // A client already holding the current stamp gets no list.
        stamp.toString() -> """{"at":$stamp}"""
        else -> """{"at":$stamp,"list":$list}"""
    }

    private const val CR = 13.toByte()
    private const val LF = 10.toByte()
}
