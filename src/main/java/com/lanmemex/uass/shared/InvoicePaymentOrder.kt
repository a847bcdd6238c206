/*
 * Defines a serializable Order that fills the TransferOrder properties and adds an invoiceUinqueId
 * string.
 */
package com.lanmemex.uass.shared

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the encoded type name, and amount uses BigDecimalSerializer because BigDecimal
 * has no built-in serializer.
 */
@Serializable
@SerialName("InvoicePaymentOrder")
class InvoicePaymentOrder(
    override val payerAccountId: Long,
    @Serializable(with = BigDecimalSerializer::class)
    override val amount: BigDecimal,
    override val purpose: String,
    val invoiceUinqueId: String,
) : Order(), TransferOrder {

}
