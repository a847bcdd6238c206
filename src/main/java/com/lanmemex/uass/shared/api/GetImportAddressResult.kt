/*
 * Serializable reply that pairs the account id with an address string, which may be null.
 */
package com.lanmemex.uass.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class GetImportAddressResult(
    val accountId: Long,
    val address: String?,
)
