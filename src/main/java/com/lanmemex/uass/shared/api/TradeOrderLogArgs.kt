/*
 * Serializable arguments naming one trade order, with afterId defaulting to 0 and limit to 100.
 */
package com.lanmemex.uass.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeOrderLogArgs(
    val tradeOrderId: Long,
    val afterId: Long = 0L,
    val limit: Int = 100
)
