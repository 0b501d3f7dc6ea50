package it.blackout.mesh

/** Someone who read a message, when, and the [Journey.Note] their receipt carried, if any. */
data class Reader(val id: String, val name: String, val ts: Long, val note: Journey.Note? = null)
