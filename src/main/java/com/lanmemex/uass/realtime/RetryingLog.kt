/*
 * A singleton with no state; invoking it returns one fixed string each time.
 */
package com.lanmemex.uass.realtime

internal object RetryingLog : () -> String { override fun invoke() = "retrying connection" }
