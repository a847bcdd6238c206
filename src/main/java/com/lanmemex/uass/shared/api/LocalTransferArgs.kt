/*
 * Serializable arguments for a transfer between two accounts, given by their IDs, with the amount
 * encoded through BigDecimalSerializer.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.BigDecimalSerializer
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class LocalTransferArgs(
    val fromAccountId: Long,
    val toAccountId: Long,
    @Serializable(with = BigDecimalSerializer::class)
    val amount: BigDecimal,
)
