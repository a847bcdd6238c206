/*
 * Serializable arguments naming an invoice by unique id, plus an account id.
 */
package com.lanmemex.uass.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class InvoicePayArgs(
    val invoiceUniqieId: String,
    val accountId: Long,
)
