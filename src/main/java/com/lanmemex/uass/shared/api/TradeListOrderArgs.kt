/*
 * Serializable arguments for listing trade orders of one currency pair; every field except the
 * pair has a default value.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.trader.CurrencyPair
import kotlinx.serialization.Serializable

@Serializable
data class TradeListOrderArgs(
    val currencyPair: CurrencyPair,
    val beforeId: Long? = null,
    val limit: Int = 50,
    val onlyActive: Boolean = false
)
