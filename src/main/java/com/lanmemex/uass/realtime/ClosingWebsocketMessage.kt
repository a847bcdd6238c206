/*
 * Supplies a fixed log text, built only when the function is invoked.
 */
package com.lanmemex.uass.realtime

private object ClosingWebsocketMessage : ()-> String {
    override fun invoke() = "closing websocket"
}
