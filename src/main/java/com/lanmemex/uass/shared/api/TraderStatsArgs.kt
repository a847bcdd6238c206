/*
 * Request arguments for trader statistics, sent as one serializable value.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.trader.CurrencyPair
import com.lanmemex.uass.shared.trader.StatSampleRate
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization requires all four when decoding.
 */
@Serializable
data class TraderStatsArgs(
        val currencyPair: CurrencyPair,
        val from: Instant,
        val rate: StatSampleRate,
        val size: Int
    )
