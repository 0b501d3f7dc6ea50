/*
 * A sent message's delivery state; only Delivered carries its readers.
 */
package it.blackout.mesh

sealed class Delivery {
    object Waiting : Delivery()
    object Sent : Delivery()
    data class Delivered(val readers: List<Reader>) : Delivery()
}
