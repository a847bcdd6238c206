/*
 * Supplies a log text reporting the boolean given at construction, formatted on invocation.
 */
package com.lanmemex.uass.realtime

private class CommandsReadResultMessage(private val commandsReadyResult: Boolean) : () -> String {
    override fun invoke() = "commandsreadt result $commandsReadyResult"
}
