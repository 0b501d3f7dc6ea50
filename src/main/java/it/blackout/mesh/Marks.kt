package it.blackout.mesh

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Observable version counter; bumping it makes readers recompose. */
object Marks {
    var version by mutableIntStateOf(0)
}
