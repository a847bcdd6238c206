/*
 * Serializable argument bundle pairing a time window with three status flags and a result limit
 * that defaults to 50.
 */
package com.lanmemex.uass.shared.api

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Both instants are encoded as ISO 8601 text by their per-property serializer.
 */
@Serializable
data class InvoiceListArgs(
    @Serializable(InstantIso8601Serializer::class) val since: Instant,
    @Serializable(InstantIso8601Serializer::class) val until: Instant,
    val showNew: Boolean,
    val showPaid: Boolean,
    val showRejected: Boolean,
    val limit: Int = 50,
)
