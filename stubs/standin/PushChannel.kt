// Stand-in for the accounts-and-exchange service: its realtime push channel at /push1.
package standin

import com.lanmemex.uass.realtime.WatchTraderLastStickArgs
import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.api.AsyncBlock
import com.lanmemex.uass.shared.api.PayloadBlock
import com.lanmemex.uass.shared.api.PushPayload
import io.ktor.http.cio.websocket.CloseReason
import io.ktor.http.cio.websocket.Frame
import io.ktor.http.cio.websocket.close
import io.ktor.http.cio.websocket.readBytes
import io.ktor.routing.Route
import io.ktor.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.webSocket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.mp_logger.Log
import net.sylerio.mp_logger.LogEntry
import net.sylerio.parsec.required
import net.sylerio.unikrypto.symmetricKeys

/** What a session watches; kept by session id, so it outlives a dropped socket. */
class Watches {
    @Volatile var user = false
    @Volatile var logs = false
    val pairs: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

/** An open push socket: [session] once accepted; payloads leave in order through [queue], encrypted with its TSK. */
class PushSocket(val ws: DefaultWebSocketServerSession) {
    @Volatile var session: Session? = null
    val queue = Channel<PayloadBlock>(Channel.UNLIMITED)
}

private suspend fun DefaultWebSocketServerSession.sendBlock(block: AsyncBlock) =
    send(Frame.Binary(true, BossEncoder.encode<AsyncBlock>(block)))

fun Route.pushChannel(service: ServiceStandIn) {
    webSocket("/push1") {
        val socket = PushSocket(this)
        val sender = launch {
            for (p in socket.queue) {
                val key = symmetricKeys.create(socket.session?.tsk ?: break)
                sendBlock(AsyncBlock.Data(key.etaEncrypt(BossEncoder.encode(p))))
            }
        }
        service.data.sockets += socket
        try {
            sendBlock(AsyncBlock.Nack)
            for (frame in incoming) {
                if (frame !is Frame.Binary) continue
                when (val block = BossDecoder.decodeFrom<AsyncBlock>(frame.readBytes())) {
                    is AsyncBlock.Ack -> {
                        // The credentials are "Session: <id>" encrypted with the session's TSK.
                        val session = service.sessions[block.sessionId]
                        val text = session?.tsk?.let {
                            runCatching { symmetricKeys.create(it).etaDecrypt(block.encryptedCredentials).decodeToString() }.getOrNull()
                        }
                        if (text != "Session: ${block.sessionId}")
                            return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "bad credentials"))
                        sendBlock(AsyncBlock.Accept)
                        socket.session = session
                    }
                    is AsyncBlock.Data -> {
                        val session = socket.session ?: break
                        val payload = runCatching {
                            BossDecoder.decodeFrom<PayloadBlock>(symmetricKeys.create(session.tsk!!).etaDecrypt(block.encrypted))
                        }.getOrNull() ?: break
                        if (payload is PayloadBlock.Request) socket.queue.trySend(service.serve(session, payload))
                    }
                    else -> break
                }
            }
        } finally {
            service.data.sockets -= socket
            sender.cancel()
        }
    }
}

/** Carry out a request of the channel: the watches of [session] and the last stick of a pair. */
private fun ServiceStandIn.serve(session: Session, rq: PayloadBlock.Request): PayloadBlock = try {
    serviceLog("realtime ${rq.cmd}")
    val w = data.watches.getOrPut(session.id) { Watches() }
    fun pair(label: String) = data.pairs.firstOrNull { it.label == label } ?: ApiException.invalidParameter("unknown pair $label")
    var result: ByteArray? = null
    when (rq.cmd) {
        "Watch.user" -> w.user = rq.args.required("on")
        "Watch.pair" -> pair(rq.args.required("pair")).label.let { if (rq.args.required("on")) w.pairs += it else w.pairs -= it }
        "Push.Logs.start" -> w.logs = true
        "Watch.trader.getLastStick" -> {
            val a = BossDecoder.decodeFrom<WatchTraderLastStickArgs>(rq.args)
            val label = pair(a.currencyPair.label).label
            val period = a.statSampleRate.timeUnit.periodContaining(Clock.System.now())
            result = BossEncoder.encode(PushPayload.JumpingCandleStick(label, a.statSampleRate, period.startsAt, stick(label, period)))
        }
        else -> ApiException.invalidCommand(rq.cmd)
    }
    PayloadBlock.Response(rq.id, result)
} catch (e: ApiException) {
    PayloadBlock.Error(rq.id, e.code, e.text)
}

private fun ServiceStandIn.push(payload: PushPayload, to: (Session, Watches) -> Boolean) = data.sockets.forEach { s ->
    val session = s.session ?: return@forEach
    if (to(session, data.watches[session.id] ?: return@forEach)) s.queue.trySend(PayloadBlock.Push(payload))
}

/** Push [payload] to the channels of [user]'s sessions that watch the user. */
fun ServiceStandIn.pushToUser(user: User, payload: PushPayload) = push(payload) { s, w -> w.user && s.user?.id == user.id }

/** Push [payload] to the channels that watch the currency pair [label]. */
fun ServiceStandIn.pushToPair(label: String, payload: PushPayload) = push(payload) { _, w -> label in w.pairs }

/** Log [message] as a service entry, pushed to the channels that asked for logs. */
fun ServiceStandIn.serviceLog(message: String) =
    push(PushPayload.SystemLog(LogEntry(Log.Level.INFO, "SERVICE", message))) { _, w -> w.logs }

/** Close every push socket, as a service dropping its connections would. */
fun ServiceStandIn.dropSockets() = data.sockets.forEach { s ->
    s.ws.launch { s.ws.close(CloseReason(CloseReason.Codes.GOING_AWAY, "dropped")) }
}
