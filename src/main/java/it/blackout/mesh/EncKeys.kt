package it.blackout.mesh

import android.content.Context
import android.content.SharedPreferences
import java.security.KeyPair

/** The member's own encryption keys for a group: the current one plus older ones
 *  that are still kept for decrypting. */
class EncKeys(private val c: Context, private val groupId: String) {

    private val prefs: SharedPreferences = c.getSharedPreferences("mesh", 0)
    private val pairs = HashMap<Int, KeyPair>()
    private val pqs = HashMap<Int, Pair<ByteArray, ByteArray>>()
    /**
     * Runs during construction, so prefs must be declared above. Unreadable or absent schedules
     * start fresh with generation 0 and are saved at once.
     */
    private var list = EncSchedule.parse(prefs.getString("encs.$groupId", "") ?: "")
        .ifEmpty { listOf(EncSchedule.Entry(0, System.currentTimeMillis())).also { save(it) } }

    /**
     * Generation 0 keeps the bare group id as its key name; later generations get ".n" appended.
     */
    private fun name(n: Int) = if (n == 0) groupId else "$groupId.$n"

    private fun pair(n: Int) = pairs.getOrPut(n) { Vault.encryptionKey(c, name(n)) }

    /** Stored as public key (1184 bytes) followed by the private key. */
    private fun pq(n: Int) = pqs.getOrPut(n) {
        val raw = Vault.get(c, "mlkem.${name(n)}")
        // A missing or too-short blob is not split; a new key pair is generated and stored under
        // the same name.
        if (raw != null && raw.size > MlKem.PUBLIC_SIZE) Pair(raw.copyOf(MlKem.PUBLIC_SIZE), raw.copyOfRange(MlKem.PUBLIC_SIZE, raw.size))
        else MlKem.newKey().also { Vault.put(c, "mlkem.${name(n)}", it.first + it.second) }
    }

    private fun save(list: List<EncSchedule.Entry>) {
        prefs.edit().putString("encs.$groupId", EncSchedule.save(list)).apply()
    }

    @Synchronized fun currentPub(): ByteArray = P256.uncompressed(pair(list.last().n).public)
    /** The member's current ML-KEM public key. */
    @Synchronized fun currentPq(): ByteArray = pq(list.last().n).first

    /** Creates a new key when the current one is a week old, and deletes old keys from both
     *  the vault and the preferences. Returns true when a new key was created. */
    @Synchronized fun rotateIfDue(now: Long): Boolean {
        // Cleanup runs before the due check, so old keys are removed even when no new key is made.
        val expired = EncSchedule.expired(list, now)
        if (expired.isNotEmpty()) {
            expired.forEach { e ->
                Vault.forgetEncryptionKey(c, name(e.n))
                Vault.put(c, "mlkem.${name(e.n)}", null)
                // Cached copies go too, so deleted keys are no longer held here.
                pairs.remove(e.n)
                pqs.remove(e.n)
            }
            // Only the schedule entries being deleted are removed; the newest stays current.
            list = list - expired.toSet()
            save(list)
            DebugTools.log("deleted ${expired.size} old encryption key(s)")
        }
        if (!EncSchedule.due(list, now)) return false
        list = EncSchedule.rotated(list, now)
        pair(list.last().n)  // materialise and store the new key
        save(list)
        DebugTools.log("new encryption key ${list.last().n}")
        return true
    }

    /** Deletes every key in both the vault and the preferences. */
    @Synchronized fun wipe() {
        list.forEach {
            Vault.forgetEncryptionKey(c, name(it.n))
            Vault.put(c, "mlkem.${name(it.n)}", null)
        }
        list = emptyList(); pairs.clear(); pqs.clear()
        prefs.edit().remove("encs.$groupId").apply()
    }

    /** Tries the newest key first. */
    @Synchronized fun open(box: ByteArray, info: ByteArray, aad: ByteArray): ByteArray? {
        // The list is oldest-first, so reversing tries the current key before older ones; null
        // when none opens the box.
        for (e in list.asReversed()) {
            Hybrid.open(box, pair(e.n), pq(e.n).second, info, aad)?.let { return it }
        }
        return null
    }
}
