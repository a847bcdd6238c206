package com.lanmemex.uass.realtime

import com.lanmemex.uass.shared.api.PushPayload
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Часть генератора потока системных сообщений. Кидает системные сообщения в поток downstream.
 * @param upstream часть потока
 */
class SystemLogFlow(private val upstream: Flow<PushPayload>): Flow<PushPayload> {

    /**
     * Each collect starts a new collection of upstream and wraps the collector so that only
     * SystemLog payloads reach it.
     */
    override suspend fun collect(collector: FlowCollector<PushPayload>) =
        upstream.collect(SystemLogCollector(collector))
}
