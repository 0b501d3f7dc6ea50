package it.blackout.mesh

/**
 * The rules photo paths share: the size budget, the placeholder caption, the payload marker
 * and the carousel's shape.
 */
object Photo {
    /** First byte of every media payload: content type. */
    const val JPEG: Byte = 1

    /** Ceiling for one photo's bytes on the mesh. */
    const val MAX_BYTES = 14_000

    /** Stored for a photo sent without caption. */
    const val PLACEHOLDER: String = "\uD83D\uDCF7 Photo"

    /** Caption stored with the photo, behind the camera glyph. */
    fun text(caption: String): String =
        caption.trim().let { if (it.isEmpty()) PLACEHOLDER else "\uD83D\uDCF7 $it" }

    /** The caption as typed, without the glyph; empty for the placeholder. */
    fun caption(text: String): String =
        if (text == PLACEHOLDER) "" else text.removePrefix("\uD83D\uDCF7 ")

    /** Carousel shape: the photo's aspect ratio, so the tape shows it whole and uncropped. */
    fun shape(width: Int, height: Int): Float =
        if (width > 0 && height > 0) (width.toFloat() / height).coerceIn(1f / 3, 3f) else 1f
}
