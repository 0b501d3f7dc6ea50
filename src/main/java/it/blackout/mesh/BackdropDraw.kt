package it.blackout.mesh

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlin.jvm.internal.Ref

/** A frame of the backdrop, drawn over the last one rather than starting over. */
suspend fun backdropDraw(plan: BgPlan, back: Ref.ObjectRef<ImageBitmap?>, t: MutableState<Float>): ImageBitmap =
    plan.draw(t.value, back.element)
