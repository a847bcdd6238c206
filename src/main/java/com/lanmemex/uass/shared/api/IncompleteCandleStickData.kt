/*
 * Bundles a candle stick with its sample rate as one kotlinx-serializable API payload.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.trader.CandleStick
import com.lanmemex.uass.shared.trader.StatSampleRate
import kotlinx.serialization.Serializable

@Serializable
data class IncompleteCandleStickData(
    val stick: CandleStick,
    val rate: StatSampleRate
)
