/*
 * Tests the statistic time units and their periods: the period containing an instant, the step to
 * the previous period, the beforeEra flag, the period closest in the past, and ordering and
 * equality of periods across units of different kinds.
 */
package com.lanmemex.uass.shared.trader

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class PeriodTest {
    /**
     * Builds a UTC instant in March 2022 from a day-and-time suffix, so t("20T10:15:30") is
     * 2022-03-20T10:15:30Z.
     */
    private fun t(s: String) = Instant.parse("2022-03-${s}Z")
    private val at = t("20T10:15:30")

    @Test
    fun periodsOfUnits() {
        val minute = DurationTimeUnit(1.minutes)
        assertEquals(Period(t("20T10:15:00"), t("20T10:16:00")), minute.periodContaining(at))
        // nextPeriod steps back: for 10:15:30 it gives the minute 10:14 to 10:15, the one before
        // the containing minute.
        assertEquals(Period(t("20T10:14:00"), t("20T10:15:00")), minute.nextPeriod(at))
        val day = DayStatTimeUnit()
        assertEquals(Period(t("20T00:00:00"), t("21T00:00:00")), day.periodContaining(at))
        assertEquals(day.periodContaining(at), Period(at, day))
        val previous = day.nextPeriod(at)
        assertEquals("2022-03-19T00:00:00Z...2022-03-20T00:00:00Z", previous.toString())
        // For this instant the previous day counts as before the era while the containing day does
        // not.
        assertTrue(previous.beforeEra)
        assertFalse(day.periodContaining(at).beforeEra)
        for (unit in listOf(minute, day)) {
            val before = Clock.System.now()
            val p = unit.closestInPast()
            val after = Clock.System.now()
            // The period must end no later than the second reading and less than one unit length
            // before the first; for minutes the end lies in (before − 1 min, after].
            assertTrue(p.endsAt <= after && p.endsAt > before - (p.endsAt - p.startsAt), "$p")
        }
    }

    @Test
    fun orderAndEqualityAcrossUnits() {
        val minute = DurationTimeUnit(1.minutes).periodContaining(at)
        val hour = DurationTimeUnit(1.hours).periodContaining(at)
        val day = DayStatTimeUnit().periodContaining(at)
        val firstHour = DurationTimeUnit(1.hours).periodContaining(t("20T00:10:00"))
        // Periods sort by start, then by end. firstHour and day both start at midnight, and the
        // earlier-ending hour comes first; the 10:00 hour precedes the 10:15 minute.
        assertEquals(listOf(firstHour, day, hour, minute), listOf(minute, day, hour, firstHour).sorted())
        val sameDay = DurationTimeUnit(1.days).periodContaining(at)
        // A one-day DurationTimeUnit period equals the DayStatTimeUnit period with the same bounds
        // and hashes alike, so the kind of unit does not enter equality.
        assertEquals(day, sameDay)
        assertEquals(day.hashCode(), sameDay.hashCode())
        assertNotEquals(firstHour, day)
    }
}
