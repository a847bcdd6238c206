/*
 * Builds a log text naming a websocket frame of an unexpected type, on invocation.
 */
package com.lanmemex.uass.realtime

import io.ktor.http.cio.websocket.Frame

private class WrongFrameTypeMessage(private val frame: Frame) : ()-> String {
    override fun invoke() = "ignoring wrong frame type $frame"
}
