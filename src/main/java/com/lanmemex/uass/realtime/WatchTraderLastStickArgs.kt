/*
 * Serializable argument value pairing a currency pair with a stat sample rate.
 */
package com.lanmemex.uass.realtime

import com.lanmemex.uass.shared.trader.CurrencyPair
import com.lanmemex.uass.shared.trader.StatSampleRate
import kotlinx.serialization.Serializable

/**
 * The annotation makes kotlinx.serialization generate this class's serializer.
 */
@Serializable
data class WatchTraderLastStickArgs(
        val currencyPair: CurrencyPair,
        val statSampleRate: StatSampleRate)
