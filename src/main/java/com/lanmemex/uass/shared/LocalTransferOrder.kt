/*
 * Defines a serializable Order that fills the TransferOrder properties and names its recipient by
 * a login string.
 */
package com.lanmemex.uass.shared

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Renaming this class leaves its encoded type name unchanged, because SerialName pins it to
 * LocalTransferOrder.
 */
@Serializable
@SerialName("LocalTransferOrder")
class LocalTransferOrder(
    override val payerAccountId: Long,
    @Serializable(with = BigDecimalSerializer::class)
    override val amount: BigDecimal,
    override val purpose: String,
    val recipientLoginName: String,
) : Order(), TransferOrder {

}
