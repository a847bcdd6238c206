/*
 * Serializable method arguments carrying an account id plus a since instant and an until instant.
 */
package com.lanmemex.uass.shared.api

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class AccountOperationsArgs(
    val accountId: Long,
    val since: Instant,
    val until: Instant,
)
