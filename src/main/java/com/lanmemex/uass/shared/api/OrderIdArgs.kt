/*
 * Serializable argument object holding a single order ID.
 */
package com.lanmemex.uass.shared.api

import kotlinx.serialization.Serializable

@Serializable
class OrderIdArgs(
    val orderId: Long
)
