/*
 * Tests Trader against the test service. It covers the pair list, the order lifecycle and its log,
 * listing all orders, printed forms, depth of market with its pushes, the orderbook and
 * order-change flows, matching of crossing orders with balances and candle sticks, all-or-nothing
 * orders, and the test stick flow. trading() registers a new user, who becomes the signed-in
 * account, and gives it base and quote accounts for a pair, funding one side when asked. Tests
 * with two users call switchTo before reading the earlier user's orders.
 */
package com.lanmemex.uass.shared.trader

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.lanmemex.uass.UserAccount
import com.lanmemex.uass.realtime.RealtimeChannel
import com.lanmemex.uass.realtime.listening
import com.lanmemex.uass.shared.Currency
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.api.ApiAccount
import com.lanmemex.uass.shared.api.TraderStatsArgs
import com.lanmemex.uass.shared.api.cmdTraderGetStats
import com.lanmemex.uass.shared.trader.TradeOrder.Log.Type
import com.lanmemex.uass.shared.trader.TradeOrder.Status
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.flow.count
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import standin.TestService
import standin.code
import standin.switchTo
import standin.timed

/**
 * Amounts and rates are parsed from strings so that comparisons are exact, as in "7.8".bd for 10 −
 * 2 × 1.1.
 */
private val String.bd get() = BigDecimal.parseString(this)

/** A signed-in user with an account in each currency of [pair]. */
private class Trading(val user: UserAccount, val pair: CurrencyPair, val base: ApiAccount, val quote: ApiAccount) {
    // A null limit creates a market order, and stop is passed through as text; every order expires
    // one day from now.
    suspend fun order(isBuy: Boolean, amount: String, limit: String?, stop: String? = null, allOrNothing: Boolean = false) =
        Trader.createOrder(pair, isBuy, amount.bd, limit?.bd, stop, allOrNothing, base, quote, Clock.System.now() + 1.days)

    // Re-reads both accounts and returns their balances in the order [base, quote].
    suspend fun balances() = listOf(base, quote).map { user.refreshAccount(it).balance }
}

/** A new signed-in user trading [pair], with [amount] of [currency] imported. */
private suspend fun trading(label: String = "ETH/USD", currency: (CurrencyPair) -> Currency? = { null }, amount: String = "0"): Trading {
    // newUser signs out any current user first, so the last trading call decides who is signed in.
    val u = TestService.newUser("tr")
    val pair = Trader.currencyPair(label)!!
    // Funds are imported only after both accounts exist. currency picks which side of the pair to
    // fund, and the default null imports nothing.
    return Trading(u, pair, u.createAccount(pair.base, "base"), u.createAccount(pair.quote, "quote"))
        .also { currency(pair)?.let { u.testImport(it, amount.bd) } }
}

class TraderTest {

    @Test
    fun currencyPairs() = timed {
        TestService.connect()
        assertEquals(listOf("ETH/USD", "BTC/USD", "EUR/USD"), Trader.currencyPairs().map { it.label })
        assertEquals("USD", Trader.currencyPair("BTC/USD")!!.quote.code)
        // Reversing a pair's label does not find it.
        assertNull(Trader.currencyPair("USD/BTC"))
    }

    @Test
    fun orders() = timed {
        val t = trading()
        val o = t.order(true, "1.5", "90")
        assertEquals(Status.ACTIVE, o.status)
        // The update is checked both in the returned order and in a fresh read through refresh.
        assertEquals("2".bd, Trader.updateOrder(o.copy(amount = "2".bd)).amount)
        assertEquals("2".bd, o.refresh()!!.amount)
        assertEquals(Status.REMOVED, Trader.removeOrder(o).status)
        assertEquals(listOf("created", "updated", "removed"), o.log().records.map { it.text })
        assertEquals(listOf(o.id), Trader.getOrders(t.pair).tradeOrders.map { it.id })
        assertTrue(Trader.getOrders(t.pair, onlyActive = true).tradeOrders.isEmpty())
        // A removed order can no longer be updated.
        assertEquals(ErrorCode.INVALID_OPERATION, code { Trader.updateOrder(o) })
    }

