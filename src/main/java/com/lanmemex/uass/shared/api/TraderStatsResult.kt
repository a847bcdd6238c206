/*
 * Response carrying trader statistics as candlesticks, each paired with an instant.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.trader.CandleStick
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Each Pair encodes through kotlinx's built-in serializer, as first and second.
 */
@Serializable
data class TraderStatsResult(
    val sticks: List<Pair<Instant, CandleStick>>
)
