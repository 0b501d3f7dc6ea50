package it.blackout.mesh

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The sound of voice notes: records the mic into a [VoiceTake], codes it into a clip's frames
 * (see [Voice]) and back, plays frames, and works out their waveform.
 */
object VoiceAudio {
    /** Samples a take holds: a full clip. */
    const val SAMPLES = Voice.MAX_FRAMES * Voice.FRAME_SAMPLES
    /** The bars of a waveform: as many as a note's bubble has room for. */
    const val BARS = 32

    private val kept = VoiceLevels()
    /** Raised to end the playback under way. */
    @Volatile private var playing = 0

    private val STEPS = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
        73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
        449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
        9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767,
    )
    private val MOVES = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)

    /** One step of the coder: the sample [nib] gives after [pred] with step [step]. */
    private fun next(pred: Int, step: Int, nib: Int): Int {
        var d = step shr 3
        if (nib and 4 != 0) d += step
        if (nib and 2 != 0) d += step shr 1
        if (nib and 1 != 0) d += step shr 2
        return (if (nib and 8 != 0) pred - d else pred + d).coerceIn(-32768, 32767)
    }

    /** Codes [pcm] into frames, the last one filled out with silence. */
    fun encode(pcm: ShortArray): ByteArray {
        val frames = (pcm.size + Voice.FRAME_SAMPLES - 1) / Voice.FRAME_SAMPLES
        val out = ByteArray(frames * Voice.FRAME_BYTES)
        var pred = 0
        var index = 0
        for (f in 0 until frames) {
            val o = f * Voice.FRAME_BYTES
            out[o] = (pred shr 8).toByte(); out[o + 1] = pred.toByte(); out[o + 2] = index.toByte()
            for (i in 0 until Voice.FRAME_SAMPLES) {
                val at = f * Voice.FRAME_SAMPLES + i
                val s = if (at < pcm.size) pcm[at].toInt() else 0
                val step = STEPS[index]
                var diff = s - pred
                var nib = if (diff < 0) 8 else 0
                if (diff < 0) diff = -diff
                if (diff >= step) { nib = nib or 4; diff -= step }
                if (diff >= step shr 1) { nib = nib or 2; diff -= step shr 1 }
                if (diff >= step shr 2) nib = nib or 1
                pred = next(pred, step, nib)
                index = (index + MOVES[nib and 7]).coerceIn(0, 88)
                val b = o + 3 + i / 2
                out[b] = if (i % 2 == 0) nib.toByte() else (out[b].toInt() or (nib shl 4)).toByte()
            }
        }
        return out
    }

    /** The samples of [frames] (as [Voice.split] gives them). */
    fun decode(frames: ByteArray): ShortArray {
        val n = frames.size / Voice.FRAME_BYTES
        val pcm = ShortArray(n * Voice.FRAME_SAMPLES)
        for (f in 0 until n) {
            val o = f * Voice.FRAME_BYTES
            var pred = (frames[o].toInt() shl 8) or (frames[o + 1].toInt() and 0xFF)
            var index = frames[o + 2].toInt()
            for (i in 0 until Voice.FRAME_SAMPLES) {
                val b = frames[o + 3 + i / 2].toInt()
                val nib = if (i % 2 == 0) b and 15 else (b shr 4) and 15
                pred = next(pred, STEPS[index], nib)
                index = (index + MOVES[nib and 7]).coerceIn(0, 88)
                pcm[f * Voice.FRAME_SAMPLES + i] = pred.toShort()
            }
        }
        return pcm
    }

    /**
     * Records the mic into [take] until it is full or its stop is set; blocks. False when the
     * mic can't be had.
     */
    fun record(take: VoiceTake): Boolean {
        val min = AudioRecord.getMinBufferSize(Voice.RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return false
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, Voice.RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, Voice.RATE / 5 * 2))
        } catch (e: RuntimeException) {
            // No microphone permission, or no microphone.
            return false
        }
        try {
            if (rec.state != AudioRecord.STATE_INITIALIZED) return false
            rec.startRecording()
            val buf = ShortArray(Voice.FRAME_SAMPLES * 4)
            while (!take.stop && !take.full) {
                val n = rec.read(buf, 0, buf.size)
                if (n < 0) break
                take.add(buf, n)
            }
            rec.stop()
            return true
        } finally {
            rec.release()
        }
    }

    /** The clip of what [take] recorded; null when it holds not a single sample. */
    fun clip(take: VoiceTake): ByteArray? {
        val pcm = take.copy()
        if (pcm.isEmpty()) return null
        return byteArrayOf(Voice.FORMAT) + encode(pcm.copyOf(minOf(pcm.size, SAMPLES)))
    }

    /**
     * Plays [frames] from [from] (0 to 1), telling [at] how far it got, until the end or until
     * [stop] or another play; blocks. False when there is no sound output.
     */
    fun play(frames: ByteArray, from: Float = 0f, at: (Float) -> Unit = {}): Boolean {
        val me = synchronized(this) { ++playing }
        val pcm = decode(frames)
        val min = AudioTrack.getMinBufferSize(Voice.RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0 || pcm.isEmpty()) return false
        val track = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(Voice.RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(min)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        } catch (e: RuntimeException) {
            return false
        }
        try {
            track.play()
            var i = (from.coerceIn(0f, 1f) * pcm.size).toInt()
            val bytes = ByteBuffer.allocate(Voice.FRAME_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN)
            while (i < pcm.size && playing == me) {
                val n = minOf(Voice.FRAME_SAMPLES, pcm.size - i)
                bytes.clear()
                for (k in i until i + n) bytes.putShort(pcm[k])
                if (track.write(bytes.array(), 0, n * 2) < 0) break
                i += n
                at(i.toFloat() / pcm.size)
            }
            // What is still buffered plays out before the track goes.
            if (playing == me) {
                track.stop()
                SystemClock.sleep(min * 1000L / (Voice.RATE * 2))
            }
        } finally {
            track.release()
        }
        return true
    }

    /** Ends the playback under way. */
    fun stop() { synchronized(this) { playing++ } }

    /** The waveform of [frames] in [BARS] bars: each stretch's loudness, the loudest at 1. Kept by [id]. */
    suspend fun levels(id: String, frames: ByteArray): FloatArray = withContext(Dispatchers.Default) {
        kept.get(id) {
            val pcm = decode(frames)
            val rms = FloatArray(BARS) { b ->
                val from = b * pcm.size / BARS
                val to = (b + 1) * pcm.size / BARS
                var sum = 0.0
                for (i in from until to) sum += pcm[i].toDouble() * pcm[i]
                sqrt(sum / (to - from)).toFloat()
            }
            val top = rms.maxOrNull()?.takeIf { it > 0f } ?: 1f
            FloatArray(rms.size) { rms[it] / top }
        }!!
    }

    /** Drops what is held of any note, for an erase. */
    fun forget() {
        stop()
        kept.clear()
    }
}
