/*
 * Reads the reference on each call, so the message shows the URL held at that moment.
 */
package com.lanmemex.uass.realtime

import kotlin.jvm.internal.Ref

internal class WebsocketConnectingLog(private val wsUrl: Ref.ObjectRef<String>) : () -> String {
    override fun invoke() = "connecting websocket ${wsUrl.element}"
}
