// Stand-in for the accounts-and-exchange service: its trader commands. Crossing orders are matched into deals, and
// the stats are computed from those deals.
package standin

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.Currency
import com.lanmemex.uass.shared.EmptyResult
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.OperationType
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
import com.lanmemex.uass.shared.trader.CandleStick
import com.lanmemex.uass.shared.trader.CurrencyPair
import com.lanmemex.uass.shared.trader.DepthOfMarket
import com.lanmemex.uass.shared.trader.OrderbookSnapshot
import com.lanmemex.uass.shared.trader.Period
import com.lanmemex.uass.shared.trader.TradeOrder
import com.lanmemex.uass.shared.trader.TradeOrder.Status
import java.util.concurrent.atomic.AtomicLong
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** A trade order with its owner and log. */
private class StoredOrder(val user: User, val pair: CurrencyPair, var order: TradeOrder) {
    val log = mutableListOf<TradeOrder.Log>()
}

/** A deal of two trade orders of the pair [label]: [amount] of its base currency at [rate]. */
class Deal(val label: String, val at: Instant, val rate: BigDecimal, val amount: BigDecimal)

/** The candle stick of the deals of the pair [label] in [period]: no prices and zero volumes without deals. */
fun ServiceStandIn.stick(label: String, period: Period): CandleStick {
    val deals = synchronized(data.deals) { data.deals.filter { it.label == label && it.at >= period.startsAt && it.at < period.endsAt } }
    val rates = deals.map { it.rate.doubleValue(false) }
    return CandleStick(rates.firstOrNull(), rates.lastOrNull(), rates.minOrNull(), rates.maxOrNull(),
        deals.fold(BigDecimal.ZERO) { s, d -> s + d.amount }.doubleValue(false),
        deals.fold(BigDecimal.ZERO) { s, d -> s + d.amount * d.rate }.doubleValue(false))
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

    /** The account of [s]'s order in [currency]: its buy or its sell account. */
    fun account(s: StoredOrder, currency: Currency) = listOfNotNull(s.order.buyAccountId, s.order.sellAccountId)
        .mapNotNull { data.bank.accounts[it] }.firstOrNull { it.currency == currency }

    /**
     * Settle a deal: [amount] of the base currency from the seller to the buyer, amount x [rate] of the quote
     * currency back; false, moving nothing, if an account can't pay.
     */
    fun settle(buy: StoredOrder, sell: StoredOrder, amount: BigDecimal, rate: BigDecimal): Boolean = synchronized(data.bank) {
        val (base, quote) = buy.pair.base to buy.pair.quote
        val (baseFrom, baseTo) = account(sell, base) to account(buy, base)
        val (quoteFrom, quoteTo) = account(buy, quote) to account(sell, quote)
        val price = amount * rate
        if (baseFrom == null || baseTo == null || quoteFrom == null || quoteTo == null ||
            baseFrom.balance < amount || quoteFrom.balance < price) return false
        val purpose = "deal of trade orders ${buy.order.id} and ${sell.order.id}"
        move(baseFrom, baseTo, amount, OperationType.TRANSFER, purpose)
        move(quoteFrom, quoteTo, price, OperationType.TRANSFER, purpose)
        true
    }

    /**
     * Trade the ACTIVE order [s] against the crossing ACTIVE limit orders of the other side of its pair, best limit
     * first, then oldest, at the resting order's limit; a deal that an account can't pay, or that leaves an
     * all-or-nothing order partly filled, is not made. Gives the resting orders that took part.
     */
    fun match(s: StoredOrder): List<StoredOrder> {
        val buy = s.order.isBuy
        val opposite = orders.values.filter { c ->
            val limit = c.order.limit
            c.pair == s.pair && c.order.status == Status.ACTIVE && c.order.isBuy != buy && limit != null &&
                s.order.limit.let { it == null || if (buy) it >= limit else it <= limit }
        }.sortedWith(compareBy<StoredOrder> { if (buy) it.order.limit!! else -it.order.limit!! }.thenBy { it.order.id })
        val traded = mutableListOf<StoredOrder>()
        for (c in opposite) {
            if (s.order.status != Status.ACTIVE) break
            val amount = minOf(s.order.amount, c.order.amount)
            if (listOf(s, c).any { it.order.isAllOrNothing && amount < it.order.amount }) continue
            val rate = c.order.limit!!
            if (!(if (buy) settle(s, c, amount, rate) else settle(c, s, amount, rate))) continue
            val now = Clock.System.now()
            for (x in listOf(s, c)) {
                x.order = x.order.copy(amount = x.order.amount - amount)
                x.log += TradeOrder.Log(ids.getAndIncrement(), TradeOrder.Log.Type.DEAL, amount, rate, null, now)
                if (x.order.amount.isZero()) {
                    x.order = x.order.copy(status = Status.EXECUTED)
                    x.log += TradeOrder.Log(ids.getAndIncrement(), TradeOrder.Log.Type.EXECUTED, null, null, "executed", now)
                }
            }
            synchronized(data.deals) { data.deals += Deal(s.pair.label, now, rate, amount) }
            traded += c
        }
        return traded
    }

    /**
     * Store [order] (logging [text]) and match it if ACTIVE; push the changed orders to their owners and the new depth
     * to the pair's watchers. Gives the order as it stands then.
     */
    fun change(s: StoredOrder, order: TradeOrder, text: String): TradeOrder {
        val b = books.getValue(s.pair.label)
        val (changed, depth) = synchronized(orders) {
            val now = Clock.System.now()
            s.order = order
            orders[order.id] = s
            s.log += TradeOrder.Log(ids.getAndIncrement(), TradeOrder.Log.Type.STATE_CHANGED, null, null, text, now)
            val traded = if (order.status == Status.ACTIVE) match(s) else listOf()
            b.serial++
            b.changedAt = now
            (listOf(s) + traded).map { it.user to it.order } to depth(b)
        }
        changed.forEach { (user, o) -> pushToUser(user, PushPayload.TraderOrderChanged(o)) }
        pushToPair(b.pair.label, PushPayload.DepthOfMarketChanged(depth))
        return changed.first().second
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
        change(StoredOrder(user, pair, order), order, "created")
    }
    command<TraderOrderIdArgs, TradeOrder>("Trader.getOrder") { a -> own(a.traderOrderId).order }
    command<TradeOrder, TradeOrder>("Trader.updateOrder") { a ->
        val s = own(a.id)
        if (!s.order.status.isSuitableForPorcessing) ErrorCode.INVALID_OPERATION.raise("the order is ${s.order.status}")
        check(a.amount, a.limit)
        s.order.copy(amount = a.amount, limit = a.limit, stop = a.stop, isAllOrNothing = a.isAllOrNothing,
            expiresAt = a.expiresAt, status = status(a.stop)).let { change(s, it, "updated") }
    }
    command<TraderOrderIdArgs, TradeOrder>("Trader.deleteOrder") { a ->
        val s = own(a.traderOrderId)
        if (!s.order.status.isSuitableForPorcessing) ErrorCode.INVALID_OPERATION.raise("the order is ${s.order.status}")
        change(s, s.order.copy(status = Status.REMOVED), "removed")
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
    command<TraderStatsArgs, TraderStatsResult>("Trader.getStats") { a ->
        val label = book(a.currencyPair).pair.label
        val periods = generateSequence(a.rate.timeUnit.periodContaining(a.from)) { a.rate.timeUnit.periodContaining(it.endsAt) }
        TraderStatsResult(periods.take(a.size).map { it.startsAt to stick(label, it) }.toList())
    }
}
