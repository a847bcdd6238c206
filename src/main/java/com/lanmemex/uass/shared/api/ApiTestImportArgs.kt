/*
 * Carries a currency code and an amount for cmdTestImport, with the amount serialized through
 * BigDecimalSerializer.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.BigDecimalSerializer
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class ApiTestImportArgs(
    val currencyCode: String,
    @Serializable(with = BigDecimalSerializer::class)
    val amount: BigDecimal,
)
