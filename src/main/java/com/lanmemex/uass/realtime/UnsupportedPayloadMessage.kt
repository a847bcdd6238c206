/*
 * Builds a log text naming the given payload block, formatted only on invocation.
 */
package com.lanmemex.uass.realtime

import com.lanmemex.uass.shared.api.PayloadBlock

private class UnsupportedPayloadMessage(private val block: PayloadBlock) : ()-> String {
    override fun invoke() = "not supported payload: $block"
}
