/*
 * Declares the trader API commands, each binding a request argument type and a response type to a
 * dotted name under the Trader prefix. The file-level annotation registers BigDecimalSerializer
 * for BigDecimal values serialized in this file.
 */
@file:UseSerializers(BigDecimalSerializer::class)

package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.BigDecimalSerializer
import com.lanmemex.uass.shared.EmptyResult
import com.lanmemex.uass.shared.trader.CurrencyPair
import com.lanmemex.uass.shared.trader.DepthOfMarket
import com.lanmemex.uass.shared.trader.OrderbookSnapshot
import com.lanmemex.uass.shared.trader.TradeOrder
import kotlinx.serialization.UseSerializers

val cmdTraderGetBook = ApiCommand<TraderGetBookArgs, OrderbookSnapshot>("Trader.getBook")
/**
 * Uses EmptyResult as its argument type, so listing currency pairs takes no input.
 */
val cmdTraderListCurrecnyPairs = ApiCommand<EmptyResult, CurrencyPairsResult>("Trader.currencyPairs")
val cmdTraderCreateOrder = ApiCommand<TradeOrderCreationArgs, TradeOrder>("Trader.createOrder")
val cmdTraderGetOrder = ApiCommand<TraderOrderIdArgs, TradeOrder>("Trader.getOrder")
/**
 * Update sends a whole TradeOrder, while get and delete send only TraderOrderIdArgs; all three
 * return a TradeOrder.
 */
val cmdTraderUpdateOrder = ApiCommand<TradeOrder, TradeOrder>("Trader.updateOrder")
val cmdTraderDeleteOrder = ApiCommand<TraderOrderIdArgs, TradeOrder>("Trader.deleteOrder")
val cmdTraderMyOrders = ApiCommand<TradeListOrderArgs, TradeOrders>("Trader.myOrders")
val cmdTradeOrderLog = ApiCommand<TradeOrderLogArgs, TradeOrder.LogResult>("Trader.getLog")
val cmdTraderGetStats = ApiCommand<TraderStatsArgs,TraderStatsResult>("Trader.getStats")
/**
 * Takes a CurrencyPair directly as its argument instead of a dedicated args class.
 */
val cmdTraderGetDepthOfMarket = ApiCommand<CurrencyPair,DepthOfMarket>("Trader.getDepthOfMarket")
