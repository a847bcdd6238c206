// Stand-in for the maker's boss encoder (net.sylerio.boss_serialization_mp), written from this project's callers.
@file:OptIn(ExperimentalSerializationApi::class)

package net.sylerio.boss_serialization_mp

import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.datetime.Instant
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializer
import net.sylerio.bossk.Bossk

/**
 * Encodes one serializable value into a boss tree (see [Bossk]) handed to [sink]: classes and objects
 * become String-keyed maps, polymorphic values a map of "type" (the serial name) and "value", enums their
 * names, lists lists, maps maps; ByteArray and Instant stay as they are.
 */
open class BossTreeEncoder internal constructor(private val sink: ((Any?) -> Unit)?) : AbstractEncoder() {
    override val serializersModule: SerializersModule = EmptySerializersModule()

    internal open fun newMap(): MutableMap<Any?, Any?> = LinkedHashMap()
    internal open fun newList(): MutableList<Any?> = ArrayList()
    internal open fun put(value: Any?) = sink!!(value)

    override fun encodeValue(value: Any) = put(value)
    override fun encodeNull() = put(null)
    override fun encodeChar(value: Char) = put(value.toString())
    override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) = put(enumDescriptor.getElementName(index))

    override fun <T> encodeSerializableValue(serializer: SerializationStrategy<T>, value: T) =
        if (value is ByteArray || value is Instant) put(value) else serializer.serialize(this, value)

    override fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder =
        if (descriptor.kind == StructureKind.LIST) Elements(newList().also { put(it) }, false)
        else Elements(newMap().also { put(it) }, descriptor.kind == StructureKind.MAP)

    /** Stores the elements of a list, a map (key, value, key, ...) or the fields of a class. */
    private class Elements(private val target: Any, private val isMap: Boolean) : BossTreeEncoder(null) {
        private var index = 0
        private var name = ""
        private var key: Any? = null

        override fun encodeElement(descriptor: SerialDescriptor, index: Int): Boolean {
            this.index = index
            name = descriptor.getElementName(index)
            return true
        }

        @Suppress("UNCHECKED_CAST")
        override fun put(value: Any?) {
            when {
                target is MutableList<*> -> (target as MutableList<Any?>).add(value)
                isMap && index % 2 == 0 -> key = value
                else -> (target as MutableMap<Any?, Any?>)[if (isMap) key else name] = value
            }
        }

        override fun <T> encodeSerializableValue(serializer: SerializationStrategy<T>, value: T) =
            BossTreeEncoder(::put).encodeSerializableValue(serializer, value)
    }
}

/** Encodes a class (or a map) into the fields of [obj]. */
class BossEncoder(private val obj: BossStruct) : BossTreeEncoder(null) {
    @Suppress("UNCHECKED_CAST")
    override fun newMap() = obj as MutableMap<Any?, Any?>

    /** A root that is no map (a list, bytes, a primitive) is held under [ROOT]. */
    @Suppress("UNCHECKED_CAST")
    override fun put(value: Any?) {
        if (value !is Map<*, *>) obj[ROOT] = value
        else if (value !== obj) obj.putAll(value as Map<String, Any?>)
    }

    companion object {
        const val ROOT = "root"
        inline fun <reified T> encode(value: T): ByteArray = encode(typeOf<T>(), value)
        inline fun <reified T> encodeToStruct(value: T): BossStruct = encodeToStruct(typeOf<T>(), value)

        fun encode(type: KType, value: Any?): ByteArray {
            var tree: Any? = null
            BossTreeEncoder { tree = it }.encodeSerializableValue(serializer(type), value)
            return Bossk.pack(tree)
        }

        fun encodeToStruct(type: KType, value: Any?): BossStruct =
            BossStruct().also { BossEncoder(it).encodeSerializableValue(serializer(type), value) }
    }
}

/** Encodes a list (or any collection) into [obj]. */
class BossListEncoder(private val obj: MutableList<Any?>) : BossTreeEncoder({}) {
    override fun newList() = obj
}
