/*
 * Builds a status line from the channel's commandsReady isActive, isCompleted and isCancelled
 * flags, read at invocation time.
 */
package com.lanmemex.uass.realtime

private class CommandsReadyStatusMessage(val channel: RealtimeChannel) : () -> String {
    override fun invoke(): String = "commandsready status: ${channel.commandsReady.isActive} ${channel.commandsReady.isCompleted} ${channel.commandsReady.isCancelled}"
}
