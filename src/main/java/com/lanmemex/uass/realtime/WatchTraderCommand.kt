package com.lanmemex.uass.realtime

import com.lanmemex.uass.shared.trader.CurrencyPair

import kotlin.reflect.typeOf

import net.sylerio.boss_serialization_mp.BossEncoder

private class WatchTraderCommand(private val cp: CurrencyPair, private val on: Boolean) : suspend (Boolean)->Unit {
    @OptIn(ExperimentalStdlibApi::class)
    override suspend operator fun invoke(value: Boolean) {
        val channel = RealtimeChannel.channel()
        // typeOf needs the experimental stdlib opt-in; the struct carries cp and the invocation's
        // value as WatchTraderArgs.
        val struct = BossEncoder.encodeToStruct(typeOf<WatchTraderArgs>(), WatchTraderArgs(cp, value))
        channel.rawCommand("Watch.trader", struct)
    }
}
