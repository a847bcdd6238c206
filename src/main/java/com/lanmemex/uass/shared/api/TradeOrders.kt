/*
 * Serializable wrapper pairing a list of TradeOrder values with a hasMore flag.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.trader.TradeOrder
import kotlinx.serialization.Serializable

@Serializable
data class TradeOrders(
    val tradeOrders: List<TradeOrder>,
    val hasMore: Boolean
)
