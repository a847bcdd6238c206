// Stand-in for the maker's mp_logger library (net.sylerio.mp_logger), written from this project's callers.
package net.sylerio.mp_logger

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

object Log {
    enum class Level { DEBUG, INFO, WARNING, ERROR }

    /** Level used by a [Loggable] whose own logLevel is null. */
    var defaultLevel = Level.INFO

    fun log(entry: LogEntry) {
        (if (entry.level >= Level.WARNING) System.err else System.out).println(entry)
    }
}

/** One log record; serializable so that it can travel in pushes. */
@Serializable
data class LogEntry(
    val level: Log.Level,
    val tag: String,
    val message: String,
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant = Clock.System.now(),
) {
    override fun toString() = "$createdAt ${level.name[0]} $tag: $message"
}

interface Loggable {
    /** Lowest level printed; null means [Log.defaultLevel]. */
    val logLevel: Log.Level?
    val logTag: String
}

open class LogTag(tag: String) : Loggable {
    override var logLevel: Log.Level? = null
    override var logTag: String = tag

    @JvmName("changeLogLevel")
    fun setLogLevel(level: Log.Level?) {
        logLevel = level
    }
}

fun Loggable.log(level: Log.Level, message: () -> Any?) {
    if (level < (logLevel ?: Log.defaultLevel)) return
    val m = message()
    if (m is Pair<*, *> && m.second is Throwable) {
        Log.log(LogEntry(level, logTag, "${m.first}: ${m.second}"))
        (m.second as Throwable).printStackTrace()
    } else
        Log.log(LogEntry(level, logTag, m.toString()))
}

fun Loggable.debug(message: () -> Any?) = log(Log.Level.DEBUG, message)
fun Loggable.info(message: () -> Any?) = log(Log.Level.INFO, message)
fun Loggable.warning(message: () -> Any?) = log(Log.Level.WARNING, message)
fun Loggable.error(message: () -> Any?) = log(Log.Level.ERROR, message)

/** The block gives a message or a message-to-Throwable pair; the throwable's stack is printed too. */
fun Loggable.exception(message: () -> Any?) = log(Log.Level.ERROR, message)
