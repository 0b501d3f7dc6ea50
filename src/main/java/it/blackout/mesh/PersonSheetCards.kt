/*
 * Defines three stored column-scoped composable lambdas with short fixed text: two dimmed notes
 * that name Here.device and a semibold line for a rejected code.
 */
package it.blackout.mesh

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Reads Here.device each time this composes, so the sentence follows that value.
 */
internal val noNewsPage: @Composable ColumnScope.() -> Unit = {

    Txt("No news from this person on this " + Here.device + " any more.", 16, color = Theme.dim)

}

/**
 * Draws the same text as noNewsPage, but it is a separate value, so editing one leaves the other
 * unchanged.
 */
internal val noNewsCheckPage: @Composable ColumnScope.() -> Unit = {

    Txt("No news from this person on this " + Here.device + " any more.", 16, color = Theme.dim)

}

internal val invalidCodeCard: @Composable ColumnScope.() -> Unit = {

    Txt("That is not a DarkProof person code.", 15, FontWeight.SemiBold)

}
