/*
 * Models a time span between two instants, ordered by start and then by end, with equality and
 * hashing using those same two instants. A StatTimeUnit can build the span that contains a given
 * instant.
 */
package com.lanmemex.uass.shared.trader

import io.ktor.util.Hash
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import net.sylerio.sprintf.format

class Period(val startsAt: Instant, val endsAt: Instant): Comparable<Period> {

    /**
     * Computed once on first read, then fixed even as the clock moves on.
     */
    val inFuture by lazy { endsAt > Clock.System.now() }

    val beforeEra = beforeEra(startsAt)

    constructor(time: Instant, unit: StatTimeUnit) : this(
        unit.periodContaining(time).startsAt,
        unit.periodContaining(time).endsAt
    )

    override fun compareTo(other: Period): Int {
        val cmp = startsAt.compareTo(other.startsAt)
        if( cmp == 0 )
            return endsAt.compareTo(other.endsAt)
        return cmp
    }

    companion object {
        val era = Instant.parse("2022-03-20T00:00:00Z")

        fun beforeEra(instant: Instant) = instant < era
    }

    override fun toString() = "%tO...%tO".format(startsAt,endsAt)

    override fun hashCode() = Hash.combine(startsAt, endsAt)
    override fun equals(other: Any?) = when(other) {
        is Period -> compareTo(other) == 0
        else -> false
    }
}
