package it.blackout.mesh

import androidx.compose.runtime.mutableIntStateOf

/** Permission-change counter, observable as Compose state. */
object Perms {
  /**
   * Backed by Compose state, so composables reading version recompose whenever it is set.
   */
  private val _version = mutableIntStateOf(0)
  var version: Int
    get() = _version.intValue
    set(v) { _version.intValue = v }
}
