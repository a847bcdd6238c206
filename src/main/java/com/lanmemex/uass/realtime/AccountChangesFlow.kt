package com.lanmemex.uass.realtime

import com.lanmemex.uass.shared.api.PushPayload
import kotlinx.coroutines.flow.FlowCollector

/**
 * Часть генератора потока изменений аккаунта. Кидает изменения в приемник-получатель.
 * Из push сообщений от сервера принимаются только записи типа
 * PushPayload.AccountChanged. Остальные сообщения проигнорируются
 */
internal suspend fun FlowCollector<PushPayload.AccountChanged>.collectAccountChanges() {
    // Suspends for as long as globalPushes is collected; every payload other than AccountChanged
    // is dropped without emitting.
    RealtimeChannel.globalPushes
        .collect {
            when (it) {
                is PushPayload.AccountChanged -> emit(it)
                else -> {
                }
            }
        }
}
