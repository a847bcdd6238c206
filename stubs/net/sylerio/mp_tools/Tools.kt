// Stand-in for the maker's mp_tools library (net.sylerio.mp_tools), written from this project's callers.
package net.sylerio.mp_tools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@OptIn(DelicateCoroutinesApi::class)
fun globalLaunch(block: suspend CoroutineScope.() -> Unit): Job = GlobalScope.launch(block = block)

/**
 * Keeps the value the producer gave and calls the producer again once the value is older than
 * [maxAgeMillis].
 */
class CachedRefreshingValue<T>(private val maxAgeMillis: Long, private val producer: suspend () -> T) {
    private val mutex = Mutex()
    private var value: T? = null
    private var obtainedAt = 0L

    suspend fun get(): T = mutex.withLock {
        val now = System.currentTimeMillis()
        @Suppress("UNCHECKED_CAST")
        if (obtainedAt == 0L || now - obtainedAt > maxAgeMillis) {
            value = producer()
            obtainedAt = now
        }
        value as T
    }
}
