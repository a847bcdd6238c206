/*
 * Keeps one encrypted websocket channel that carries request/response commands and server pushes.
 * The companion's init opens the socket, builds the channel and runs its reader loop in `start`;
 * when an Accept block arrives, the channel completes `_channel`, and callers of `channel()`
 * resume. Commands get increasing ids and are parked as deferred results in a map guarded by
 * `mutex`. Each is encoded with Bossk, encrypted with the session key and sent inside an
 * `AsyncBlock.Data`. The reader decrypts incoming Data, completes the matching deferred or emits a
 * push, and when the socket closes it fails every pending command.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.api.AsyncBlock
import com.lanmemex.uass.shared.api.PayloadBlock
import com.lanmemex.uass.shared.api.PushPayload
import com.lanmemex.uass.shared.trader.CurrencyPair
import io.ktor.client.features.websocket.DefaultClientWebSocketSession
import io.ktor.client.features.websocket.webSocket
import io.ktor.http.cio.websocket.Frame
import io.ktor.http.cio.websocket.send
import kotlin.reflect.typeOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Instant
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.serializer
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossListEncoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.bossk.Bossk
import net.sylerio.mp_logger.LogTag
import net.sylerio.mp_logger.debug
import net.sylerio.mp_logger.warning
import net.sylerio.mp_tools.globalLaunch
import net.sylerio.parsec.ParsecSession
import net.sylerio.unikrypto.SymmetricKey
import net.sylerio.unikrypto.symmetricKeys
import java.util.Arrays

/**
 * Built only by the companion's init, inside the websocket block, so an instance lives as long as
 * that socket session.
 */
