/*
 * Wraps a list of CurrencyPair values in one serializable object.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.trader.CurrencyPair
import kotlinx.serialization.Serializable

@Serializable
data class CurrencyPairsResult(val currencyPairs: List<CurrencyPair>)
