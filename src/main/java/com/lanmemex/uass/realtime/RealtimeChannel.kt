/*
 * Keeps one websocket push connection to the server alive, sends commands encrypted with the
 * session key and delivers server pushes to shared flows in the companion. The companion's
 * maintainer loop builds the socket URL from the guest connection. It creates a new channel for
 * each socket, passing in the previous channel so subscription state carries over, and publishes
 * the channel through a deferred once the server sends Accept. Each channel reads binary frames,
 * answers Ack and Nack handshakes, and matches Response and Error payloads to pending requests by
 * id. When the socket closes, every request still pending fails and the channel reports null.
 */
@file:OptIn(io.ktor.util.InternalAPI::class)

package com.lanmemex.uass.realtime

import com.lanmemex.uass.GuestAPI
import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.api.AsyncBlock
import com.lanmemex.uass.shared.api.PayloadBlock
import com.lanmemex.uass.shared.api.PushPayload
import com.lanmemex.uass.shared.trader.CurrencyPair
import com.lanmemex.uass.shared.trader.StatSampleRate
import io.ktor.client.features.websocket.DefaultClientWebSocketSession
import io.ktor.client.features.websocket.webSocket
import io.ktor.http.cio.websocket.Frame
import io.ktor.http.cio.websocket.close
import io.ktor.http.cio.websocket.send
import io.ktor.util.encodeBase64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.mp_logger.Log
import net.sylerio.mp_logger.LogTag
import net.sylerio.mp_logger.debug
import net.sylerio.mp_logger.exception
import net.sylerio.mp_logger.warning
import net.sylerio.mp_tools.globalLaunch
import net.sylerio.parsec.ParsecSession
import net.sylerio.unikrypto.SymmetricKey
import net.sylerio.unikrypto.symmetricKeys

