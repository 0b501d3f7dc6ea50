package it.blackout.mesh

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypted group messages, sealed with a history key so they can be shown
 * again later.
 */
object History {

    /** Everything needed to show a message again, the way it decrypted. */
    class Saved(
        val group: String,
        val epoch: String,
        val opened: GroupCrypto.Opened,
        val index: Int,
        val counter: Int,
    )

    /**
     * Seal one decrypted message for the history. A message whose about is
     * [About.Nothing], or whose notice is silent, is not saved and gives null.
     */
    fun seal(
        key: ByteArray,
        id: String,
        group: String,
        epoch: String,
        o: GroupCrypto.Opened,
        index: Int,
        counter: Int,
    ): ByteArray? {
        if (o.message.about == About.Nothing) return null
        if (o.message.notice?.isSilent == true) return null

        /**
         * The field order here must match open exactly. Open reads fixed sizes, so the digest must
         * be 32 bytes, the signature 64, and the group 16 once it is turned to bytes.
         */
        val out = java.io.ByteArrayOutputStream()
        val s = java.io.DataOutputStream(out)
        val body = o.message.text.toByteArray(Charsets.UTF_8)
        s.write(Rekey.hex(group))
        s.writeUTF(epoch)
        s.writeLong(o.message.ts)
        s.write(o.digest)
        s.write(o.signature)
        /**
         * Only the low 16 bits are kept, and open reads them unsigned, so index must be 0 to
         * 65535.
         */
        s.writeShort(index)
        s.writeInt(counter)
        /**
         * writeUTF throws when a string's encoded form passes 65535 bytes.
         */
        s.writeUTF(o.message.sender)
        s.writeUTF(o.message.name)
        s.writeInt(body.size)
        s.write(body)
        // Always written, even empty: zero length where there was none.
        val extra = o.extra ?: ByteArray(0)
        s.writeInt(extra.size)
        s.write(extra)
        // The about field, else a clock notice's fifth field, else the finder
        // note; written only when there is one.
        val fifth =
            o.aboutField ?: o.fifth?.takeIf {
                o.message.notice is Notice.Clock
            } ?: o.message.finder?.let { FinderNote.field(it) }
        if (fifth != null) {
            s.writeInt(fifth.size)
            s.write(fifth)
        }


        val plain = out.toByteArray()
        /**
         * No IV is passed, so the cipher makes a fresh one. It goes in front, where open reads 12
         * bytes of it.
         */
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        /**
         * The id is authenticated but not stored, so the blob opens only under the same id.
         */
        cipher.updateAAD(id.toByteArray(Charsets.UTF_8))
        return cipher.iv + cipher.doFinal(plain)
    }

    /** Open a sealed one back. Null on any failure.
     */
    fun open(
        key: ByteArray,
        id: String,
        blob: ByteArray,
    ): Saved? =
        runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, blob, 0, 12))
            cipher.updateAAD(id.toByteArray(Charsets.UTF_8))
            val plain = cipher.doFinal(blob, 12, blob.size - 12)
            val s = java.io.DataInputStream(java.io.ByteArrayInputStream(plain))
            // This turns the group back into lowercase hex of 32 characters.
            val group = ByteArray(16).also { s.readFully(it) }.joinToString("") { "%02x".format(it) }
            val epoch = s.readUTF()
            val ts = s.readLong()
            val digest = ByteArray(32).also { s.readFully(it) }
            val sig = ByteArray(64).also { s.readFully(it) }
            val index = s.readUnsignedShort()
            val counter = s.readInt()
            val sender = s.readUTF()
            val name = s.readUTF()
            val body = ByteArray(s.readInt()).also { s.readFully(it) }
            val extraLen = s.readInt()
            // A zero length means there was no extra, matching how seal writes it.
            val extra = if (extraLen == 0) null else ByteArray(extraLen).also { s.readFully(it) }
            // A first byte of 1, then at most 14000 bytes.
            val photo = extra?.takeIf { it.size > 1 && it[0] == Photo.JPEG && it.size - 1 <= Photo.MAX_BYTES }
                ?.let { it.copyOfRange(1, it.size) }

            val voice = Voice.of(extra, body)
            // The trailing field is optional. It is read only when four length bytes remain, and a
            // short one gives null.
            val fifth = s.takeIf { it.available() >= 4 }
                ?.let { runCatching { ByteArray(it.readInt()).also { b -> it.readFully(b) } }.getOrNull() }
            // The trailing field is read as an about first, and only as a
            // clock when it is no about.
            val about = About.read(fifth, body)
            val clock = if (about == null) QuietClock.read(fifth, ts)?.let { Notice.Clock(it) } else null
            val finder = FinderNote.read(fifth, body)
            val text = body.toString(Charsets.UTF_8)
            val message =
                Message(
                    id = id,
                    ts = ts,
                    sender = sender,
                    name = name,
                    text = text,
                    photo = photo,
                    about = about,
                    voice = voice,
                    notice = clock,
                    finder = finder,
                )
            Saved(
                group = group,
                epoch = epoch,
                opened = GroupCrypto.Opened(message, sig, digest, extra, about?.let { fifth }, clock?.let { fifth }),
                index = index,
                counter = counter,
            )
        }.getOrNull()

    /** Whether a saved message belongs to one of the [gone] epochs. */
    fun goesWith(s: Saved, gone: List<Keyring.Epoch>, held: List<Keyring.Epoch>): Boolean {
        // A match by id is enough.
        if (gone.any { it.id == s.epoch }) return true
        // A match by hash counts only when no held epoch has the same id or
        // hash.
        if (gone.none { it.hash == s.epoch }) return false
        return held.none { it.id == s.epoch || it.hash == s.epoch }
    }
}
