package it.blackout.mesh

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable state of a voice-note recording: whether it is running, whether it hit the length cap,
 * and whether it was locked so it keeps going without a finger on the mic.
 */
class VoiceRec {
    /** A recording is running. */
    var on by mutableStateOf(false)
    /** The recording reached its length cap. */
    var full by mutableStateOf(false)
    /** The recording was slid onto the lock. */
    var locked by mutableStateOf(false)
}
