/*
 * Fixed Compose colors for the app: a black background, grays for surfaces and dim text, and green
 * and red accents.
 */
package it.blackout.mesh

import androidx.compose.ui.graphics.Color

object Theme {
    val bg = Color.Black
    val card = Color(0xFF131313)
    val tile = Color(0xFF212121)
    val line = Color(0xFF2B2B2B)
    val text = Color.White
    val dim = Color(0xFF949494)
    val faint = Color(0xFF888888)
    val safe = Color(0xFF33D64A)
    val help = Color(0xFFFF453B)
}
