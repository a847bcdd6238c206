/*
 * Wraps an ExportOrder together with the account that pays its transfer cost, serialized under its
 * own name.
 */
package com.lanmemex.uass.shared

import com.lanmemex.uass.shared.api.ApiAccount
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ExtendedExportOrder")
class ExtendedExportOrder(
    val exportOrder: ExportOrder,
    val transferCostAccount: ApiAccount
) : Order(), TransferOrder {
    /**
     * These TransferOrder fields are getters on the wrapped order, so they always match it.
     */
    override val amount: BigDecimal get() = exportOrder.amount
    override val purpose get() = exportOrder.purpose
    override val payerAccountId: AccountId get() = exportOrder.payerAccountId
}