    @Test
    fun allOrdersWalkPages() = timed {
        val t = trading()
        // Creates 51 sell orders with limits 1 to 51, one of which is removed right after.
        val orders = (1..51).map { t.order(false, "1", "$it") }
        Trader.removeOrder(orders[0])
        // With false the removed order is listed too, and the orders come back newest first, the
        // reverse of creation.
        assertEquals(orders.map { it.id }.reversed(), t.pair.allOrders(false).toList().map { it.id })
        assertEquals(50, t.pair.allOrders().count())
        // This user has orders only in ETH/USD, yet the same 51 are counted across all pairs and
        // as relevant to BTC/USD.
        assertEquals(51, CurrencyPair.allOrders(false).count())
        assertEquals(51, Trader.currencyPair("BTC/USD")!!.allRelevantOrders(false).count())
    }

    @Test
    fun printedForms() {
        val at = Instant.parse("2030-01-02T03:04:05Z")
        // The amount prints with six decimals, the limit as given, A/N when the all-or-nothing
        // flag is set, and the expiry after "by".
        val buy = TradeOrder(7, true, true, null, "1.5".bd, "100.25".bd, null, 1, 2, Status.ACTIVE, at, at)
        assertEquals("7:Buy    1.500000 @100.25:A/N by 2030-01-02T03:04:05Z ACTIVE", buy.toString())
        val sell = TradeOrder(8, false, false, null, "2".bd, null, "x", 1, 2, Status.NEW, at, null)
        // A null limit prints @market. The stop text follows "when:" while the order is NEW and
        // "met:" once it is ACTIVE.
        assertEquals("8:Sell   2.000000 @market when: x NEW", sell.toString())
        assertEquals("8:Sell   2.000000 @market met: x ACTIVE", sell.copy(status = Status.ACTIVE).toString())
        val deal = TradeOrder.Log(1, TradeOrder.Log.Type.DEAL, "1.5".bd, null, null, at)
        // A log record without a rate prints @--- after its amount.
        assertEquals("2030-01-02 03:04:05           DEAL 1.5 @---", deal.toString())
        assertEquals("2030-01-02 03:04:05  STATE_CHANGED created",
            TradeOrder.Log(2, TradeOrder.Log.Type.STATE_CHANGED, null, null, "created", at).toString())
        // A position prints its limit and amount with six decimals and its order count in
        // parentheses.
        assertEquals("100.250000 3.000000 (2)", DepthOfMarket.Position("100.25".bd, "3".bd, 2).toString())
        assertEquals("1001.000000 0.100000 (1)", DepthOfMarket.Position("1001".bd, "0.1".bd, 1).toString())
    }

    @Test
    fun marketDepth() = timed {
        val t = trading()
        // Two buys at 201 aggregate into one position of 3 with count 2. The stop order at 202
        // must not appear, and the market sell leaves the 201 position whole.
        t.order(true, "1", "201")
        t.order(true, "2", "201")
        t.order(true, "1", "202", "stop")
        t.order(false, "1", null)
        val depth = Trader.getMarketDepth(t.pair)
        assertEquals(DepthOfMarket.Position("201".bd, "3".bd, 2), depth.buyPositions.single { it.limit == "201".bd })
        assertTrue(depth.buyPositions.none { it.limit == "202".bd })
        // Buy positions come highest limit first.
        assertEquals(depth.buyPositions.sortedByDescending { it.limit }, depth.buyPositions)
        val btc = Trader.currencyPair("BTC/USD")!!
        RealtimeChannel.watchPair(btc, true)
        // the first depth of another pair or newer than the snapshot: the BTC/USD change comes first, and must not pass
        val pushed = listening(Trader.depthOfMarketFlow(t.pair)) { d -> d.currencyPair != t.pair || d.serial > depth.serial }
        Trader.createOrder(btc, false, "1".bd, "203".bd, null, false, t.user.createAccount(btc.base, "btc"), t.quote,
            Clock.System.now() + 1.days)
        // This sell comes after the BTC/USD order, so the awaited ETH/USD change must carry a sell
        // position at 203.
        t.order(false, "1", "203")
        val next = pushed.await()
        assertEquals(t.pair, next.currencyPair)
        assertTrue(next.sellPositions.any { it.limit == "203".bd })
    }

    @Test
    fun orderbook() = timed {
        val t = trading()
        val book = Trader.orderbookFor(t.pair)
        assertSame(book, Trader.orderbookFor(t.pair))
        // Waits for the first snapshot, so the order placed next can be seen arriving in a later
        // state.
        book.first { it != null }
        val o = t.order(true, "1", "301")
        // The order seen in the flow must equal the one createOrder returned.
        assertEquals(o, book.first { s -> s!!.orders.any { it.id == o.id } }!!.orders.single { it.id == o.id })
    }

