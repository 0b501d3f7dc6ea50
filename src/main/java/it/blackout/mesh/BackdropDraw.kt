package it.blackout.mesh

import androidx.compose.ui.graphics.ImageBitmap

/** A frame of the backdrop, drawn over the last one rather than starting over. */
suspend fun backdropDraw(plan: BgPlan, back: ImageBitmap?, t: Float): ImageBitmap =
    plan.draw(t, back)
