/*
 * Gives client code one place to reach the trading commands and realtime pushes. Order book
 * snapshots are fetched once a second for each currency pair, but only while the shared StateFlow
 * for that pair has subscribers. Depth of market combines one initial fetch with refetches on
 * reconnect and forwarded pushes. Order methods wrap each command call in its argument object, and
 * the currency pair list is read through one refreshing cache.
 */
package com.lanmemex.uass.shared.trader

import com.lanmemex.uass.realtime.RealtimeChannel
import com.lanmemex.uass.shared.api.ApiAccount
import com.lanmemex.uass.shared.api.PushPayload
import com.lanmemex.uass.shared.api.TradeListOrderArgs
import com.lanmemex.uass.shared.api.TradeOrderCreationArgs
import com.lanmemex.uass.shared.api.TradeOrders
import com.lanmemex.uass.shared.api.TraderGetBookArgs
import com.lanmemex.uass.shared.api.TraderOrderIdArgs
import com.lanmemex.uass.shared.api.cmdTraderCreateOrder
import com.lanmemex.uass.shared.api.cmdTraderDeleteOrder
import com.lanmemex.uass.shared.api.cmdTraderGetBook
import com.lanmemex.uass.shared.api.cmdTraderGetDepthOfMarket
import com.lanmemex.uass.shared.api.cmdTraderGetOrder
import com.lanmemex.uass.shared.api.cmdTraderListCurrecnyPairs
import com.lanmemex.uass.shared.api.cmdTraderMyOrders
import com.lanmemex.uass.shared.api.cmdTraderUpdateOrder
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import net.sylerio.mp_logger.LogTag
import net.sylerio.mp_logger.exception
import net.sylerio.mp_logger.info
import net.sylerio.mp_tools.CachedRefreshingValue

object Trader : LogTag("XCHG") {

    fun getHistory(
        currencyPair: CurrencyPair, start: Instant, end: Instant?, interval: HistoryInterval
    ): CandleStickSeries {
        TODO()
    }

    /**
     * Guards the orderbooks map so that concurrent callers asking for the same pair get the same
     * StateFlow, and only one watcher is ever set up per pair.
     */
    private val orderbookMutex = Mutex()
    private val orderbooks = mutableMapOf<String, StateFlow<OrderbookSnapshot?>>()

    /**
     * Entries are keyed by currencyPair.toString() and are never removed. The returned flow holds
     * null until the first book arrives.
     */
    suspend fun orderbookFor(currencyPair: CurrencyPair): StateFlow<OrderbookSnapshot?> {
        return orderbookMutex.withLock {
            orderbooks.getOrPut(currencyPair.toString()) {
                createSnapshotsFlow(currencyPair)
            }
        }
    }

    /**
     * The initial fetch is the only place that sets last. If a push equals it, that push is
     * dropped and last is cleared, so later pushes pass. For example, with D1 sent first, a push
     * of D1 is skipped, and a second push of D1 is sent.
     */
    suspend fun depthOfMarketFlow(currencyPair: CurrencyPair): Flow<DepthOfMarket> = channelFlow {
        info { "watching par $currencyPair" }
        RealtimeChannel.watchPair(currencyPair, true)
        var last: DepthOfMarket? = null
        cmdTraderGetDepthOfMarket(currencyPair).also {
            send(it)
            last = it
        }
        // with connected transiesnts
        coroutineScope {
            launch {
                RealtimeChannel.connected.collect {
                    if (it) send(cmdTraderGetDepthOfMarket(currencyPair))
                }
            }
            RealtimeChannel.pushes.collect { push ->
                info { "collected: $push" }
                if (push is PushPayload.DepthOfMarketChanged && push.depthOfMarket.currencyPair.label == currencyPair.label) {
                    // as current realtime iomplementation is not reactive, we usa a hack here:
                    // it will send response - we need to check it on change
                    if (last == null || push.depthOfMarket != last)
                        send(push.depthOfMarket)
                    else last = null
                }
            }
        }
    }

    /**
     * The flow is cold, so watchUser(true) is called again on every collection. Only
     * TraderOrderChanged pushes are emitted.
     */
    suspend fun orderChangeFlow(): Flow<TradeOrder> = flow {
        RealtimeChannel.watchUser(true)
        RealtimeChannel.pushes.collect { push ->
            if (push is PushPayload.TraderOrderChanged)
                emit(push.order)
        }
    }

