/*
 * Serializable login payload pairing a login name with a raw byte token.
 */
package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val loginName: String,
    val token: ByteArray,
)
