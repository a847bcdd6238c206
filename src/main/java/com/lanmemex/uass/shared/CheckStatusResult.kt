package com.lanmemex.uass.shared

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The return value of checkStatus.
 */
@Serializable
data class CheckStatusResult(
    /**
     * API service version.
     */
    val serviceVersion: String,

    /**
     * Information about the session owner account, or null if not authenticated.
     */
    val accountInfo: AccountInfo?,

    /**
     * When current session expires.
     */
    val sessionExpiresAt: Instant,
)
