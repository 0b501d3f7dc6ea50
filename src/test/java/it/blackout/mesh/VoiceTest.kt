/*
 * Drives a voice note end to end under Robolectric's audio shadows. A 440 Hz tone is fed in as
 * microphone input and recorded into a full take. The take is encoded into a clip, checked against
 * its message form, split into frames and played back. The playback is compared sample by sample
 * with the tone and then reduced to level bars. A second test checks the gesture math for sliding,
 * lifting and seeking.
 */
package it.blackout.mesh

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VoiceTest {
    /**
     * A 440 Hz sine with amplitude 8000 at Voice.RATE; the sample index alone sets the phase, so
     * played sample i can be compared with tone(i).
     */
    private fun tone(i: Int) = (8000 * sin(2 * PI * 440 * i / Voice.RATE)).toInt().toShort()

    @Test fun recordedClipSplitsAndPlaysBackWhatWasSaid() {
        // The counter carries on across reads, so the recording is one unbroken tone whatever
        // buffer sizes the recorder asks for.
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (k in 0 until sizeInShorts) audioData[offsetInShorts + k] = tone(t++)
                return sizeInShorts
            }
        })
        val take = VoiceTake(VoiceAudio.SAMPLES)
        assertTrue(VoiceAudio.record(take))
        assertTrue(take.full)
        val clip = VoiceAudio.clip(take)!!
        assertTrue(clip.size <= 14000)
        // As a message carries it: tag 2 in the fourth field, and the voice note's text.
        assertArrayEquals(clip, Voice.of(byteArrayOf(2) + clip, "🎤 Voice note".toByteArray()))
        assertNull(Voice.of(byteArrayOf(2) + clip, "hello".toByteArray()))
        assertNull(Voice.split(clip.copyOf(clip.size - 1)))
        val frames = Voice.split(clip)!!

        val heard = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> heard.write(data) }
        var got = 0f
        assertTrue(VoiceAudio.play(frames) { got = it })
        // play reports progress through the callback, and the last value seen must be 1f, meaning
        // it reached the end.
        assertEquals(1f, got)
        val pcm = ByteBuffer.wrap(heard.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        assertEquals(VoiceAudio.SAMPLES, pcm.remaining())
        // Past the coder's first steps, what plays is the tone within a small error.
        for (i in 400 until VoiceAudio.SAMPLES) assertTrue(abs(pcm[i] - tone(i)) < 800)

        val levels = runBlocking { VoiceAudio.levels("m", frames) }
        assertEquals(VoiceAudio.BARS, levels.size)
        assertEquals(1f, levels.max())
    }

    @Test fun gesturesLockCancelAndSeek() {
        assertEquals(Voice.Slide.HOLD, Voice.slide(50f, 50f, 100, 100, 1f))
        assertEquals(Voice.Slide.LOCK, Voice.slide(50f, -100f, 100, 100, 1f))
        assertEquals(Voice.Slide.CANCEL, Voice.slide(-150f, 40f, 100, 100, 1f))
        assertEquals(0.5f, Voice.lift(-36f, 1f))
        // 25 px of a 100 px bar gives 0.25, and the 150 px below lies past the end and is clamped
        // to 1f.
        assertEquals(0.25f, Voice.seekAt(25f, 100))
        assertEquals(1f, Voice.seekAt(150f, 100))
    }
}
