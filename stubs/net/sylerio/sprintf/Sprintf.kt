// Stand-in for the maker's sprintf library (net.sylerio.sprintf), written from this project's callers.
package net.sylerio.sprintf

import java.time.ZoneOffset
import java.util.Locale

private val reSpec = Regex("""%(?:(\d+)[!$])?([-#+ 0,(]*)(\d+)?(\.\d+)?([tT][a-zA-Z]|[a-zA-Z%])""")

/**
 * printf-style formatting through java.lang.String.format (root locale), with these differences:
 * an argument index is written `%1!` (as Java's `%1$`), time conversions take kotlinx.datetime or
 * java.time instants (in UTC), and `%tO` prints the instant in ISO-8601 form, e.g. 2022-03-20T00:00:00Z.
 */
fun sprintf(format: String, vararg args: Any?): String = formatArgs(format, args)

private fun formatArgs(format: String, args: Array<out Any?>): String {
    val javaArgs = ArrayList<Any?>()
    var ordinal = 0
    val javaFormat = reSpec.replace(format) { m ->
        val (index, flags, width, precision, conversion) = m.destructured
        if (conversion == "%" || conversion == "n") return@replace m.value
        val i = if (index.isNotEmpty()) index.toInt() - 1 else ordinal++
        if (i !in args.indices) throw IllegalArgumentException("no argument ${i + 1} for $format")
        var arg = args[i]
        var conv = conversion
        if (conversion[0] in "tT") {
            if (arg is kotlinx.datetime.Instant) arg = java.time.Instant.ofEpochSecond(arg.epochSeconds, arg.nanosecondsOfSecond.toLong())
            if (conversion.substring(1) == "O") {
                conv = if (conversion[0] == 'T') "S" else "s"
                arg = arg.toString()
            } else if (arg is java.time.Instant)
                arg = arg.atZone(ZoneOffset.UTC)
        }
        javaArgs += arg
        "%${javaArgs.size}\$$flags$width$precision$conv"
    }
    return java.lang.String.format(Locale.ROOT, javaFormat, *javaArgs.toTypedArray())
}

@JvmName("sprintfThis")
fun String.sprintf(vararg args: Any?): String = formatArgs(this, args)

fun String.format(vararg args: Any?): String = formatArgs(this, args)
