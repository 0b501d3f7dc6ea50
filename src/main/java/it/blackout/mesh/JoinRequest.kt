package it.blackout.mesh

/** A join request waiting for the admin. */
class JoinRequest(val id: String, val name: String, val pub: ByteArray)
