package it.blackout.mesh

/**
 * When to flush a batch of read receipts. Pure, with no I/O, so the rule can be tested without Android.
 * A batch flushes on whichever comes first: [QUIET_MS] since the last arrival, or [MAX_WAIT_MS] since the
 * batch opened.
 */
object ReceiptBatch {
    /** Flush after this much quiet following the last id. */
    const val QUIET_MS = 2_000L

    /** Flush after this much time since the batch opened, no matter how much has arrived. */
    const val MAX_WAIT_MS = 10_000L

    /** Is the batch opened at [firstMs], last added to at [lastMs], due at [nowMs]? */
    fun due(firstMs: Long, lastMs: Long, nowMs: Long): Boolean =
        nowMs - lastMs >= QUIET_MS || nowMs - firstMs >= MAX_WAIT_MS
}
