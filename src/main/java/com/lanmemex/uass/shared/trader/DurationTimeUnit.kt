/*
 * Splits time into fixed buckets of whole seconds, aligned to the Unix epoch, and returns the
 * bucket holding an instant or the one before it.
 */
package com.lanmemex.uass.shared.trader

import kotlinx.datetime.Instant
import kotlin.time.Duration

class DurationTimeUnit(val duration: Duration) : StatTimeUnit {

    override fun periodContaining(time: Instant): Period {
        val t = time.epochSeconds
        val d = duration.inWholeSeconds
        // Rounds down to a bucket boundary, e.g. t=125, d=60 gives [120,180); a duration under one
        // second makes d zero and % throws ArithmeticException.
        val start = t - (t % d)
        return Period(
            Instant.fromEpochSeconds(start, 0),
            Instant.fromEpochSeconds(start + d, 0))
    }

    override fun nextPeriod(time: Instant): Period {
        // Steps back one duration, so this gives the bucket just before the one holding time.
        return periodContaining(time - duration)
    }

}
