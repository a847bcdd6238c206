/*
 * Maps instants to UTC calendar days: each method takes the instant's UTC date and builds a Period
 * from that midnight to the next, with nextPeriod stepping one day earlier.
 */
package com.lanmemex.uass.shared.trader

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

class DayStatTimeUnit : StatTimeUnit {
    override fun periodContaining(time: Instant): Period {
        val date = time.toLocalDateTime(TimeZone.UTC).date
        // The period ends at the next UTC midnight, so consecutive days share a boundary.
        return Period(date.atStartOfDayIn(TimeZone.UTC), date.plus(1, DateTimeUnit.DAY).atStartOfDayIn(TimeZone.UTC))
    }

    // Steps one UTC day back from the day containing the given time.
    override fun nextPeriod(time: Instant): Period {
        val date = time.toLocalDateTime(TimeZone.UTC).date.minus(1, DateTimeUnit.DAY)
        return Period(date.atStartOfDayIn(TimeZone.UTC), date.plus(1, DateTimeUnit.DAY).atStartOfDayIn(TimeZone.UTC))
    }

    override fun closestInPast(): Period {
        return super.closestInPast()
    }
}
