package it.blackout.mesh

import android.database.sqlite.SQLiteException

/**
 * The store on disk was written by a newer DarkProof than this one reads.
 */
class StoreTooNew(had: Int, reads: Int) :
    SQLiteException(text(had, reads), null) {
    companion object {
        /**
         * Shown for every failure except StoreTooNew.
         */
        const val CANT_OPEN = "Can't open the saved messages"

        /**
         * Both store versions go into the message the user sees through words().
         */
        fun text(had: Int, reads: Int) =
            "The saved messages were written by a newer version of DarkProof " +
                "(store $had, this version reads $reads). Install the newer " +
                "version again."

        /** The words a failed open gets shown: this refusal's own message,
         *  any other failure the neutral one. */
        fun words(e: Throwable): String = (e as? StoreTooNew)?.message
            ?: CANT_OPEN
    }
}
