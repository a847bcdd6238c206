/*
 * Declares the order API commands, each binding an argument type and a result type to a string
 * command name.
 */
@file:UseSerializers(BigDecimalSerializer::class)

package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.BigDecimalSerializer
import com.lanmemex.uass.shared.OrderRecord
import kotlinx.serialization.UseSerializers

val cmdSubmitOrder = ApiCommand<SubmitOrderArgs, OrderRecord>("Orders.submit")
val cmdGetOrder = ApiCommand<OrderIdArgs, OrderRecord>("Orders.get")
/**
 * Listing returns OrderListResult with its hasMore flag, not a bare list.
 */
val cmdListOrders = ApiCommand<OrderListArgs, OrderListResult>("Orders.list")
