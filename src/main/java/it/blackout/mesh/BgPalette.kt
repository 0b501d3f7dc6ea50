package it.blackout.mesh

import androidx.compose.ui.graphics.Color

/**
 * Backdrop palettes (grey / navy / green), each with a lo and a hi colour and a share.
 */
enum class BgPalette(val label: String, val lo: Color, val hi: Color, val share: Float) {
    /**
     * The colours are fully opaque ARGB. Only Green uses a share below 1.
     */
    Grey("Grey", Color(0xFF2A2A2A), Color(0xFF9C9C9C), 1.00f),
    Navy("Navy", Color(0xFF101B36), Color(0xFF566FAE), 1.00f),
    Green("Green", Color(0xFF0F1914), Color(0xFF58836D), 0.50f)
}
