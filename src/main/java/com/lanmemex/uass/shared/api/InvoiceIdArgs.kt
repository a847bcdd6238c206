/*
 * Wraps a single unique id string in a kotlinx-serializable argument object.
 */
package com.lanmemex.uass.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceIdArgs(
    val uniqueId: String
)
