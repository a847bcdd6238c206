package com.lanmemex.uass.realtime

import io.ktor.client.features.websocket.DefaultClientWebSocketSession
import kotlin.jvm.internal.Ref
import net.sylerio.mp_logger.debug
import net.sylerio.parsec.ParsecSession

/**
 * Часть функции {@link RealtimeChannel#maintainConnection}. Подключает сессию websocket
 * и регистрирует сессию PARSEC. Один из блоков, запущенный функцией #maintainConnection.
 * Приостанавливается, пока работает запущенный channel.
 * @param session сессия PARSEC, которую нужно зарегистрировать на ws соединении.
 * @param channelRef ссылка для хранения экземпляра класса канала RealtimeChannel.
 * Новый экземпляр создается всегда; предыдущий, если он есть, передается ему.
 */
internal suspend inline fun DefaultClientWebSocketSession.maintainConnectionSession(
    session: ParsecSession,
    channelRef: Ref.ObjectRef<RealtimeChannel?>,
) {
    if (channelRef.element == null) {
        RealtimeChannel.debug { "creating new channel" }
    } else {
        RealtimeChannel.debug { "reconnecting existing channel" }
    }
    // The previous channel, if any, is handed to the new one before the ref is overwritten, so the
    // ref always ends up holding the newest channel.
    channelRef.element = RealtimeChannel(
        this,
        session,
        channelRef.element,
    )
    channelRef.element?.run {
        // start suspends while the channel runs. A null state marks the channel disconnected and
        // does not complete _channel.
        start {
            RealtimeChannel.debug { "WS inner connection state changed: $it" }
            if (it != null) RealtimeChannel._channel.complete(it)
            RealtimeChannel._connected.value = (it != null)
        }
    }
    // Reached only after start returns.
    RealtimeChannel.debug { "Socket is closed" }
}
