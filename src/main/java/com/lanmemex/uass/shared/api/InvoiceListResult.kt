package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.SignedInvoice
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * One page of signed invoices for the period from [since] to [until];
 * [hasMore] tells whether further invoices remain.
 */
@Serializable
data class InvoiceListResult(
    val since: Instant,
    val until: Instant,
    val signedInvoices: List<SignedInvoice>,
    val hasMore: Boolean,
)
