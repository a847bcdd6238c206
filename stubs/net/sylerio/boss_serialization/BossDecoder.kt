// Stand-in for the maker's boss decoder (net.sylerio.boss_serialization), written from this project's callers.
@file:OptIn(ExperimentalSerializationApi::class)

package net.sylerio.boss_serialization

import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.datetime.Instant
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializer
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.bossk.Bossk

/**
 * Decodes serializable objects from boss trees (see [Bossk]): from a struct (map), packed bytes or
 * the next value of a reader.
 */
object BossDecoder {
    inline fun <reified T> decodeFrom(struct: Map<*, *>): T = decodeFrom(typeOf<T>(), struct)
    inline fun <reified T> decodeFrom(data: ByteArray): T = decodeFrom(typeOf<T>(), data)
    inline fun <reified T> decodeFrom(reader: Bossk.ByteArrayReader): T = decodeFrom(typeOf<T>(), reader)

    /** A root that is no class or map is taken from under BossEncoder.ROOT. */
    fun <T> decodeFrom(type: KType, struct: Map<*, *>): T = decodeTree(type,
        serializer(type).descriptor.kind.let { if (it is PrimitiveKind || it == StructureKind.LIST) struct[BossEncoder.ROOT] else struct })
    fun <T> decodeFrom(type: KType, data: ByteArray): T = decodeTree(type, Bossk.unpack(data))
    fun <T> decodeFrom(type: KType, reader: Bossk.ByteArrayReader): T = decodeTree(type, reader.read())

    @Suppress("UNCHECKED_CAST")
    fun <T> decodeTree(type: KType, tree: Any?): T = BossTreeDecoder(tree).decodeSerializableValue(serializer(type)) as T
}

/**
 * Decodes one tree value; ByteArray and Instant found in the tree are taken as they are, numbers
 * convert to the wanted kind, missing fields take their defaults (nullable ones without a default: null).
 */
internal open class BossTreeDecoder(private val value: Any?) : AbstractDecoder() {
    override val serializersModule: SerializersModule = EmptySerializersModule()

    internal open val cur: Any? get() = value

    private fun num() = cur as Number

    override fun decodeElementIndex(descriptor: SerialDescriptor): Int = CompositeDecoder.DECODE_DONE
    override fun decodeNotNullMark(): Boolean = cur != null
    override fun decodeNull(): Nothing? = null
    override fun decodeBoolean(): Boolean = cur as Boolean
    override fun decodeByte(): Byte = num().toByte()
    override fun decodeShort(): Short = num().toShort()
    override fun decodeInt(): Int = num().toInt()
    override fun decodeLong(): Long = num().toLong()
    override fun decodeFloat(): Float = num().toFloat()
    override fun decodeDouble(): Double = num().toDouble()
    override fun decodeChar(): Char = cur.toString()[0]
    override fun decodeString(): String = cur as String
    override fun decodeEnum(enumDescriptor: SerialDescriptor): Int = enumDescriptor.getElementIndex(cur as String)

    @Suppress("UNCHECKED_CAST")
    override fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T {
        val v = cur
        val name = deserializer.descriptor.serialName.removeSuffix("?")
        return if (v is ByteArray && name == "kotlin.ByteArray" || v is Instant && name == "Instant") v as T
        else deserializer.deserialize(this)
    }

    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder =
        when (val v = cur) {
            is Map<*, *> ->
                if (descriptor.kind == StructureKind.MAP) Elements(v.entries.flatMap { listOf(it.key, it.value) }, null)
                else Elements(null, v)
            is Array<*> -> Elements(v.asList(), null)
            else -> Elements(v as List<*>, null)
        }

    /** Elements of a list, of a map (key, value, key, ...) or the fields of a class found by name. */
    private class Elements(private val items: List<*>?, private val fields: Map<*, *>?) : BossTreeDecoder(null) {
        private var index = -1
        private var name = ""

        override val cur: Any? get() = if (items != null) items[index] else fields!![name]

        override fun decodeElementIndex(descriptor: SerialDescriptor): Int {
            if (items != null) return if (++index < items.size) index else CompositeDecoder.DECODE_DONE
            while (++index < descriptor.elementsCount) {
                name = descriptor.getElementName(index)
                val present = fields!!.containsKey(name)
                if (fields[name] != null || descriptor.getElementDescriptor(index).isNullable &&
                    (present || !descriptor.isElementOptional(index))) return index
            }
            return CompositeDecoder.DECODE_DONE
        }
    }
}
