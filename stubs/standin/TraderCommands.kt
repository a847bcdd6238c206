// Stand-in for the accounts-and-exchange service: its trader commands. Orders are stored and aggregated, not matched.
package standin

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.EmptyResult
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.api.CurrencyPairsResult
import com.lanmemex.uass.shared.api.PushPayload
import com.lanmemex.uass.shared.api.TradeListOrderArgs
import com.lanmemex.uass.shared.api.TradeOrderCreationArgs
import com.lanmemex.uass.shared.api.TradeOrderLogArgs
import com.lanmemex.uass.shared.api.TradeOrders
import com.lanmemex.uass.shared.api.TraderGetBookArgs
import com.lanmemex.uass.shared.api.TraderOrderIdArgs
import com.lanmemex.uass.shared.api.TraderStatsArgs
import com.lanmemex.uass.shared.api.TraderStatsResult
import com.lanmemex.uass.shared.trader.CurrencyPair
import com.lanmemex.uass.shared.trader.DepthOfMarket
import com.lanmemex.uass.shared.trader.OrderbookSnapshot
import com.lanmemex.uass.shared.trader.TradeOrder
import com.lanmemex.uass.shared.trader.TradeOrder.Status
import java.util.concurrent.atomic.AtomicLong
import kotlinx.datetime.Clock

/** A trade order with its owner and log. */
private class StoredOrder(val user: User, val pair: CurrencyPair, var order: TradeOrder) {
    val log = mutableListOf<TradeOrder.Log>()
}

/** The changes of a pair's orders: a serial and the time of the last one. */
private class Book(val pair: CurrencyPair) {
    var serial = 0L
    var changedAt = Clock.System.now()
}

