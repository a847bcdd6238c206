/*
 * Captures an order book for one currency pair at one instant as a serializable value, listing its
 * orders plus an optional last rate and change direction.
 */
package com.lanmemex.uass.shared.trader

import com.lanmemex.uass.shared.BigDecimalSerializer
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class OrderbookSnapshot(
    val currencyPair: CurrencyPair,
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant,
    val orders: List<TradeOrder>,
    @Serializable(with = BigDecimalSerializer::class)
    val lastRate: BigDecimal? = null,
    val lastChangeDirection: Int? = null,
)
