package it.blackout.mesh

// Reads the cached fingerprint of a group code.
fun fingerprintLookup(code: String): List<Int> = FingerprintCache.get(code)
