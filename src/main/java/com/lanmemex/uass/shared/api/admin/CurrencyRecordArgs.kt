/*
 * Holds one currency record's fields as a kotlinx serializable value, so they can be encoded and
 * decoded as one object.
 */
package com.lanmemex.uass.shared.api.admin

import com.lanmemex.uass.shared.Currency
import kotlinx.serialization.Serializable

/**
 * Only the creator id, rounding scale and description may be null.
 */
@Serializable
data class CurrencyRecordArgs(
    val code: String,
    val name: String,
    val symbol: String,
    val isApproved: Boolean,
    val createdByUserId: Long?,
    val realm: Currency.Realm,
    val platformId: String,
    val canExport: Boolean,
    val canCreateAccount: Boolean,
    val roundingScale: Int?,
    val description: String?,
)
