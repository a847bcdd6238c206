/*
 * A singleton function object whose invocation always returns the same constant text.
 */
package com.lanmemex.uass.realtime

internal object ConnectionStartLog : () -> String { override fun invoke() = "maintaininig realtime connection: start" }
