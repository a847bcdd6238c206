package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.BigDecimalSerializer
import com.lanmemex.uass.shared.trader.CurrencyPair
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Holds parameters for creating trade order.
 *
 * @property currencyPair currency pair for order
 * @property isBuy true for a buy order
 * @property amount amount of the order
 * @property limit optional price limit
 * @property stop optional stop value
 * @property allOrNothing whether the order must be filled completely
 * @property buyAccountId account id for the buy side
 * @property sellAccountId account id for the sell side
 * @property expiresAt expiration time of the order
 */
@Serializable
data class TradeOrderCreationArgs(

    val currencyPair: CurrencyPair,
    val isBuy: Boolean,
    @Serializable(with = BigDecimalSerializer::class)
    val amount: BigDecimal,
    @Serializable(with = BigDecimalSerializer::class)
    val limit: BigDecimal?,
    val stop: String?,
    val allOrNothing: Boolean,
    val buyAccountId: Long,
    val sellAccountId: Long,
    val expiresAt: Instant

)
