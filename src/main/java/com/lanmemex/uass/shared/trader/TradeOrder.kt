/*
 * Models a serializable trade order with its status lifecycle, a one-line text summary and nested
 * log records. BigDecimal and Instant fields use custom serializers so orders and logs round-trip
 * as text. Log paging and refresh delegate to cmdTradeOrderLog and Trader.refreshOrder, keyed by
 * this order's id.
 */
package com.lanmemex.uass.shared.trader

import com.lanmemex.uass.shared.BigDecimalSerializer
import com.lanmemex.uass.shared.api.TradeOrderLogArgs
import com.lanmemex.uass.shared.api.cmdTradeOrderLog
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import net.sylerio.sprintf.format
import net.sylerio.sprintf.sprintf
import kotlin.time.Duration.Companion.days

/**
 * A new order defaults to NEW, created now and expiring 365 days later; a null expiresAt drops the
 * "by" part from toString.
 */
@Serializable
data class TradeOrder(
    val id: Long,
    val isBuy: Boolean,
    val isAllOrNothing: Boolean,
    @Serializable(with = BigDecimalSerializer::class)
    val initialAmount: BigDecimal?,
    @Serializable(with = BigDecimalSerializer::class)
    val amount: BigDecimal,
    @Serializable(with = BigDecimalSerializer::class)
    val limit: BigDecimal?,
    val stop: String?,
    val sellAccountId: Long?,
    val buyAccountId: Long?,
    val status: Status = Status.NEW,
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant = Clock.System.now(),
    @Serializable(with = InstantIso8601Serializer::class)
    val expiresAt: Instant? = Clock.System.now().plus(365.days),
) {

    override fun toString(): String {
        val op = if( isBuy ) "Buy " else "Sell"
        val allOrNothingMark = if( isAllOrNothing ) ":A/N" else ""
        // Without a limit the order prints as "@market" and the all-or-nothing mark is omitted;
        // limit 1.5 with A/N gives "@1.5:A/N".
        val price = limit?.let { "@${it.toPlainString()}$allOrNothingMark" } ?: "@market"
        val by = expiresAt?.let { " by $it" } ?: ""
        // The stop text reads as "met" once the order is ACTIVE, otherwise as a pending "when"
        // condition.
        val ifClause = stop?.let { if( status == Status.ACTIVE ) " met: $it" else " when: $it" } ?: ""
        // Amount goes through a Double without requiring an exact conversion, then prints with six
        // decimals in a 10-wide field.
        return "$id:$op ${"%10f".format(amount.doubleValue(false))} $price$ifClause$by ${status.name}"
    }

    enum class Status {
        NEW,
        ACTIVE,
        EXECUTED,
        EXPIRED,
        REMOVED,
        REJECTED,
        ;

        /**
         * Only NEW and ACTIVE yield true; every other status is excluded from processing.
         */
        private val suitable by lazy {
            this == NEW || this == ACTIVE
        }
        val isSuitableForPorcessing: Boolean
            get() = suitable

    }

    @Serializable
    data class Log(
        val id: Long,
        val type: Type,
        @Serializable(with = BigDecimalSerializer::class)
        val amount: BigDecimal?,
        @Serializable(with = BigDecimalSerializer::class)
        val rate: BigDecimal?,
        val text: String?,
        @Serializable(with = InstantIso8601Serializer::class)
        val createdAt: Instant,
    ) {

        override fun toString(): String {
            val dt = "%tF %1!tT %14s".sprintf(createdAt, type)

            // Records with an amount print it with the rate, or "---" when the rate is null;
            // others print only their text.
            return if( amount != null )
                dt + " ${amount.toPlainString()} @${rate?.toPlainString() ?: "---" }"
            else
                dt + " $text"
        }

        enum class Type {
            STATE_CHANGED,
            STOP_ACTIVATED,
            DEAL,
            EXECUTED,
            REJECTED
        }
    }

    @Serializable
    data class LogResult(
        val records: List<Log>,
        val hasMore: Boolean
    )

    /**
     * Fetches this order's log records after afterId, at most limit of them, defaulting to 0 and
     * 100.
     */
    suspend fun log(afterId: Long = 0, limit: Int = 100) =
        cmdTradeOrderLog(TradeOrderLogArgs(tradeOrderId = id, afterId = afterId, limit = limit))

    suspend fun refresh(): TradeOrder? = Trader.refreshOrder(this)
}
