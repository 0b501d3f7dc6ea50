/*
 * Bundles a title, subtitle, done flag, icon value and an action to run.
 */
package it.blackout.mesh

class Step(val title: String, val sub: String, val done: Boolean, val icon: Int, val go: () -> Unit)
