package com.lanmemex.uass.shared.api

import kotlinx.serialization.Serializable

/**
 * Method-argument wrapper carrying a single account id.
 */
@Serializable
data class AccountIdArgs(val accountId: Long)
