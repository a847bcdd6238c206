// Stand-in for the maker's unikrypto EncryptedBinaryStorage (written from this project's callers): AES-GCM of the JDK.
package net.sylerio.unikrypto

import java.util.Base64
import net.sylerio.boss_serialization_mp.KVBinaryStorage

/**
 * Keeps its names and values in [storage] encrypted with [key]: a stored name is the base64 of the encrypted
 * name, a stored value the encrypted value. Content that [key] can't decrypt is cleared when
 * [clearOnOpenError] is set, else the constructor throws.
 */
class EncryptedBinaryStorage(
    private val storage: KVBinaryStorage,
    private val key: SymmetricKey,
    clearOnOpenError: Boolean = false
) : KVBinaryStorage {
    /** plain name -> stored name */
    private val names = HashMap<String, String>()

    init {
        try {
            for (stored in storage.keys) {
                names[key.etaDecrypt(b64d.decode(stored)).decodeToString()] = stored
                storage.get(stored)?.let { key.etaDecrypt(it) }
            }
        } catch (e: Exception) {
            if (!clearOnOpenError) throw e
            names.clear()
            storage.keys.toList().forEach { storage.remove(it) }
        }
    }

    override val keys: Set<String>
        get() = synchronized(names) { names.keys.toSet() }

    override fun get(key: String): ByteArray? =
        synchronized(names) { names[key] }?.let { storage.get(it) }?.let { this.key.etaDecrypt(it) }

    override fun set(key: String, value: ByteArray) {
        val stored = synchronized(names) { names.getOrPut(key) { b64e.encodeToString(this.key.etaEncrypt(key)) } }
        storage.set(stored, this.key.etaEncrypt(value))
    }

    override fun remove(key: String): ByteArray? =
        synchronized(names) { names.remove(key) }?.let { storage.remove(it) }?.let { this.key.etaDecrypt(it) }

    private companion object {
        val b64e = Base64.getUrlEncoder().withoutPadding()
        val b64d = Base64.getUrlDecoder()
    }
}