    /**
     * A GlobalScope collector watches subscriptionCount. It starts the polling job when the first
     * subscriber appears and cancels it when the count falls below one.
     */
    private fun createSnapshotsFlow(currencyPair: CurrencyPair): MutableStateFlow<OrderbookSnapshot?> {
        info { "creor-1 $currencyPair" }
        var job: Job? = null

        var lastInstant: Instant? = null

        val sf = MutableStateFlow<OrderbookSnapshot?>(null)
        info { "sf: $sf" }
        GlobalScope.launch {
            sf.subscriptionCount.collect {
                // The job == null check stops a second poller from starting when the count rises
                // from 1 to 2.
                if (it > 0 && job == null) {
                    info { "starting orderbook watcher $currencyPair" }
                    job = GlobalScope.launch {
                        try {
                            while (isActive) {
                                try {
                                    // lastInstant lives outside the job, so a watcher started
                                    // again after resubscribing keeps the last createdAt it saw.
                                    // The value is assigned only when createdAt changes, which
                                    // stops an unchanged book from being pushed again.
                                    TraderGetBookArgs(currencyPair, lastInstant).let {
                                        cmdTraderGetBook(it).let { v ->
                                            if (lastInstant != v.createdAt) {
                                                lastInstant = v.createdAt
                                                sf.value = v
                                            }
                                        }
                                    }
                                } catch (e: Throwable) {
                                    // normal errors are skipped
                                    exception { "failed to get orderbook for $currencyPair" to e }
                                }
                                // Failed fetches are logged and retried after the same one-second
                                // pause. This delay is also where cancelling the job takes effect.
                                delay(1000)
                            }
                        } catch (t: CancellationException) {
                            // the watcher was cancelled
                        }
                    }
                } else if (it < 1 && job != null) {
                    info { "cancelling orderbook watcher $currencyPair" }
                    job?.cancel()
                    job = null
                }
            }
        }
        return sf
    }

    /**
     * currencyPairs and currencyPair both read through this one cache, which the lambda refills
     * from the currency pair list command.
     */
    private val cachedCurrencyPairs = CachedRefreshingValue(50000L) {
        cmdTraderListCurrecnyPairs().currencyPairs
    }

    suspend fun currencyPairs(): List<CurrencyPair> {
        return cachedCurrencyPairs.get()
    }

    /**
     * Returns the first pair whose label matches exactly, or null if none matches.
     */
    suspend fun currencyPair(label: String): CurrencyPair? {
        return cachedCurrencyPairs.get().firstOrNull { it.label == label }
    }

    /**
     * Kept only as a forwarder, so it returns the same synthetic series as getTestFlow.
     */
    @Deprecated("uses Stats().flow() instead")
    fun getFlow(currencyPair: CurrencyPair, interval: HistoryInterval): SharedFlow<CandleStickEvent> =
        getTestFlow(currencyPair, interval)

    /**
     * Makes random candlesticks that do not depend on any fetched data. The first stick centres on
     * a random value between 17.0 and 211.2, and each later stick centres on the previous median
     * (0.0 if that is null). The start time advances by interval.duration on each step. The replay
     * and extra buffers of 1024 each let emit go ahead without waiting for slow collectors.
     */
    fun getTestFlow(currencyPair: CurrencyPair, interval: HistoryInterval): SharedFlow<CandleStickEvent> {
        val flow = MutableSharedFlow<CandleStickEvent>(1024, 1024)

        GlobalScope.launch {
            var stick = CandleStick.randomAround(kotlin.random.Random.nextDouble(17.0, 211.2))
            var start = Clock.System.now()
            while (isActive) {
                flow.emit(CandleStickEvent(currencyPair, start, interval, stick))
                delay(interval.duration)
                start += interval.duration
                stick = CandleStick.randomAround(stick.median ?: 0.0)
            }
        }
        return flow.asSharedFlow()
    }

    /**
     * Only the ids of the buy and sell accounts are sent. The arguments are passed by position in
     * declaration order.
     */
    suspend fun createOrder(
        currencyPair: CurrencyPair,
        isBuy: Boolean,
        amount: BigDecimal,
        limit: BigDecimal?,
        stop: String?,
        allOrNothing: Boolean,
        buyAccount: ApiAccount,
        sellAccount: ApiAccount,
        expiresAt: Instant,
    ): TradeOrder =
        cmdTraderCreateOrder(
            TradeOrderCreationArgs(
                currencyPair,
                isBuy,
                amount,
                limit,
                stop,
                allOrNothing,
                buyAccount.id,
                sellAccount.id,
                expiresAt,
            )
        )

    /**
     * Looks the order up by its id alone; no other field of the given order is sent.
     */
    suspend fun refreshOrder(tradeOrder: TradeOrder): TradeOrder =
        cmdTraderGetOrder(TraderOrderIdArgs(tradeOrder.id))

    suspend fun updateOrder(tradeOrder: TradeOrder): TradeOrder =
        cmdTraderUpdateOrder(tradeOrder)

    suspend fun removeOrder(tradeOrder: TradeOrder): TradeOrder =
        cmdTraderDeleteOrder(TraderOrderIdArgs(tradeOrder.id))

    /**
     * TradeListOrderArgs takes limit before onlyActive, which differs from this method's parameter
     * order. The defaults ask for up to 50 orders, including inactive ones.
     */
    suspend fun getOrders(
        currencyPair: CurrencyPair,
        beforeId: Long? = null,
        onlyActive: Boolean = false,
        limit: Int = 50
    ): TradeOrders =
        cmdTraderMyOrders(TradeListOrderArgs(currencyPair, beforeId, limit, onlyActive))

    /**
     * Makes a single fetch and does not register with RealtimeChannel, unlike depthOfMarketFlow.
     */
    suspend fun getMarketDepth(currencyPair: CurrencyPair): DepthOfMarket =
        cmdTraderGetDepthOfMarket(currencyPair)
}
