/*
 * A function object that returns the same constant message on every invocation.
 */
package com.lanmemex.uass.realtime

internal object CommandsReadyLog : () -> String { override fun invoke() = "setting commandsReady" }
