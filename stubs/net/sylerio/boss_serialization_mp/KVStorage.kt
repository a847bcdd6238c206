// Stand-in for the maker's key-value storages (net.sylerio.boss_serialization_mp), written from this project's callers.
package net.sylerio.boss_serialization_mp

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import net.sylerio.boss_serialization.BossDecoder

/** Binary values by String keys. */
interface KVBinaryStorage {
    val keys: Set<String>
    operator fun get(key: String): ByteArray?
    operator fun set(key: String, value: ByteArray)
    fun remove(key: String): ByteArray?
}

class MemoryKVBinaryStorage : KVBinaryStorage {
    private val data = HashMap<String, ByteArray>()
    override val keys: Set<String> get() = data.keys
    override fun get(key: String): ByteArray? = data[key]
    override fun set(key: String, value: ByteArray) { data[key] = value }
    override fun remove(key: String): ByteArray? = data.remove(key)
}

/** Typed values over a [KVBinaryStorage], boss-encoded; setting null removes the key. */
class KVStorage(val binary: KVBinaryStorage) {
    inline operator fun <reified T> get(key: String): T? = read(key, typeOf<T>())
    inline operator fun <reified T> set(key: String, value: T?) = write(key, typeOf<T>(), value)

    fun <T> read(key: String, type: KType): T? = binary[key]?.let { BossDecoder.decodeFrom(type, it) }

    fun write(key: String, type: KType, value: Any?) {
        if (value == null) binary.remove(key) else binary[key] = BossEncoder.encode(type, value)
    }

    class Stored<T>(private val storage: KVStorage, private val key: String, private val type: KType) :
        ReadWriteProperty<Any?, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = storage.read<T>(key, type) as T
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = storage.write(key, type, value)
    }
}

/** A property kept in the storage under [key]; its type (nullable when missing values are expected) is the property's. */
inline fun <reified T> KVStorage.stored(key: String): ReadWriteProperty<Any?, T> = KVStorage.Stored(this, key, typeOf<T>())

/** A nullable property kept in the storage under [key]: null when missing, null removes it. */
inline fun <reified T> KVStorage.optStored(key: String): ReadWriteProperty<Any?, T?> = stored<T?>(key)
