package it.blackout.mesh

/**
 * Recorded PCM in a fixed buffer of [cap] samples, filled from the front and guarded by its own lock.
 */
class VoiceTake(val cap: Int) {
    /**
     * A negative cap yields an empty buffer, so the take is full from the start.
     */
    private val pcm = ShortArray(cap.coerceAtLeast(0))

    private var n = 0

    /** Set to ask the recorder filling this take to stop. */
    @Volatile
    var stop = false

    // copies as much of the chunk as still fits and returns how many samples were taken
    fun add(chunk: ShortArray, len: Int): Int = synchronized(this) {
        // Clamped to the requested length, the free room and the chunk size, and never negative.
        // With cap 100, 90 filled and len 20, only 10 are copied.
        val take = minOf(len, pcm.size - n, chunk.size).coerceAtLeast(0)
        System.arraycopy(chunk, 0, pcm, n, take)
        n += take
        take
    }

    /** The samples recorded so far. */
    fun copy(): ShortArray = synchronized(this) { pcm.copyOf(n) }

    /** Number of samples recorded so far. */
    val count: Int
        get() = synchronized(this) { n }

    /** Samples still free in the buffer. */
    val room: Int
        get() = synchronized(this) { pcm.size - n }

    /** True when no room is left. */
    val full: Boolean
        get() = room <= 0

}
