package it.blackout.mesh

import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.TreeMap

/**
 * Keys for 65536 leaves, arranged as a binary tree: a node's two children are
 * an HMAC of its key under 0 and 1. Node 1 is the top, and node k has the
 * children 2k and 2k + 1. Only the nodes covering the leaves not yet
 * forgotten are stored.
 *
 * Forgetting a leaf removes the node covering it and stores the sibling of
 * each node on the way down, so the forgotten leaf's key can no longer be
 * derived.
 */
class SenderTree(private val nodes: TreeMap<Int, ByteArray>) {

    /** A tree holding only [root] at the top node. */
    constructor(root: ByteArray) : this(TreeMap<Int, ByteArray>().apply { put(1, root) })

    /** The key of [leaf], or null if it is out of range or neither it nor
     * any ancestor is held. Walks down from the stored ancestor along the
     * leaf's bits. */
    fun key(leaf: Int): ByteArray? {
        if (leaf !in 0 until LEAVES) return null
        // Setting the bit above the leaf's width gives the leaf's node id.
        val marked = leaf or (1 shl DEPTH)
        val ancestor = holder(marked)
        if (ancestor < 1) return null
        var key = nodes[ancestor]!!
        // Walks from the ancestor's depth down, one bit per level; an ancestor at depth 14 walks
        // shifts 1 and 0.
        for (shift in DEPTH - 1 - depth(ancestor) downTo 0) {
            key = child(key, marked shr shift and 1)
        }
        return key
    }

    /** Drops the key of [leaf] for good: the node covering it is replaced by
     * the siblings along the path down to the leaf. Does nothing once
     * [MAX_NODES] nodes are stored. */
    fun forget(leaf: Int) {
        // The check comes before adding up to DEPTH siblings, so the count can pass MAX_NODES by
        // at most DEPTH - 1.
        if (leaf !in 0 until LEAVES || nodes.size >= MAX_NODES) return
        val marked = leaf or (1 shl DEPTH)
        var held = holder(marked)
        // A forgotten leaf has no stored ancestor, so forgetting it again does nothing.
        if (held < 1) return
        var key = nodes.remove(held)!!
        for (shift in DEPTH - 1 - depth(held) downTo 0) {
            val bit = marked shr shift and 1
            // Keep the sibling of each level; the path towards the leaf is
            // not stored.
            nodes[(held shl 1) or (1 - bit)] = child(key, 1 - bit)
            key = child(key, bit)
            held = (held shl 1) or bit
        }
    }

    /** The id of the stored node on the path from [marked] up to the top,
     * or 0 if there is none. */
    private fun holder(marked: Int): Int {
        var node = marked
        // Each shift moves to the parent; it reaches 0 after the top node 1.
        while (node >= 1 && !nodes.containsKey(node)) node = node shr 1
        return node
    }

    /**
     * Node 1 has depth 0, a leaf node depth 16.
     */
    private fun depth(node: Int): Int =
        31 - Integer.numberOfLeadingZeros(node)

    /** Written in id order: a count, then each node id and its key. */
    internal fun write(output: DataOutputStream) {
        // The count must fit 16 bits, matching readUnsignedShort in read.
        output.writeShort(nodes.size)
        for ((node, key) in nodes) {
            output.writeInt(node)
            // Key length is not written; read takes every key as 32 bytes.
            output.write(key)
        }
    }

    companion object {
        /** Depth of the leaves. */
        const val DEPTH = 16
        const val LEAVES = 1 shl DEPTH
        /** Past this many stored nodes, [forget] does nothing. */
        const val MAX_NODES = 4096

        private fun child(key: ByteArray, bit: Int) = MessageKeys.hmac(key, byteArrayOf(bit.toByte()))

        internal fun read(input: DataInputStream): SenderTree {
            val nodes = TreeMap<Int, ByteArray>()
            repeat(input.readUnsignedShort()) {
                val node = input.readInt()
                val key = ByteArray(32)
                input.readFully(key)
                nodes[node] = key
            }
            return SenderTree(nodes)
        }
    }
}
