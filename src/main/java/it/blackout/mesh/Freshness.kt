/*
 * Three states, declared in the order FRESH, OLD, EXPIRED; their ordinals follow that order.
 */
package it.blackout.mesh

enum class Freshness {
    FRESH,
    OLD,
    EXPIRED,
}
