package it.blackout.mesh

/** Cipher padding mode. */
enum class Pad { NONE, SIZE, FULL }
