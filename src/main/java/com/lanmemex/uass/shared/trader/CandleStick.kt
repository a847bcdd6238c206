/*
 * Describes one candle as open, close, low and high prices, any of which may be null, plus volumes
 * that default to zero. It can also generate a random candle scattered around a given price.
 */
package com.lanmemex.uass.shared.trader

import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.random.Random

@Serializable
data class CandleStick(
    val open: Double?,
    val close: Double?,
    val min: Double?,
    val max: Double?,
    val baseVolume: Double = 0.0,
    val quoteVolume: Double = 0.0
) {
    /**
     * Null whenever open or close is missing; for example, open 10 and close 12 give 11.
     */
    internal val median: Double? = if (open != null && close != null)
                              (open + close) / 2
                          else
                              null
    companion object {
        fun randomAround(
            value: Double,
            variation: Double = value * 0.07,
        ): CandleStick {
            val base = (value + variation * Random.nextDouble(-1.0, 1.0))
            val change = variation * (Random.nextDouble() * 2 - 1.0)
            val absChange = abs(change)

            // Open and close mirror each other around base, so the body spans 2·|change|; min and
            // max then reach past it by up to absChange.
            val open = base + change
            val close = base - change
            val min = minOf(open, close)
            val max = maxOf(open, close)

            return CandleStick(
                open = open,
                close = close,
                min = min - absChange * Random.nextDouble(),
                max = max + absChange * Random.nextDouble(),
            )
        }
    }
}
