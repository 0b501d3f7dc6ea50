/*
 * Defines one column-scoped composable lambda that draws a bold heading and then two icon tips
 * about phone range and relaying.
 */
package it.blackout.mesh

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val noPeersCard: @Composable ColumnScope.() -> Unit = {

    Txt("No one in reach yet", 20, FontWeight.Bold)

    Tip(R.drawable.ic_wifi,
        "Open DarkProof on both phones and stay within about 10\u201350 m. Walls cut the range: try outside or by a window.")
    Tip(R.drawable.ic_group,
        "Farther away? Messages hop through any phone with DarkProof in between. For kilometers, pair a LoRa radio.")
}
