/*
 * A function object that returns a constant cancellation message whenever it is invoked.
 */
package com.lanmemex.uass.realtime

internal object CancelledLog : () -> String {
    override fun invoke()
        = "realtime channel coroutine is cancelled, connection will not be restored"
}
