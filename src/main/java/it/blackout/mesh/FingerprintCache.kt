package it.blackout.mesh

import java.util.concurrent.ConcurrentHashMap

/**
 * Fingerprints by group code, each computed once and kept.
 */
object FingerprintCache {
    private val known = ConcurrentHashMap<String, List<Int>>()

    /**
     * Entries are never removed. Two callers racing may both compute, but the result is the same.
     */
    fun get(code: String): List<Int> = known.getOrPut(code) { Fingerprint.forCode(code) }
}
