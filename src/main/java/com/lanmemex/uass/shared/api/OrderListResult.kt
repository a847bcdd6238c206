/*
 * Serializable result holding a list of order records plus a hasMore flag.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.OrderRecord
import kotlinx.serialization.Serializable

@Serializable
class OrderListResult(
    val orders: List<OrderRecord>,
    val hasMore: Boolean,
)
