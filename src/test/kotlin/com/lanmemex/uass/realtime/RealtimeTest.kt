/*
 * Tests the realtime channel against the test service. It covers account pushes after a transfer,
 * log subscriptions and last candle sticks across a dropped socket, pair watches that decide which
 * depth-of-market pushes arrive, and failed commands answered with error codes. The listening
 * helper starts a background collector and returns only once the global push flow has gained a
 * subscriber. Each test can therefore start its server action right after listening returns
 * without losing the push it waits for.
 */
package com.lanmemex.uass.realtime

import com.lanmemex.uass.GuestAPI
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.api.PushPayload.DepthOfMarketChanged
import com.lanmemex.uass.shared.trader.CurrencyPair
import com.lanmemex.uass.shared.trader.StatSampleRate
import com.lanmemex.uass.shared.trader.Trader
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.datetime.Clock
import net.sylerio.mptools.bd
import standin.TestService
import standin.dropSockets
import standin.timed
import standin.code

/** The first item of [flow] that passes [until], collected in the background from when its collector gets the pushes. */
internal suspend fun <T> CoroutineScope.listening(flow: Flow<T>, until: (T) -> Boolean): Deferred<T> {
    // The subscriber count is read before the collector starts, so the wait below can tell when
    // this collector has joined; without it, a push sent right after the call could go out before
    // anyone is collecting.
    val subscribers = RealtimeChannel.globalPushes.subscriptionCount
    val before = subscribers.value
    // The collection runs in async, and the returned Deferred is handed back only after the count
    // rises above its earlier value.
    return async { flow.first(until) }.also { subscribers.first { it > before } }
}

class RealtimeTest {

    @Test
    fun accountPushes() = timed {
        val u = TestService.newUser("rt")
        val usd = GuestAPI.currencyWithCode("USD")
        u.testImport(usd, 10.bd)
        val from = u.defaultAccoutnFor(usd)!!
        val to = u.createAccount(usd, "spare")
        // The collector is in place before the transfer and keeps only the change to the new
        // account, skipping the change to the source account.
        val changed = listening(u.accountsFlow()) { it.apiAccount.id == to.id }
        RealtimeChannel.watchUser(true) // watching again keeps the pushes on
        u.transferToMyAccount(from, to, 4.bd)
        // The source account held 10 after the import, so moving 4 leaves the new account with a
        // balance of exactly 4.
        assertEquals(4.bd, changed.await().apiAccount.balance)
    }

    @Test
    fun logsAndLastStickAcrossReconnect() = timed {
        TestService.connect()
        val pair = Trader.currencyPair("BTC/USD")!!
        val logs = listening(RealtimeChannel.subscribeToLogs()) { it.entry.message == "Trader.getDepthOfMarket" }
        Trader.getMarketDepth(pair)
        logs.await()

        // Keeps the current channel object so the loop below can tell when a new channel has
        // replaced it after the sockets drop.
        val old = RealtimeChannel.channel()
        TestService.service.dropSockets()
        while (RealtimeChannel.channel() === old) delay(20)
        // Waits for the new channel to report connected, so getLastStick and the new log
        // subscription run on the reconnected channel.
        RealtimeChannel.connected.first { it }
        val stick = RealtimeChannel.getLastStick(pair, StatSampleRate.HOUR)
        // The last hourly stick must start at the hour that contains now; at 10:15:30, for
        // example, it starts at 10:00.
        assertEquals(StatSampleRate.HOUR.timeUnit.periodContaining(Clock.System.now()).startsAt, stick.startsAt)
        val again = listening(RealtimeChannel.subscribeToLogs()) { it.entry.message == "Trader.getDepthOfMarket" }
        Trader.getMarketDepth(pair)
        again.await()
    }

    @Test
    fun pairPushesFollowTheWatch() = timed {
        val u = TestService.newUser("wp")
        val (eur, eth) = listOf("EUR/USD", "ETH/USD").map { Trader.currencyPair(it)!! }
        val usd = u.createAccount(eur.quote, "usd")
        // Each pair gets a selling account in its base currency, named by the base code, and both
        // sells pay into the one USD account.
        val sellers = listOf(eur, eth).associateWith { u.createAccount(it.base, it.base.code) }
        suspend fun sell(pair: CurrencyPair) =
            Trader.createOrder(pair, false, 1.bd, 500.bd, null, false, sellers.getValue(pair), usd, Clock.System.now() + 1.days)
        suspend fun nextDepth() = listening(RealtimeChannel.pushes) { it is DepthOfMarketChanged }
        RealtimeChannel.watchPair(eth, true)
        // Unwatching a pair that is not watched comes first. The later assertions show it does not
        // cancel either of the two watches that follow, because one unwatch still leaves the
        // pushes on.
        RealtimeChannel.watchPair(eur, false)
        RealtimeChannel.watchPair(eur, true)
        RealtimeChannel.watchPair(eur, true)
        // one of the two watches ends: the pushes go on
        RealtimeChannel.watchPair(eur, false)
        val first = nextDepth()
        sell(eur)
        // Only EUR/USD has been sold so far, so the first depth change pushed must be for that
        // pair.
        assertEquals(eur.label, (first.await() as DepthOfMarketChanged).depthOfMarket.currencyPair.label)
        // This second unwatch ends the last EUR/USD watch. The EUR/USD sale below must then push
        // nothing, and the next depth change to arrive is the ETH/USD one.
        RealtimeChannel.watchPair(eur, false)
        val next = nextDepth()
        sell(eur)
        sell(eth)
        assertEquals(eth.label, (next.await() as DepthOfMarketChanged).depthOfMarket.currencyPair.label)
    }

    @Test
    fun failedCommandsAnswerTheirCallers() = timed {
        TestService.connect()
        val old = RealtimeChannel.channel()
        // An unknown command is answered with an error on the same channel, which stays open.
        assertEquals(ErrorCode.UNKNOWN_COMMAND, code { old.command("No.such.command") })
        // the stand-in drops the socket, without an answer, on a request it can't read
        assertEquals(ErrorCode.CONNECTION_FAILED, code { old.command("Watch.user") })
        // Waits until the dropped channel is replaced, so later tests start on a live connection.
        while (RealtimeChannel.channel() === old) delay(20)
    }
}
