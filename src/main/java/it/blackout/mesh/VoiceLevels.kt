package it.blackout.mesh

/**
 * Waveform levels of voice notes, kept in a [TurnKept] sized by [max].
 */
internal class VoiceLevels(max: Int = 200) : TurnKept<FloatArray>(max)
