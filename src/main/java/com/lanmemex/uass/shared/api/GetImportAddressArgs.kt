/*
 * Serializable argument carrying only the numeric account id for an import-address request.
 */
package com.lanmemex.uass.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class GetImportAddressArgs(
    val accountId: Long,
)
