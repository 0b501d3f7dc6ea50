package it.blackout.mesh

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.TextMeasurer

/** Builds the backdrop plan and draws its first frame to a bitmap. */
suspend fun backdropPlan(
    key: BgKey,
    measurer: TextMeasurer,
    t: Float,
): Pair<BgPlan, ImageBitmap> {
    val plan = BgPlan(key, measurer)
    // The first frame has no earlier bitmap to draw over, so it passes null with the current t.
    return plan to plan.draw(t, null)
}
