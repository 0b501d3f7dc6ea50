package it.blackout.mesh

/** A message as the app holds it. */
data class Message(
    val id: String,
    val ts: Long,
    val sender: String,
    val name: String,
    val text: String,
    val public: Boolean = false,
    val photo: ByteArray? = null,
    val group: String? = null,
    // Whether the message was verified; true unless stated otherwise.
    val verified: Boolean = true,
    /** What this record refers to, if it refers to another. */
    val about: About? = null,
    /** The target of [about]. */
    val mark: About.Target? = null,
    /** Voice clip bytes, if any. */
    val voice: ByteArray? = null,
    /** Notice carried by this record (see [Notice]); null for an ordinary message. */
    val notice: Notice? = null,
    /** Find-my-friend id carried by this record, if any. */
    val finder: String? = null,
) {
    /**
     * The same message marked public, with [said] as its text; photo, [about], voice, notice and
     * finder are cleared.
     */
    fun onPublic(said: String = text) =
        copy(text = said, public = true, photo = null, about = null, voice = null, notice = null, finder = null)

    /** Whether [about] or [notice] marks this record as silent. */
    val silent get() = about?.isSilent == true || notice?.isSilent == true

    /** Whether this record stays off the radio: a silent [about], or a [notice] that stays off radio. */
    val offRadio get() = about?.isSilent == true || notice?.staysOffRadio == true
}
