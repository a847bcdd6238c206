// Stand-in for the maker's BossStruct (net.sylerio.boss_serialization_mp), written from this project's callers.
package net.sylerio.boss_serialization_mp

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.sylerio.boss_serialization.BossTreeDecoder

/**
 * A String-keyed boss map. As a field of a serializable class it is stored as the raw map in the
 * boss tree (boss encoding only).
 */
@kotlinx.serialization.Serializable(with = BossStruct.Serializer::class)
class BossStruct(map: Map<String, Any?> = emptyMap()) : LinkedHashMap<String, Any?>(map) {

    fun getByteArray(key: String): ByteArray? = get(key) as ByteArray?

    companion object {
        /** A new empty struct each time, so no caller can change a shared one. */
        val EMPTY: BossStruct get() = BossStruct()

        fun from(vararg pairs: Pair<String, Any?>): BossStruct = BossStruct(pairs.toMap())
    }

    object Serializer : KSerializer<BossStruct> {
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("BossStruct")

        override fun serialize(encoder: Encoder, value: BossStruct) =
            (encoder as? BossTreeEncoder ?: throw SerializationException("BossStruct needs boss encoding"))
                .put(BossStruct(value))

        @Suppress("UNCHECKED_CAST")
        override fun deserialize(decoder: Decoder): BossStruct =
            BossStruct((decoder as? BossTreeDecoder ?: throw SerializationException("BossStruct needs boss decoding"))
                .cur as Map<String, Any?>)
    }
}

fun bossStructOf(vararg pairs: Pair<String, Any?>): BossStruct = BossStruct(pairs.toMap())
