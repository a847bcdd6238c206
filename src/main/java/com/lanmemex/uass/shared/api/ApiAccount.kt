package com.lanmemex.uass.shared.api

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.lanmemex.uass.shared.BigDecimalSerializer
import kotlinx.serialization.Serializable

/**
 * A money account of the user.
 */
@Serializable
data class ApiAccount(
    val id: Long,
    val currencyCode: String,
    val name: String,
    @Serializable(with = BigDecimalSerializer::class)
    val balance: BigDecimal,
    val isDefault: Boolean,
    val isBrokerage: Boolean,
)
