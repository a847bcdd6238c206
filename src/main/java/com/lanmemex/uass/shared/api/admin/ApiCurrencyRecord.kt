/*
 * Holds a flat, serializable snapshot of one currency's settings, ownership, realm and creation
 * time.
 */
package com.lanmemex.uass.shared.api.admin

import com.lanmemex.uass.shared.Currency
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs every key; the nullable ones may be sent as null.
 */
@Serializable
data class ApiCurrencyRecord(
    val id: Long,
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
    val connected: Boolean,
    val createdAt: Instant
)
