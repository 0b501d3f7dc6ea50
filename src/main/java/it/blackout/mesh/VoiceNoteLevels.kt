package it.blackout.mesh

// waveform levels of a voice note, computed from its frames
internal suspend fun noteLevels(m: Message, frames: ByteArray): FloatArray =
    VoiceAudio.levels(m.id, frames)
