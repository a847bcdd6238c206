// Stand-in for the maker's bossk binary packer (net.sylerio.bossk), written from this project's callers.
package net.sylerio.bossk

import java.io.ByteArrayOutputStream
import kotlinx.datetime.Instant

/**
 * A compact binary format for trees of null, Boolean, integers, floating numbers, String, ByteArray,
 * Instant, List (also arrays and other collections) and Map. Every value is a type tag followed by its
 * data; integers and lengths are varints. Maps with all-String keys are written sorted by key, so equal
 * trees always give equal bytes. Lists and maps decode as ArrayList and LinkedHashMap, integers as Int
 * when they fit, else Long; floating numbers as Double.
 */
object Bossk {

    private const val NULL = 0
    private const val FALSE = 1
    private const val TRUE = 2
    private const val INT = 3
    private const val DOUBLE = 4
    private const val STRING = 5
    private const val BYTES = 6
    private const val INSTANT = 7
    private const val LIST = 8
    private const val MAP = 9

    /**
     * Pack one value, or, when given several, the list of them: `pack(a, b)` and `pack(arrayOf(a, b))`
     * give the same bytes.
     */
    fun pack(vararg values: Any?): ByteArray =
        ByteArrayWriter().apply { writeValue(if (values.size == 1) values[0] else values) }.toByteArray()

    /** Unpack the first value packed in [data]. */
    fun unpack(data: ByteArray): Any? = ByteArrayReader(data).read()

    class ByteArrayWriter {
        private val out = ByteArrayOutputStream()

        /** Write each of [values] one after another, each read back by one [ByteArrayReader.read]. */
        fun write(values: Array<out Any?>): ByteArrayWriter {
            values.forEach { writeValue(it) }
            return this
        }

        fun toByteArray(): ByteArray = out.toByteArray()

        private fun varint(value: Long) {
            var v = value
            while (v and 0x7FL.inv() != 0L) {
                out.write(((v and 0x7F) or 0x80).toInt())
                v = v ushr 7
            }
            out.write(v.toInt())
        }

        private fun signed(value: Long) = varint((value shl 1) xor (value shr 63))

        private fun bytes(tag: Int, data: ByteArray) {
            out.write(tag)
            varint(data.size.toLong())
            out.write(data)
        }

        fun writeValue(value: Any?) {
            when (value) {
                null -> out.write(NULL)
                is Boolean -> out.write(if (value) TRUE else FALSE)
                is Byte, is Short, is Int, is Long -> { out.write(INT); signed((value as Number).toLong()) }
                is Float, is Double -> {
                    out.write(DOUBLE)
                    val bits = (value as Number).toDouble().toRawBits()
                    for (i in 7 downTo 0) out.write((bits ushr (i * 8)).toInt() and 0xFF)
                }
                is String -> bytes(STRING, value.encodeToByteArray())
                is ByteArray -> bytes(BYTES, value)
                is Instant -> { out.write(INSTANT); signed(value.epochSeconds); varint(value.nanosecondsOfSecond.toLong()) }
                is Array<*> -> writeList(value.asList())
                is Collection<*> -> writeList(value)
                is Map<*, *> -> {
                    out.write(MAP)
                    varint(value.size.toLong())
                    val entries = if (value.keys.all { it is String })
                        value.entries.sortedBy { it.key as String } else value.entries
                    for ((k, v) in entries) { writeValue(k); writeValue(v) }
                }
                else -> throw IllegalArgumentException("can't pack ${value::class}")
            }
        }

        private fun writeList(items: Collection<*>) {
            out.write(LIST)
            varint(items.size.toLong())
            items.forEach { writeValue(it) }
        }
    }

    class ByteArrayReader(private val data: ByteArray) {
        private var pos = 0

        private fun byte(): Int {
            if (pos >= data.size) throw IllegalArgumentException("unexpected end of packed data")
            return data[pos++].toInt() and 0xFF
        }

        private fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                val b = byte()
                result = result or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
            }
        }

        private fun signed(): Long = varint().let { (it ushr 1) xor -(it and 1) }

        private fun bytes(): ByteArray {
            val size = varint().toInt()
            if (size < 0 || size > data.size - pos) throw IllegalArgumentException("bad packed length")
            return data.copyOfRange(pos, pos + size).also { pos += size }
        }

        /** Read the next packed value. */
        fun read(): Any? =
            when (val tag = byte()) {
                NULL -> null
                FALSE -> false
                TRUE -> true
                INT -> signed().let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
                DOUBLE -> Double.fromBits((0 until 8).fold(0L) { acc, _ -> (acc shl 8) or byte().toLong() })
                STRING -> bytes().decodeToString()
                BYTES -> bytes()
                INSTANT -> signed().let { Instant.fromEpochSeconds(it, varint()) }
                LIST -> ArrayList<Any?>().apply { repeat(varint().toInt()) { add(read()) } }
                MAP -> LinkedHashMap<Any?, Any?>().apply { repeat(varint().toInt()) { put(read(), read()) } }
                else -> throw IllegalArgumentException("unknown packed type $tag")
            }
    }
}
