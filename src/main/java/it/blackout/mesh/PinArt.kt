package it.blackout.mesh

import java.text.BreakIterator
import java.util.Locale

/**
 * Pure naming for the map pin artwork: image names that [PinPictures] turns back into
 * bitmaps. Renderer-free.
 */
object PinArt {
    /** A single pin glyph. [Pin.icon] null = the title's initial is drawn instead. */
    fun nameOf(p: Pin) = "$PIN${p.icon ?: 0}|${p.color}|${if (p.icon == null) initial(p.title) else ""}"
    /** A single grapheme cluster, so emoji initials don't start half a glyph. */
    fun initial(name: String): String = name.trim().ifEmpty { return "?" }
        .let { val i = BreakIterator.getCharacterInstance(); i.setText(it)
            // DONE only comes back for empty text, which the trim check already excludes.
            it.substring(0, i.next().takeIf { n -> n != BreakIterator.DONE } ?: it.length)
        }.uppercase(Locale.ROOT)
    /** The count on a cluster badge: 7, 120, 1.2k, 13k. */
    fun count(n: Int): String = when {
        n < 1000 -> "$n"
        // The decimal is truncated, not rounded: 9999 gives "9.9k".
        n < 10_000 -> "${n / 1000}.${n % 1000 / 100}k" // 1200 → "1.2k"
        else -> "${n / 1000}k"
    }
    /**
     * PinPictures.image parses these prefixes back, so both sides must change together.
     */
    const val PIN = "dp-pin|"
    const val CLUSTER = "dp-cluster-"
}
