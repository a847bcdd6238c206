package com.lanmemex.uass.shared.trader

import kotlinx.serialization.Serializable
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

/**
 * Length of one candle stick in the trader's stats; [timeUnit] splits time into its periods.
 */
@Serializable
enum class StatSampleRate(val timeUnit: StatTimeUnit) {
    MINUTE(DurationTimeUnit(1.minutes)),
    FIVE_MINUTES(DurationTimeUnit(5.minutes)),
    FIFTEEN_MINUTES(DurationTimeUnit(15.minutes)),
    HOUR(DurationTimeUnit(1.hours)),
    FOUR_HOURS(DurationTimeUnit(4.hours)),
    DAY(DayStatTimeUnit()),
}
