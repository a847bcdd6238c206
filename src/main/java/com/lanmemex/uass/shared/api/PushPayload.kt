/*
 * Defines the kinds of message that can be pushed, as one sealed hierarchy, so a polymorphic
 * kotlinx serializer can tag each message with its serial name and decode it back to the matching
 * subclass. No subclass passes createdAt, so it takes the base default, the time at construction.
 * Each subclass carries just the object that changed.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.ApiOperation
import com.lanmemex.uass.shared.trader.CandleStick
import com.lanmemex.uass.shared.trader.DepthOfMarket
import com.lanmemex.uass.shared.trader.StatSampleRate
import com.lanmemex.uass.shared.trader.TradeOrder
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.sylerio.mp_logger.LogEntry
import net.sylerio.mptools.Now

/**
 * Push payload; its subclasses are serialized polymorphically by their serial names.
 */
@Serializable
sealed class PushPayload(
    /**
     * Time the payload was created, defaults to the current time.
     */
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant = Now()
) {
    /**
     * Tagged "acc"; operation is nullable, so an account change may arrive with no operation
     * attached.
     */
    @Serializable
    @SerialName("acc")
    class AccountChanged(
        val apiAccount: ApiAccount,
        val operation: ApiOperation?
    ) : PushPayload()

    @Serializable
    @SerialName("trord")
    class TraderOrderChanged(
        val order: TradeOrder
    ) : PushPayload()

    @Serializable
    @SerialName("dom")
    class DepthOfMarketChanged(
        val depthOfMarket: DepthOfMarket
    ) : PushPayload()

    /**
     * Tagged "jcan"; startsAt is written as an ISO-8601 string, like createdAt.
     */
    @Serializable
    @SerialName("jcan")
    class JumpingCandleStick(
        val currencyPairLabel: String,
        val sampleRate: StatSampleRate,
        @Serializable(with = InstantIso8601Serializer::class)
        val startsAt: Instant,
        val candleStick: CandleStick
    ) : PushPayload()

    @Serializable
    class SystemLog(val entry: LogEntry) : PushPayload()

}
