/*
 * Keeps a string-keyed byte map in memory, loaded once from a Boss-packed file at construction,
 * and rewrites the whole file after each set or effective remove.
 */
package com.lanmemex.uass.shared

import java.io.File
import net.sylerio.boss_serialization_mp.KVBinaryStorage
import net.sylerio.bossk.Bossk
import net.sylerio.mp_logger.LogTag
import net.sylerio.mp_logger.debug
import net.sylerio.mp_logger.exception

class SimpleFileStorage(private val file: File) : KVBinaryStorage, LogTag("SBSTR") {

    private val storage: HashMap<String, ByteArray> =
        try {
            (Bossk.unpack(file.readBytes()) as HashMap<String, ByteArray>)
                .also { debug { "storage loaded" } }
        } catch (t: Throwable) {
            // Any load failure, such as a missing or unreadable file or an unpacked value that is
            // not a HashMap, is logged and leaves an empty map.
            exception { "Failed to load params from $file" to t }
            HashMap()
        }

    override val keys: Set<String> get() = storage.keys


    override fun get(key: String): ByteArray? = storage[key]

    /**
     * Only an existing key triggers save, so removing an absent key writes nothing.
     */
    override fun remove(key: String): ByteArray? = storage.remove(key)?.also { save() }

    override fun set(key: String, value: ByteArray) {
        storage[key] = value
        save()
    }

    fun save() {
        file.writeBytes(Bossk.pack(storage))
        debug { "storgae saved: $file" }
    }
}
