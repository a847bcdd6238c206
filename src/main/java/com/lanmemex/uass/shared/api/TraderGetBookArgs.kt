package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.trader.CurrencyPair
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/** Arguments for requesting the order book of a currency pair. */
@Serializable
data class TraderGetBookArgs(val currencyPair: CurrencyPair,
                             @Serializable(with = InstantIso8601Serializer::class) val lastKnownAt: Instant?)