class RealtimeChannel internal constructor(
	private val socket: DefaultClientWebSocketSession,
	private val parsecSession: ParsecSession,
	oldChannel: RealtimeChannel? = null,
) : LogTag("RTCHN") {

	companion object : LogTag("RTCHN") {

		/**
		 * A new deferred replaces this one after each connection attempt, so channel() callers
		 * wait for the next Accept instead of getting a dead channel.
		 */
		internal var _channel = CompletableDeferred<RealtimeChannel?>()

		suspend fun channel(): RealtimeChannel {
			// The deferred holds null when a socket closed before the server accepted it, which
			// turns into CONNECTION_FAILED here.
			return _channel.await() ?: ErrorCode.CONNECTION_FAILED.raise("websocked was not connected")
		}

		internal val globalPushes = MutableSharedFlow<PushPayload>()

		val pushes: SharedFlow<PushPayload> = globalPushes

		internal val _connected: MutableStateFlow<Boolean> = MutableStateFlow(false)

		val connected: StateFlow<Boolean> = _connected

		/**
		 * Starting the maintainer here means the first use of the companion opens the connection.
		 */
		init {
			setLogLevel(Log.Level.DEBUG)
			globalLaunch {
				maintainConnection()
			}
		}

		@Suppress("UNCHECKED_CAST")
		suspend fun subscribeToLogs(): Flow<PushPayload.SystemLog> {
			channel().subscribeToLogs()
			// The unchecked cast holds because the filter lets through only SystemLog items.
			return globalPushes.filter { it is PushPayload.SystemLog } as Flow<PushPayload.SystemLog>
		}


		suspend fun watchPair(cp: CurrencyPair, on: Boolean) {
			channel().watchPair(cp, on)
		}

		/**
		 * The !! throws if the server answers this command with a null result.
		 */
		suspend fun getLastStick(cp: CurrencyPair, statSampleRate: StatSampleRate): PushPayload.JumpingCandleStick {
			return BossDecoder.decodeFrom(
				channel().command("Watch.trader.getLastStick", WatchTraderLastStickArgs(cp, statSampleRate))!!
			)
		}

		suspend fun watchUser(on: Boolean) {
			channel().watchUser(on)
		}

		suspend fun accountsFlow(): Flow<PushPayload.AccountChanged> {
			// most likely already opened, but call it anyway
			watchUser(true)
			return flow<PushPayload.AccountChanged> {
				pushes.collect {
					if( it is PushPayload.AccountChanged )
						emit(it)
				}
			}
		}


		/**
		 * Loops until the coroutine is cancelled: each pass opens one socket and blocks until it
		 * closes, then reconnects at once, or after one second if it failed.
		 */
		private suspend fun maintainConnection() {
			var stop = false
			var lastChannel: RealtimeChannel? = null
			debug { "starting connection maintainer" }
			while (!stop) {
				try {
					try {

						debug { "trying connecting push channel" }

						val session = GuestAPI.connection.await()
						val rootConnection = session.rootConnection

						val rootUrl = rootConnection.url.let {
							when {
								it.startsWith("https://") -> "wss" + it.substring(5)
								it.startsWith("http://") -> "ws" + it.substring(4)
								else -> throw IllegalArgumentException("unsupported rootUrl to connect websocket: $it")
							}
						}
						val url = rootUrl.replace("/p1", "/push1")
						debug { "webscoket url is: $url" }
						rootConnection.client.webSocket(url) {
							// Passing the previous channel lets the new one take over its pair,
							// user and log subscriptions.
							RealtimeChannel(this, session, lastChannel).run {
								lastChannel = this
								start {
									_channel.complete(it)
									_connected.value = (it != null)
								}
							}
						}
					} catch (x: CancellationException) {
						// On the JVM this is also the coroutine cancellation exception, so
						// cancelling the maintainer ends the loop instead of retrying.
						warning { "websocket connection canceled, terminating service" }
						stop = true
					} catch (t: Throwable) {
						exception { "websocket connection error: ${t.message}" }
						delay(1000)
						debug { "retrying websocket connection" }
					}
				} finally {
					_connected.value = false
					// A deferred that is still pending is kept, so callers already waiting on it
					// get the next channel.
					if (_channel.isCompleted) _channel = CompletableDeferred()
				}
			}
		}

	}

	private var lastTsk: SymmetricKey? = null
	private var lastPackedTsk: ByteArray? = null

	/**
	 * Builds a key only when the packed session key bytes differ from the last ones seen, and
	 * otherwise reuses the cached key.
	 */
	val tsk: SymmetricKey
		get() {
			// we access too often and packing can wastefully have performance, optimize using simple compare:
			val packed = parsecSession.getTSKOrException()
			val t = if( packed.contentEquals(lastPackedTsk) ) lastTsk else null
			return t ?: symmetricKeys.create(packed).also {
				lastTsk = it
				lastPackedTsk = packed
			}

		}

	private val access = Mutex()

	private var lastId: Int = 0

	/**
	 * Requests still waiting for an answer, keyed by request id; guarded by access.
	 */
	private val deferred = HashMap<Int, CompletableDeferred<ByteArray?>>()

	/**
	 * Completed on the server's Accept; rawCommand sends nothing before then.
	 */
	internal val commandsReady = CompletableDeferred<Boolean>()

	suspend fun rawCommand(cmd: String, args: BossStruct = BossStruct.EMPTY): ByteArray? {
		val ready = commandsReady.await()
		debug { "commands channel ready: ${commandsReady.isCompleted}" }
		debug { "commands ready result: $ready" }
		val result = access.withLock {
			// Ids count up from 0 for each new channel, so an answer is matched only within the
			// socket that sent the request.
			val id = lastId++
			CompletableDeferred<ByteArray?>().also { result ->
				deferred[id] = result
				sendPayload(PayloadBlock.Request(id, cmd, args))
			}
		}
		// we should not block that at lock above to not make lock time too large so:
		// in case we could not send, ff won't happen
		return result.await()
	}

	suspend fun command(cmd: String, vararg args: Pair<String, Any?>): ByteArray? = rawCommand(cmd, BossStruct.from(*args))

	suspend inline fun <reified A> command(cmd: String, args: A ): ByteArray? {
		return rawCommand(cmd, BossEncoder.encodeToStruct(args))
	}


	private val _pushes = MutableSharedFlow<PushPayload>()

	private suspend fun sendPayload(payloadBlock: PayloadBlock) {
		// Every request payload is encrypted with the current session key before it is wrapped as
		// a Data block.
		sendBlock(AsyncBlock.Data(tsk.etaEncrypt(BossEncoder.encode(payloadBlock))))
	}

	private suspend fun sendAck() {
		// Raises INTERNAL_ERROR when the parsec session has no id.
		sendBlock(AsyncBlock.Ack(
			parsecSession.currentSessionId ?: ErrorCode.INTERNAL_ERROR.raise("parsec session has no ID"),
			tsk.etaEncrypt("Session: ${parsecSession.currentSessionId}")
		))
	}

	private val forwarding: Job

	init {
		setLogLevel(Log.Level.DEBUG)
		forwarding = globalLaunch {
			// Each channel forwards its pushes into the shared companion flow until it closes, so
			// collectors of pushes keep receiving after reconnects.
			_pushes.collect(globalPushes)
		}
	}

	/**
	 * The previous channel's map object itself is reused, so pair managers survive reconnects.
	 */
	private val smPairs: MutableMap<String, SubscriptionManager> = oldChannel?.smPairs ?: mutableMapOf<String, SubscriptionManager>()

	/**
	 * The user and log managers receive the previous channel's manager together with the command
	 * that each one sends.
	 */
	private val smUser: SubscriptionManager = SubscriptionManager(
		"user",
		oldChannel?.smUser
	) { on ->
		command("Watch.user", "on" to on)
	}

	private val smLogs: SubscriptionManager = SubscriptionManager(
		"logs",
		oldChannel?.smLogs
	) { _ ->
		rawCommand("Push.Logs.start")
	}

	/**
	 * Runs until the socket's incoming channel closes and reports state changes through the
	 * callback: this channel on Accept, null at the end.
	 */
	internal suspend fun start(onConnectionStateChanged: suspend (RealtimeChannel?) -> Unit) {

		debug { "websocket connection obtained, handshaking: $socket" }
		for (frame in socket.incoming) {
			when (frame) {
				is Frame.Binary -> {
					processBlock(
						BossDecoder.decodeFrom<AsyncBlock>(frame.data),
						onConnectionStateChanged
					)
				}
				else -> {
					warning { "unhandled frame: $frame" }
				}
			}
		}
		debug {
			"incoming loop exit"
		}
		// Commands still waiting for an answer fail instead of waiting for ever.
		access.withLock {
			deferred.values.forEach { it.completeExceptionally(ApiException(ErrorCode.CONNECTION_FAILED, "websocket closed")) }
			deferred.clear()
		}
		// Stops forwarding this channel's pushes into the shared companion flow.
		forwarding.cancel()
		// Reporting null completes a still-pending channel deferred with null and sets connected
		// to false.
		onConnectionStateChanged(null)
	}

	private suspend fun processBlock(block: AsyncBlock, onConnectionStateChanged: suspend (RealtimeChannel?) -> Unit) {
		when (block) {
			is AsyncBlock.Ack,
			is AsyncBlock.Nack -> {
				// Both Ack and Nack get an Ack reply that carries the session id and that id
				// encrypted as text.
				sendAck()
			}
			is AsyncBlock.Accept -> {
				debug { "connection accepted" }
				onConnectionStateChanged(this@RealtimeChannel)
				debug { "mark ready" }
				commandsReady.complete(true)
			}
			is AsyncBlock.Data -> {
				// If decryption fails, the socket is closed, which ends the incoming loop in
				// start.
				val decryptedData = runCatching {
					tsk.etaDecrypt(block.encrypted)
				}.getOrElse {
					warning { "failed to decrypt incoming data. terminating" }
					socket.close()
					return
				}
				// A payload that cannot be decoded is dropped with a log entry, and the connection
				// stays open.
				val p = runCatching {
					BossDecoder.decodeFrom<PayloadBlock>(decryptedData)
				}.getOrElse {
					warning { "payload failed deserialize" }
					debug { decryptedData.encodeBase64() }
					return
				}
				// Errors while handling a payload are only logged, so one bad payload does not end
				// the read loop.
				runCatching {
					processPayload(p)
				}.getOrElse {
					exception { "payload processing failed: $it" }
				}
			}
		}
	}

	private suspend fun processPayload(block: PayloadBlock) {
		when (block) {
			is PayloadBlock.Response -> {
				val d = access.withLock {
					deferred.remove(block.toId)
				}
				// An answer for an unknown or already-removed id finds nothing and is ignored.
				d?.complete(block.result)
			}
			is PayloadBlock.Error -> {
				access.withLock { deferred.remove(block.toId) }?.completeExceptionally(ApiException(block.code, block.text))
			}
			is PayloadBlock.Push -> {
				_pushes.emit(block.payload)
			}
			else -> {
				warning { "we can process only responses and pushes now, skipping $block" }
			}
		}
	}

	suspend fun watchPair(cp: CurrencyPair, on: Boolean) {
		val sm = access.withLock {
			// There is one manager per pair label; its handler goes through channel(), so after a
			// reconnect it uses the current channel.
			smPairs.getOrPut(cp.label) {
				SubscriptionManager(cp.label) { on ->
					channel().command("Watch.pair", "pair" to cp.label, "on" to on)
				}
			}
		}
		// Outside the lock: the handler's rawCommand takes it too.
		sm.subscribe(on)
	}

	suspend fun watchUser(on: Boolean) {
		smUser.subscribe(on)
	}

	suspend fun subscribeToLogs() {
		smLogs.subscribe()
	}

	private suspend fun sendBlock(block: AsyncBlock) {
		// Blocks are sent as binary frames, the only frame type that start decodes.
		socket.send(BossEncoder.encode(block))
	}

}
