/*
 * A zero-argument function object that returns the same fixed message on each call.
 */
package com.lanmemex.uass.realtime

internal object WsEstablishedLog : () -> String { override fun invoke() = "PARSEC WS connection established" }
