/*
 * Describes a serializable order that sends an amount from a payer account to an external address
 * with a cap on transfer cost; both decimal fields go through BigDecimalSerializer.
 */
package com.lanmemex.uass.shared

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ExportOrder")
open class ExportOrder(
    override val payerAccountId: AccountId,
    @Serializable(with = BigDecimalSerializer::class)
    override val amount: BigDecimal,
    override val purpose: String,
    val externalAddress: String,
    @Serializable(with = BigDecimalSerializer::class)
    val maximumTransferCost: BigDecimal
) : Order(), TransferOrder
