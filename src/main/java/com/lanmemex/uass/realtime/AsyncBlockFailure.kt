/*
 * Supplies a deferred log entry pairing a fixed failure text with the captured throwable.
 */
package com.lanmemex.uass.realtime

private class AsyncBlockFailure(private val t: Throwable) : () -> Pair<String,Throwable> {
    override fun invoke(): Pair<String, Throwable> = "failed to process AsyncBlock" to t
}
