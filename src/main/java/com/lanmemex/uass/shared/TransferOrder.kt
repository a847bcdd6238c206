/*
 * Declares what a payment order exposes: payer account id, amount and purpose.
 */
package com.lanmemex.uass.shared

import com.ionspin.kotlin.bignum.decimal.BigDecimal

/**
 * Paying order template
 */
interface TransferOrder {
    val payerAccountId: Long
    val amount: BigDecimal
    val purpose: String
}
