/*
 * When invoked, it pairs a fixed retry message with the throwable captured at construction.
 */
package com.lanmemex.uass.realtime

internal class RetryFailureLog(private val t: Throwable) : () -> Pair<String, Throwable> {
    override fun invoke() = "realtime channel failed, will retry" to t
}
