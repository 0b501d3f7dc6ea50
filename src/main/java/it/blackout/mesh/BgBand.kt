package it.blackout.mesh

import androidx.compose.ui.unit.Dp

/** A band from [from] to [to], with the share it takes. */
class BgBand(val from: Dp, val to: Dp, val share: Float)
