package com.lanmemex.uass.shared.trader

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

/**
 * Length of one candle stick in a history series or a candle flow.
 */
enum class HistoryInterval(val duration: Duration) {
    MINUTE(1.minutes),
    FIVE_MINUTES(5.minutes),
    FIFTEEN_MINUTES(15.minutes),
    HOUR(1.hours),
    FOUR_HOURS(4.hours),
    DAY(1.days),
}