internal class RealtimeChannel private constructor(
    private val socket: DefaultClientWebSocketSession,
    private val parsecSession: ParsecSession
) : LogTag("RTCHN") {
    /**
     * These two fields work as a pair: a key is reused only while the packed bytes it was built
     * from are still current.
     */
    private var lastPackedTsk: ByteArray? = null
    private var lastTsk: SymmetricKey? = null

    val tsk: SymmetricKey
        get() {
            // The packed key is read from the parsec session on every access, so a key change
            // takes effect on the next send or decrypt.
            val packed = parsecSession.tSKOrException
            // reuse the cached key while the packed TSK stays the same
            var key = if (lastPackedTsk != null && Arrays.equals(packed, lastPackedTsk)) lastTsk else null
            if (key == null) {
                key = symmetricKeys.create(packed)
                lastTsk = key
                lastPackedTsk = packed
            }
            return key
        }

    /**
     * Guards `lastId` and `deferred`, which are shared by command callers and the reader loop.
     */
    private val mutex = Mutex()
    /**
     * Ids start at 0: the first command is 0, the next is 1, and so on.
     */
    private var lastId = 0
    private val deferred = HashMap<Int, CompletableDeferred<BossStruct?>>()

    /**
     * A default `MutableSharedFlow` keeps no replay or buffer, so pushes arriving with no
     * subscriber are dropped. With subscribers, `emit` suspends the reader loop until each has
     * received the push.
     */
    private val _pushes = MutableSharedFlow<PushPayload>()

    val pushes = _pushes as SharedFlow<PushPayload>

    /**
     * The id is registered and the request sent under the lock. The reader takes the same lock to
     * look up responses, so it cannot miss an id that is still being registered. Awaiting outside
     * the lock lets other commands and responses proceed. The result is null when the response has
     * no result.
     */
    suspend fun rawCommand(cmd: String, args: BossStruct = BossStruct.EMPTY): BossStruct? {
        val d: CompletableDeferred<BossStruct?> = mutex.withLock {
            val id = lastId++
            val d = CompletableDeferred<BossStruct?>()
            deferred[id] = d
            sendPayload(PayloadBlock.Request(id, cmd, args))
            d
        }
        return d.await()
    }

    suspend fun command(cmd: String, vararg args: Pair<String, Any?>) = rawCommand(cmd, BossStruct.from(*args))

    /**
     * Inline and reified, so the argument's serializer is found from its static type at the call
     * site.
     */
    suspend inline fun <reified A> command(cmd: String, args: A) =
        rawCommand(cmd, BossEncoder.encodeToStruct(args))

    @OptIn(ExperimentalSerializationApi::class)
    private suspend fun sendPayload(block: PayloadBlock?) {
        val tsk = tsk
        val writer = Bossk.ByteArrayWriter()
        // A `PayloadBlock` object falls through to the last branch, where its serializer encodes
        // it into a `BossStruct` that is written as a map.
        when (val value: Any? = block) {
            null -> writer.write(null)
            is BossStruct -> writer.write(value as Any?)
            else -> {
                val serializer = EmptySerializersModule.serializer<PayloadBlock>() as SerializationStrategy<Any?>
                when {
                    value is List<*> -> {
                        val target = mutableListOf<Any?>()
                        val encoder = BossListEncoder(target)
                        encoder.encodeSerializableValue(serializer, value)
                        writer.write(target as Any?)
                    }
                    value is String || value is ByteArray || value is Boolean || value is Instant || value is Number ->
                        writer.write(value as Any?)
                    else -> {
                        val target = BossStruct()
                        val encoder = BossEncoder(target)
                        encoder.encodeSerializableValue(serializer, value)
                        writer.write(target.toMap() as Any?)
                    }
                }
            }
        }
        val packed = writer.toByteArray()
        // Only the payload is encrypted; the outer `AsyncBlock` wrapper goes out through
        // `sendBlock` as plain Boss bytes.
        sendBlock(AsyncBlock.Data(encrypted = tsk.etaEncrypt(packed)))
    }

    private suspend fun sendAck() {
        // Raises INTERNAL_ERROR when the session has no id. Otherwise the ack carries the id both
        // in clear and inside encrypted text made with the current key.
        sendBlock(
            AsyncBlock.Ack(
                parsecSession.currentSessionId
                    ?: ErrorCode.INTERNAL_ERROR.raise("parsec session has no ID"),
                encrypted = tsk.etaEncrypt("Session: ${parsecSession.currentSessionId}")
            )
        )
    }

    @OptIn(ExperimentalStdlibApi::class, ExperimentalSerializationApi::class)
    internal suspend fun start(onConnectionStateChanged: suspend (rt: RealtimeChannel?) -> Unit) {
        debug { "websocket connection obtained, handshaking: $socket" }
        // Runs until the incoming channel closes. Blocks are handled one at a time, so a slow push
        // subscriber delays responses as well.
        for (data in socket.incoming) {
            if (data is Frame.Binary) {
                val reader = Bossk.ByteArrayReader(data.data)
                val block = BossDecoder.decodeFrom(typeOf<AsyncBlock>(), reader) as AsyncBlock
                processBlock(block, onConnectionStateChanged)
            } else {
                warning { "ignoring wrong frame type " + data }
            }
        }
        debug { "closing websocket" }
        // Commands still waiting for an answer fail instead of waiting for ever.
        mutex.withLock {
            // Pending commands resume with a CONNECTION_FAILED `ApiException` from `await` in
            // `rawCommand`.
            deferred.values.forEach { it.completeExceptionally(ApiException(ErrorCode.CONNECTION_FAILED, "websocket closed")) }
            deferred.clear()
        }
        // Null tells the callback that this channel is gone.
        onConnectionStateChanged(null)
    }

    @OptIn(ExperimentalStdlibApi::class, ExperimentalSerializationApi::class)
    private suspend fun processBlock(block: AsyncBlock, onConnectionStateChanged: suspend (rt: RealtimeChannel?) -> Unit) {
        // Nack and Ack are both answered with an ack; only Accept hands the channel to the
        // callback.
        when (block) {
            is AsyncBlock.Nack -> sendAck()

            is AsyncBlock.Ack -> sendAck()

            is AsyncBlock.Accept -> {
                debug { "PARSEC WS connection established" }
                onConnectionStateChanged(this)
            }

            is AsyncBlock.Data -> {
                val unpacked = tsk.etaDecrypt(block.encrypted)
                processPayload(BossDecoder.decodeFrom(typeOf<PayloadBlock>(), Bossk.ByteArrayReader(unpacked))
                    as PayloadBlock)
            }
        }
    }

    @OptIn(ExperimentalStdlibApi::class, ExperimentalSerializationApi::class)
    private suspend fun processPayload(payloadBlock: PayloadBlock) {
        when (payloadBlock) {
            is PayloadBlock.Response -> {
                mutex.withLock {
                    // The entry is removed under the lock and completed after it. An unknown or
                    // repeated `toId` finds nothing, and the response is ignored.
                    deferred.remove(payloadBlock.toId)
                }?.complete(payloadBlock.result?.let { bossetData ->
                    BossDecoder.decodeFrom(typeOf<BossStruct?>(),
                        Bossk.ByteArrayReader(bossetData)) as BossStruct?
                })
            }
            is PayloadBlock.Error -> {
                // The server's code and text become the `ApiException` that the waiting
                // `rawCommand` throws.
                mutex.withLock { deferred.remove(payloadBlock.toId) }
                    ?.completeExceptionally(ApiException(payloadBlock.code, payloadBlock.text))
            }
            is PayloadBlock.Push -> {
                // push received
                _pushes.emit(payloadBlock.payload)
            }
            else -> {
                warning { "not supported payload: " + payloadBlock }

            }
        }
    }

    @OptIn(ExperimentalSerializationApi::class)
    private suspend fun sendBlock(block: AsyncBlock?) {
        val writer = Bossk.ByteArrayWriter()
        when (val value: Any? = block) {
            null -> writer.write(null)
            is BossStruct -> writer.write(value as Any?)
            else -> {
                val serializer = EmptySerializersModule.serializer<AsyncBlock>() as SerializationStrategy<Any?>
                when {
                    value is List<*> -> {
                        val target = mutableListOf<Any?>()
                        val encoder = BossListEncoder(target)
                        encoder.encodeSerializableValue(serializer, value)
                        writer.write(target as Any?)
                    }
                    value is String || value is ByteArray || value is Boolean || value is Instant || value is Number ->
                        writer.write(value as Any?)
                    else -> {
                        val target = BossStruct()
                        val encoder = BossEncoder(target)
                        encoder.encodeSerializableValue(serializer, value)
                        writer.write(target.toMap() as Any?)
                    }
                }
            }
        }
        socket.send(writer.toByteArray())
    }

    companion object : LogTag("RTCHN") {
        /**
         * `complete` succeeds only once, so this holds the first accepted channel, and `channel()`
         * suspends until that happens.
         */
        internal var _channel = CompletableDeferred<RealtimeChannel>()

        suspend fun channel(): RealtimeChannel {
            return _channel.await()
                ?: ErrorCode.CONNECTION_FAILED.raise("websocked was not connected")
        }

        /**
         * Guards `subscribedPairs` so that concurrent `watchPair` calls agree on which one sends
         * the command.
         */
        private val access = Mutex()
        private val subscribedPairs = HashSet<String>()
        private var watchingUser = false

        suspend fun subscribeToLogs() {
            channel().rawCommand("Push.Logs.start")
        }

        suspend fun watchPair(cp: CurrencyPair, on: Boolean) {
            // The label is recorded or dropped before the command goes out, so a command is sent only
            // when the requested state differs from the current one.
            if (access.withLock {
                // Example: with an empty set and `on = true`, the test is `false == true`, so the
                // label is added and the command goes out; a second `on = true` gives `true ==
                // true` and sends nothing.
                if( (cp.label in subscribedPairs) == on)
                    false
                else {
                    if (on) subscribedPairs += cp.label else subscribedPairs -= cp.label
                    true
                }
            } ) {
                channel().command("Watch.trader", WatchTraderArgs(cp, on))
            }
        }

        /**
         * Sends only when the requested state differs from the current one. The flag changes after
         * the command returns, so a failing command leaves it as it was.
         */
        suspend fun watchUser(on: Boolean) {
            when {
                !watchingUser && on -> {
                    // Switching on needs a signed-in account, which is checked before anything is
                    // sent.
                    GuestAPI.currentAccount ?: ErrorCode.NOT_SIGNED_IN.raise()
                    channel().command("Watch.user", "on" to on)
                    watchingUser = true
                }
                watchingUser && !on -> {
                    channel().command("Watch.user", "on" to on)
                    watchingUser = false
                }
            }
        }


        suspend fun pushes() = channel().pushes


        /**
         * Runs once, when the companion is first initialized, and connects in the background.
         */
        init {
            globalLaunch {
                val session = GuestAPI.connection.await()
                val url = session.rootConnection.url
                val client = session.rootConnection.client
                val targetUrl = when {
                    url.startsWith("https://") -> "wss" + url.substring(5)
                    url.startsWith("http://") -> "ws" + url.substring(4)
                    else -> throw IllegalArgumentException("unsupported rootUrl to connect websocket: $url")
                }.replace("/p1", "/push1")
                debug { "connecting websocket $targetUrl" }
                // The socket stays open while `start` reads, and closes when that loop returns.
                client.webSocket(targetUrl) {
                    RealtimeChannel(this, session).start {
                        debug { "connection state changed: $it" }
                        // Only a non-null channel, sent on Accept, is published; the null sent on
                        // close is only logged.
                        it?.let { _channel.complete(it) }
                    }
                }
            }
        }
    }

}
