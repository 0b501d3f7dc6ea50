package it.blackout.mesh

/** A switch switches something, so it carries its effect. */
class AiSwitch(val label: String, val on: Boolean, val flip: () -> Unit)
