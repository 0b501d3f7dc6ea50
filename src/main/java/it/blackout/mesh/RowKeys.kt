package it.blackout.mesh

import java.util.HashSet

/** Hands out unique row keys: a repeated key gets a "#2", "#3", … suffix. */
class RowKeys {

    private val used = HashSet<String>()

    fun unique(key: String): String {
        var k = key
        var n = 1
        // add fails on a repeat, so "a", "a", "a" become "a", "a#2", "a#3".
        while (!used.add(k)) k = "$key#${++n}"
        return k
    }
}
