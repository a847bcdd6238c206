package com.lanmemex.uass.shared.api

import kotlinx.serialization.Serializable

/** Arguments carrying a single trader order id. */
@Serializable
data class TraderOrderIdArgs(val traderOrderId: Long)
