/*
 * Counts subscriptions and drives a suspend handler: it is switched on when the count rises from
 * zero and off when the last subscription is dropped. subscribe(false) routes to unsubscribe, and
 * perform logs handler failures instead of throwing them. The secondary constructors copy another
 * manager's count, so a new handler takes over existing subscribers and init starts it at once.
 */
package com.lanmemex.uass.realtime

import net.sylerio.mp_logger.Log
import net.sylerio.mp_logger.Loggable
import net.sylerio.mp_logger.debug
import net.sylerio.mp_logger.exception
import net.sylerio.mp_logger.warning
import net.sylerio.mp_tools.globalLaunch

@Suppress("LeakingThis")
class SubscriptionManager(
    val name: String,
    initialCount: Int? = null,
    private val handler: suspend (on: Boolean) -> Unit
)
    : Loggable {


    constructor(sm: SubscriptionManager, handler: suspend (on: Boolean) -> Unit)
    : this(sm.name, sm.count, handler)

    constructor(name: String,existing: SubscriptionManager?, handler: suspend (on: Boolean) -> Unit)
    : this(name, existing?.count, handler)

    var count = initialCount ?: 0
        private set

    override var logLevel: Log.Level? = Log.Level.DEBUG
    override var logTag: String = "SNM:$name"

    init {
        // created with active subscriptions: switch the handler on right away
        if( count > 0 )
            globalLaunch { perform(true) }
    }

    val isActive get() = count > 0

    private suspend fun perform(on: Boolean) {
        try {
            debug { "calling handler($on)" }
            handler(on)
        } catch (t: Throwable) {
            exception { "failed to perform subscription handler($on)" to t }
        }
    }

    suspend fun subscribe(on: Boolean = true) {
        debug { "called subscribe($on)" }
        // A negative count can only come from initialCount; it stops all subscribing, and
        // unsubscribe leaves it unchanged.
        if (count < 0) {
            warning {"called subscribe() on disconnected instance"}
        } else {
            if (on) {
                // Example: count 0 becomes 1 and the handler is switched on; 1 becomes 2 with no
                // call.
                val previousCount = count++
                if (previousCount == 0)
                    perform(true)
            } else
                unsubscribe()
        }
    }

    suspend fun unsubscribe() {
        debug { "called unsubscribe()" }
        if (count > 0) {
            // only the last subscription switches the handler off
            if (count == 1) perform(false)
            count--
        }
    }
}