    @Test
    fun orderChanges() = timed {
        val t = trading()
        val o = t.order(true, "1", "401")
        // Listening starts before the update, so the change to amount 3 cannot be missed.
        val changed = listening(Trader.orderChangeFlow()) { it.id == o.id }
        Trader.updateOrder(o.copy(amount = "3".bd))
        assertEquals("3".bd, changed.await().amount)
    }

    @Test
    fun crossingOrdersMakeADeal() = timed {
        // The seller holds 10 EUR and offers 3 at 1.1.
        val seller = trading("EUR/USD", { it.base }, "10")
        val sell = seller.order(false, "3", "1.1")
        val buyer = trading("EUR/USD", { it.quote }, "10")
        val pair = buyer.pair
        // The buyer holds 10 USD and bids for 2 at 1.2. That crosses the 1.1 offer, so the whole
        // order executes at the seller's rate.
        val buy = buyer.order(true, "2", "1.2")
        assertEquals(Status.EXECUTED, buy.status)
        val deal = buy.log().records.single { it.type == Type.DEAL }
        assertEquals("2".bd to "1.1".bd, deal.amount to deal.rate)
        assertTrue(buy.log().records.any { it.type == Type.EXECUTED })
        // The buyer ends with 2 EUR and 10 − 2 × 1.1 = 7.8 USD.
        assertEquals(listOf("2".bd, "7.8".bd), buyer.balances())
        // The four price values are the single rate 1.1; the last two, 2.0 and 2.2, match the
        // dealt amount and 2 × 1.1.
        val stick = CandleStick(1.1, 1.1, 1.1, 1.1, 2.0, 2.2)
        val day = StatSampleRate.DAY.timeUnit.periodContaining(deal.createdAt)
        // Two daily samples from the deal time: the deal's day carries the stick, and the next,
        // starting at that day's end, is empty with null values.
        assertEquals(listOf(day.startsAt to stick, day.endsAt to CandleStick(null, null, null, null)),
            cmdTraderGetStats(TraderStatsArgs(pair, deal.createdAt, StatSampleRate.DAY, 2)).sticks)
        assertEquals(stick, RealtimeChannel.getLastStick(pair, StatSampleRate.DAY).candleStick)

        // The sell order belongs to the seller, so the seller is signed in again before it is
        // read.
        switchTo(seller.user.loginName)
        val rest = sell.refresh()!!
        // 3 − 2 = 1 stays on offer, and the order remains ACTIVE.
        assertEquals(Status.ACTIVE to "1".bd, rest.status to rest.amount)
        assertEquals(deal.amount to deal.rate, sell.log().records.single { it.type == Type.DEAL }.let { it.amount to it.rate })
        // The seller ends with 10 − 2 = 8 EUR and 2 × 1.1 = 2.2 USD.
        assertEquals(listOf("8".bd, "2.2".bd), seller.balances())
    }

    @Test
    fun allOrNothingTradesOnlyInFull() = timed {
        // Only 1 BTC is offered at 100.
        trading("BTC/USD", { it.base }, "1").order(false, "1", "100")
        val buyer = trading("BTC/USD", { it.quote }, "1000")
        // The all-or-nothing buy of 2 can only be half filled, so it must stay ACTIVE with its
        // full amount and no deal.
        val buy = buyer.order(true, "2", "100", allOrNothing = true)
        assertEquals(Status.ACTIVE to "2".bd, buy.status to buy.amount)
        assertTrue(buy.log().records.none { it.type == Type.DEAL })
        // No deal leaves the buyer's balances as imported: 0 BTC and 1000 USD.
        assertEquals(listOf("0".bd, "1000".bd), buyer.balances())
    }

    @Test
    fun testFlowSticksFollowInTime() = runBlocking {
        TestService.connect()
        val pair = Trader.currencyPair("ETH/USD")!!
        // Takes the first two minute sticks, which must be exactly one interval apart and belong
        // to the pair.
        val sticks = withTimeout(75_000) { Trader.getTestFlow(pair, HistoryInterval.MINUTE).take(2).toList() }
        assertEquals(sticks[0].start + HistoryInterval.MINUTE.duration, sticks[1].start)
        assertTrue(sticks.all { it.currencyPair == pair && it.stick.min!! <= it.stick.max!! })
    }
}
