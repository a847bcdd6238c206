// Stand-in for the maker's unikrypto Keyring (written from this project's callers).
package net.sylerio.unikrypto

import net.sylerio.bossk.Bossk

/**
 * Tagged keys: PrivateKey, PublicKey or SymmetricKey. [pack] gives its bytes, [unpack] reads them back.
 */
class Keyring(vararg taggedKeys: Pair<String, Any>) {

    class Item(val key: Any, val tags: Set<String>)

    val items: List<Item> = taggedKeys.map { (tag, key) -> Item(key, setOf(tag)) }

    /**
     * Items that carry all the [tags].
     */
    fun findByTags(vararg tags: String): List<Item> = items.filter { it.tags.containsAll(tags.toList()) }

    /**
     * Bytes of a list of [type, tag, packed key] triples.
     */
    fun pack(): ByteArray = Bossk.pack(items.flatMap { item ->
        val (type, packed) = when (val k = item.key) {
            is PrivateKey -> "rsa" to k.packed
            is PublicKey -> "rsa.pub" to k.packed
            is SymmetricKey -> "aes" to k.packed
            else -> throw IllegalArgumentException("can't pack a key of ${k::class}")
        }
        item.tags.map { listOf(type, it, packed) }
    })

    companion object {
        fun unpack(packed: ByteArray): Keyring = Keyring(*(Bossk.unpack(packed) as List<*>).map {
            val (type, tag, key) = it as List<*>
            key as ByteArray
            tag as String to when (type) {
                "rsa" -> PrivateKey(key)
                "rsa.pub" -> PublicKey(key)
                "aes" -> SymmetricKey(key)
                else -> throw IllegalArgumentException("unknown key type: $type")
            }
        }.toTypedArray())
    }
}
