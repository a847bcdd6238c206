/*
 * Holds a run of candle sticks for one currency pair, from a start instant with a fixed step in
 * seconds.
 */
package com.lanmemex.uass.shared.trader

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class CandleStickSeries(
    val currencyPair: CurrencyPair,
    @Serializable(InstantIso8601Serializer::class)
    val start: Instant,
    val intervalSeconds: Int,
    val sticks: List<CandleStick>
) {
}
