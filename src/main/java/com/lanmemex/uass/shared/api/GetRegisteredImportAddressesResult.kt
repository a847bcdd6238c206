/*
 * Serializable reply that wraps a plain list of address strings.
 */
package com.lanmemex.uass.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class GetRegisteredImportAddressesResult(
    val addresses: List<String>,
)
