/*
 * Maps every item, null included, to a null key.
 */
package it.blackout.mesh

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
