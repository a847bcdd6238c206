package com.lanmemex.uass.shared.trader

import com.lanmemex.uass.shared.BigDecimalSerializer
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import net.sylerio.sprintf.sprintf

/**
 * Depth of market snapshot in a given point of time
 * @param buyPositions is a list of buy limit orders by the limit prices
 * @param sellPositions is a list of sell limit orders by the limit prices
 */
@Serializable
class DepthOfMarket(
    val currencyPair: CurrencyPair,
    @Serializable( with = InstantIso8601Serializer::class)
    val createdAt: Instant,
    val serial: Long,
    val buyPositions: List<Position>,
    val sellPositions: List<Position>,
    @Serializable( with = BigDecimalSerializer::class )
    val lastRate: BigDecimal? = null,
    val lastChangeDirection: Int? = null
) {

    /**
     * Two snapshots are equal when serial and currency pair match; positions, times and rates are
     * not compared.
     */
    override fun equals(other: Any?): Boolean {
        return other is DepthOfMarket && other.serial == serial && other.currencyPair == currencyPair
    }

    @Serializable
    data class Position(
        @Serializable( with = BigDecimalSerializer::class )
        val limit: BigDecimal,
        @Serializable( with = BigDecimalSerializer::class )
        val amount: BigDecimal,
        val count: Int
    ) {
        override fun toString(): String {
            // Prints through doubleValue, so limit and amount may show rounded; the stored
            // BigDecimal values are unchanged.
            return sprintf("%8f %6f (%d)", limit.doubleValue(false), amount.doubleValue(false), count)
        }
    }

}
