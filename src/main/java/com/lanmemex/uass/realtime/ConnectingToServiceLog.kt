/*
 * A stateless singleton function object whose every call returns one constant message.
 */
package com.lanmemex.uass.realtime

internal object ConnectingToServiceLog : () -> String { override fun invoke() = "connecting to service..." }
