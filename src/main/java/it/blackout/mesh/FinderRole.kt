/*
 * Finder roles, each paired with a fixed word; CLIENT's word differs from its name.
 */
package it.blackout.mesh

enum class FinderRole(val word: String) {
    NONE("none"), CENTRAL("central"), CLIENT("client-on-connection"), FAILED("can't read"),
    FAKE("fake")
}
