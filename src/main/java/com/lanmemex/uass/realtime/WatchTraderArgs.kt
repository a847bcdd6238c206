/*
 * Serializable argument value pairing a currency pair with a Boolean on flag.
 */
package com.lanmemex.uass.realtime

import com.lanmemex.uass.shared.trader.CurrencyPair
import kotlinx.serialization.Serializable

@Serializable
data class WatchTraderArgs(
        val currencyPair: CurrencyPair,
        val on: Boolean)
