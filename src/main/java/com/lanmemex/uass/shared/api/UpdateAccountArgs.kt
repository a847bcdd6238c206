/*
 * Carries the request for changing an account's name and its default and brokerage flags, with the
 * account picked by accountId.
 */
package com.lanmemex.uass.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateAccountArgs(val accountId: Long,
                             val isDefault: Boolean,
                             val isBrokerage: Boolean,
                             val name: String)
