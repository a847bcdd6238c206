/*
 * Holds an invoice from one party to another as a serializable value, with decimal amounts. The
 * companion's create sets total to the sum of item amounts plus extra payments, and sets the due
 * date 15 days after issue unless told otherwise. isCorrect checks each item and that sum again,
 * once per instance, on first read. issuedBy and issuedTo look up their party ids through
 * GuestAPI.account.
 */
package com.lanmemex.uass.shared

import com.lanmemex.uass.GuestAPI
import com.lanmemex.uass.Party
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlin.time.Duration.Companion.days
import net.sylerio.mptools.SafeId
import net.sylerio.mptools.bd

/**
 * A new uniqueId is generated when none is passed, but copy() keeps the existing one.
 */
@Serializable
data class Invoice(
    val issuerPartyId: String,
    val issuerAccountId: Long,
    val issuedToPartyId: String,
    @Serializable(BigDecimalSerializer::class)
    val total: BigDecimal,
    val currencyCode: String,
    val title: String,
    val items: List<Item>,
    val extraPayments: List<ExtraPayment>,
    val issuedAt: Instant,
    val dueBy: Instant,
    val description: String? = null,
    val uniqueId: String = SafeId.random(8),
) {
    /**
     * True when every item's amount equals qty * price and all item amounts
     * plus extra payments add up to [total].
     */
    val isCorrect: Boolean by lazy {
        items.fold(0.bd) { acc: BigDecimal, item: Item ->
            if (item.qty * item.price != item.amount)
                // return@lazy leaves the whole initializer, so one bad item gives false before any
                // totals are compared.
                return@lazy false
            acc + item.amount
        } + extraPayments.fold(0.bd) { acc: BigDecimal, extraPayment ->
            acc + extraPayment.value
        } == total
    }

    /**
     * A missing party makes this call ErrorCode.NOT_FOUND.raise instead of returning null;
     * issuedTo works the same way.
     */
    suspend fun issuedBy(): Party {
        return GuestAPI.account.getParty(issuerPartyId)
            ?: ErrorCode.NOT_FOUND.raise("Party not found")
    }

    suspend fun issuedTo(): Party {
        return GuestAPI.account.getParty(issuedToPartyId)
            ?: ErrorCode.NOT_FOUND.raise("Party not found")
    }

    @Serializable
    data class Item(
        val name: String,
        @Serializable(BigDecimalSerializer::class)
        val qty: BigDecimal,
        @Serializable(BigDecimalSerializer::class)
        val price: BigDecimal,
        @Serializable(BigDecimalSerializer::class)
        val amount: BigDecimal,
    )

    @Serializable
    data class ExtraPayment(
        val title: String,
        @Serializable(BigDecimalSerializer::class)
        val value: BigDecimal,
    )

    override fun toString(): String {
        return "Invoice by $issuerPartyId to $issuedToPartyId: $title : ${total.toPlainString()} $currencyCode"
    }

    companion object {
        /**
         * Item amounts are summed as given and never checked against qty * price, so a created
         * invoice can still fail isCorrect. For example, items of 7 and 3 plus an extra of 2 give
         * a total of 12.
         */
        fun create(
            title: String,
            issuerPartyId: String,
            issuerAccountId: Long,
            customerPartyId: String,
            currencyCode: String,
            items: List<Item>,
            extras: List<ExtraPayment> = listOf(),
            issuedAt: Instant = Clock.System.now(),
            dueBy: Instant = issuedAt + 15.days,
        ): Invoice =
            Invoice(
                issuerPartyId,
                issuerAccountId,
                customerPartyId,
                items.fold(0.bd) { acc: BigDecimal, item: Item -> acc + item.amount }
                        + extras.fold(0.bd) { acc: BigDecimal, extraPayment: ExtraPayment ->
                    acc + extraPayment.value
                },
                currencyCode,
                title,
                items,
                extras,
                issuedAt,
                dueBy,
            )
    }
}