fun ServiceStandIn.traderCommands() {
    val ids = AtomicLong(1)
    val orders = LinkedHashMap<Long, StoredOrder>()
    val books = data.pairs.associate { it.label to Book(it) }

    /** Active limit orders of the pair aggregated by limit price, best first. */
    fun depth(b: Book) = synchronized(orders) {
        val active = orders.values.filter { it.pair == b.pair && it.order.status == Status.ACTIVE && it.order.limit != null }
        fun positions(buy: Boolean) = active.map { it.order }.filter { it.isBuy == buy }.groupBy { it.limit!! }
            .map { (limit, os) -> DepthOfMarket.Position(limit, os.fold(BigDecimal.ZERO) { s, o -> s + o.amount }, os.size) }
            .sortedBy { if (buy) -it.limit else it.limit }
        DepthOfMarket(b.pair, b.changedAt, b.serial, positions(true), positions(false))
    }

    /** Store [order] (logging [text]) and push it to its owner and the new depth to the pair's watchers. */
    fun change(s: StoredOrder, order: TradeOrder, text: String) {
        val b = books.getValue(s.pair.label)
        val depth = synchronized(orders) {
            val now = Clock.System.now()
            s.order = order
            orders[order.id] = s
            s.log += TradeOrder.Log(ids.getAndIncrement(), TradeOrder.Log.Type.STATE_CHANGED, null, null, text, now)
            b.serial++
            b.changedAt = now
            depth(b)
        }
        pushToUser(s.user, PushPayload.TraderOrderChanged(order))
        pushToPair(b.pair.label, PushPayload.DepthOfMarketChanged(depth))
    }

    fun expire() = synchronized(orders) {
        orders.values.filter { it.order.status.isSuitableForPorcessing && it.order.expiresAt?.let { t -> t < Clock.System.now() } == true }
    }.forEach { change(it, it.order.copy(status = Status.EXPIRED), "expired") }

    fun book(pair: CurrencyPair) = expire().let { books[pair.label] } ?: ApiException.invalidParameter("unknown pair $pair")

    fun Call.own(id: Long) = expire().let { synchronized(orders) { orders[id] } }?.takeIf { it.user.id == user.id }
        ?: ApiException.notFound("no trade order $id")

    fun check(amount: BigDecimal, limit: BigDecimal?) {
        if (amount <= BigDecimal.ZERO || limit != null && limit <= BigDecimal.ZERO)
            ApiException.invalidParameter("amount and limit must be positive")
    }

    /** A stop order waits (NEW) for its condition, which this stand-in never meets; others are ACTIVE. */
    fun status(stop: String?) = if (stop == null) Status.ACTIVE else Status.NEW

    command<EmptyResult, CurrencyPairsResult>("Trader.currencyPairs") { CurrencyPairsResult(data.pairs) }
    command<TradeOrderCreationArgs, TradeOrder>("Trader.createOrder") { a ->
        val pair = book(a.currencyPair).pair
        val accounts = setOf(account(a.buyAccountId).currency.code, account(a.sellAccountId).currency.code)
        if (accounts != setOf(pair.base.code, pair.quote.code)) ApiException.invalidParameter("accounts must be in $pair")
        check(a.amount, a.limit)
        if (a.expiresAt <= Clock.System.now()) ApiException.invalidParameter("expiresAt has passed")
        val order = TradeOrder(ids.getAndIncrement(), a.isBuy, a.allOrNothing, a.amount, a.amount, a.limit, a.stop,
            a.sellAccountId, a.buyAccountId, status(a.stop), Clock.System.now(), a.expiresAt)
        order.also { change(StoredOrder(user, pair, it), it, "created") }
    }
    command<TraderOrderIdArgs, TradeOrder>("Trader.getOrder") { a -> own(a.traderOrderId).order }
    command<TradeOrder, TradeOrder>("Trader.updateOrder") { a ->
        val s = own(a.id)
        if (!s.order.status.isSuitableForPorcessing) ErrorCode.INVALID_OPERATION.raise("the order is ${s.order.status}")
        check(a.amount, a.limit)
        s.order.copy(amount = a.amount, limit = a.limit, stop = a.stop, isAllOrNothing = a.isAllOrNothing,
            expiresAt = a.expiresAt, status = status(a.stop)).also { change(s, it, "updated") }
    }
    command<TraderOrderIdArgs, TradeOrder>("Trader.deleteOrder") { a ->
        val s = own(a.traderOrderId)
        if (!s.order.status.isSuitableForPorcessing) ErrorCode.INVALID_OPERATION.raise("the order is ${s.order.status}")
        s.order.copy(status = Status.REMOVED).also { change(s, it, "removed") }
    }
    command<TradeListOrderArgs, TradeOrders>("Trader.myOrders") { a ->
        val pair = book(a.currencyPair).pair
        val found = synchronized(orders) {
            orders.values.filter { it.user.id == user.id && it.pair == pair }.map { it.order }
        }.filter { (a.beforeId == null || it.id < a.beforeId) && (!a.onlyActive || it.status.isSuitableForPorcessing) }
            .sortedByDescending { it.id }
        TradeOrders(found.take(a.limit), found.size > a.limit)
    }
    command<TradeOrderLogArgs, TradeOrder.LogResult>("Trader.getLog") { a ->
        val s = own(a.tradeOrderId)
        val records = synchronized(orders) { s.log.filter { it.id > a.afterId } }
        TradeOrder.LogResult(records.take(a.limit), records.size > a.limit)
    }
    command<TraderGetBookArgs, OrderbookSnapshot>("Trader.getBook") { a ->
        val b = book(a.currencyPair)
        synchronized(orders) {
            OrderbookSnapshot(b.pair, b.changedAt, orders.values.filter { it.pair == b.pair && it.order.status == Status.ACTIVE }.map { it.order })
        }
    }
    command<CurrencyPair, DepthOfMarket>("Trader.getDepthOfMarket") { p -> depth(book(p)) }
    // No deals, so no sticks.
    command<TraderStatsArgs, TraderStatsResult>("Trader.getStats") { a -> book(a.currencyPair).let { TraderStatsResult(listOf()) } }
}
