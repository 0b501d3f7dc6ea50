package it.blackout.mesh

/**
 * One item of a hold menu.
 */
internal class HoldItem(
    val label: String,
    val icon: Int,
    val danger: Boolean = false,
    val act: () -> Unit,
)
