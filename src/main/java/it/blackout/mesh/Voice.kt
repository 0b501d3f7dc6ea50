package it.blackout.mesh

/**
 * Voice notes: the clip a message carries, and the hold-to-record and seek gestures.
 *
 * A clip is one format byte, then frames of IMA ADPCM (8 kHz mono, 4 bits a sample, 20 ms each).
 * Each frame starts with the coder's state (sample, big-endian, and step index), so it decodes
 * on its own. A clip holds at most as much as a photo, the largest thing a message carries.
 */
object Voice {
    /** The format byte of a clip. */
    const val FORMAT: Byte = 1
    const val RATE = 8000
    const val FRAME_SAMPLES = 160
    const val FRAME_BYTES = 3 + FRAME_SAMPLES / 2
    /** 166 frames: 3.3 seconds. */
    const val MAX_FRAMES = (Photo.MAX_BYTES - 1) / FRAME_BYTES

    /** The text a voice note carries. */
    const val TEXT = "🎤 Voice note"

    /** What a moving finger does to a recording. */
    enum class Slide { HOLD, LOCK, CANCEL }

    /** How far up the finger must go to lock, and left to cancel, in dp. */
    private const val LOCK_DP = 72f
    private const val CANCEL_DP = 96f

    /** The clip in a message's fourth field [extra] (tag 2, then the clip), when its text
     *  [said] is that of a voice note and the clip reads; else null. */
    fun of(extra: ByteArray?, said: ByteArray): ByteArray? {
        if (extra == null || extra.size < 2 || extra[0] != 2.toByte() || String(said, Charsets.UTF_8) != TEXT) return null
        return extra.copyOfRange(1, extra.size).takeIf { split(it) != null }
    }

    /** The frames of [voice]; null when it is no clip this app reads. */
    fun split(voice: ByteArray): ByteArray? {
        val n = voice.size - 1
        if (n < FRAME_BYTES || n % FRAME_BYTES != 0 || n / FRAME_BYTES > MAX_FRAMES || voice[0] != FORMAT) return null
        // A step index past the coder's table can't be decoded.
        for (f in 0 until n / FRAME_BYTES) if (voice[1 + f * FRAME_BYTES + 2] !in 0..88) return null
        return voice.copyOfRange(1, voice.size)
    }

    /** How far the finger at [y] has risen towards the lock, 0 to 1; [dpPx] is one dp in px. */
    fun lift(y: Float, dpPx: Float): Float = (-y / (LOCK_DP * dpPx)).coerceIn(0f, 1f)

    /** What the finger at ([x], [y]) on a mic of [width] × [height] px does to the recording: the
     *  way it went most from the mic's middle decides, once it is far enough past the edge. */
    fun slide(x: Float, y: Float, width: Int, height: Int, dpPx: Float): Slide {
        val left = width / 2f - x
        val up = height / 2f - y
        return when {
            left >= up && x <= -CANCEL_DP * dpPx -> Slide.CANCEL
            up > left && y <= -LOCK_DP * dpPx -> Slide.LOCK
            else -> Slide.HOLD
        }
    }

    /** Where a touch at [x] on a bar [width] px wide seeks to, 0 to 1. */
    fun seekAt(x: Float, width: Int): Float = if (width <= 0) 0f else (x / width).coerceIn(0f, 1f)
}
