/*
 * Serializable value pairing a currency pair with a boolean on/off flag.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.trader.CurrencyPair
import kotlinx.serialization.Serializable

@Serializable
data class WatchTraderArgs(val currencyPair: CurrencyPair, val on: Boolean)
