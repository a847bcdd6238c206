/*
 * Abstracts a unit of time that maps an instant to a Period; closestInPast applies nextPeriod to
 * the current time.
 */
package com.lanmemex.uass.shared.trader

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

interface StatTimeUnit {

    fun periodContaining(time: Instant): Period

    fun nextPeriod(time: Instant): Period

    fun closestInPast() = nextPeriod(Clock.System.now())
}
