package com.lanmemex.uass.realtime

import com.lanmemex.uass.shared.api.PushPayload
import kotlinx.coroutines.flow.FlowCollector

/**
 * Генератор потока системных сообщений. Пропускает только PushPayload.SystemLog.
 * @param downstream последнее звено, в которое кидает сообщения. Остальные сообщения
 * проигнорируются
 */
class SystemLogCollector(private val downstream: FlowCollector<PushPayload>)
    : FlowCollector<PushPayload> {

    /**
     * Payloads other than SystemLog are dropped without emitting. A SystemLog suspends for as long
     * as downstream.emit does.
     */
    override suspend fun emit(value: PushPayload)
        = when (value) {
            is PushPayload.SystemLog -> downstream.emit(value)
            else -> {}
        }
}
