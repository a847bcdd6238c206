package net.sylerio.parsec

import com.lanmemex.uass.shared.ApiException
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Instant
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.boss_serialization_mp.KVBinaryStorage
import net.sylerio.boss_serialization_mp.KVStorage
import net.sylerio.boss_serialization_mp.MemoryKVBinaryStorage
import net.sylerio.boss_serialization_mp.optStored
import net.sylerio.boss_serialization_mp.stored
import net.sylerio.bossk.Bossk
import net.sylerio.mp_logger.LogTag
import net.sylerio.mp_logger.Loggable
import net.sylerio.mp_logger.debug
import net.sylerio.mp_logger.exception
import net.sylerio.mp_logger.warning
import net.sylerio.unikrypto.KeyIdentity
import net.sylerio.unikrypto.PrivateKey
import net.sylerio.unikrypto.SignedRecord
import net.sylerio.unikrypto.SymmetricKey
import net.sylerio.unikrypto.asymmetricKeys

/**
 * Represents a session of a client to Parsec service.
 *
 * Session blocks the communication while it is not ready (no valid TSK is set up to interact with the
 * service). It establishes connection, generates TSK and sets up it. If in doubt it uses new SCK to create
 * new TSK.
 */
class ParsecSession(builderCallback: ParsecSession.Builder.()->Unit) : ParsecConnection, Loggable by LogTag("PARS") {

    class Builder {
        /**
         * Default storage is memory storage, but could be for persistence
         */
        var storage: KVBinaryStorage = MemoryKVBinaryStorage()

        var testMode = false

        /**
         * The key length used when generating new SCK keys. Defaults to 4096.
         */
        var keyStrength = 4096

        /**
         * Parsec service root URL, if given, [rootConnection] should not be set
         */
        var url: String? = null

        /**
         * Rot Connection if instantiated by somebody else. Either this ot [url] should be set
         * with its parameters, not both!
         */
        var rootConnection: RootConnection? = null

        /**
         * If set, [serviceIds] must be null! specify the delegate to obtain current list of
         * service instances keyIds.
         */
        var idProvider: ServiceIdProvider? = null
        /**
         * if set, [idProvider] should be null! provide the list of keyIds known to be safe
         * to use with this service. When set, static list of service ids is used.
         */
        var serviceIds: List<KeyIdentity>? = null
    }

    private val builder: Builder = Builder().also(builderCallback)
    private val storage = KVStorage(builder.storage)

    /**
     * Temporary Session Key, signed record. Used repeatedly to sign service calls along with the
     * [sessionId] and/or directly to encrypt-decrypt, until the key expires.
     */
    var TSK: ByteArray? by storage.optStored<ByteArray>(".p1.TSK")
        private set

    /**
     * Retrieve TSK or throw *IllegalStateException* if not yet negotiated
     */
    fun getTSKOrException(): ByteArray = TSK ?: throw IllegalStateException("TSK is not negotiated")

    private var SCK by storage.optStored<PrivateKey>(".p1.SCK")

    private var sessionId: String? by storage.stored(".p1.SID")

    var sckGenerationsCount = 0
        private set

    var tskGenerationCount = 0
        private set

    var sessionExpiresAt: Instant? = null
        private set

    val connectedState = MutableStateFlow(false)

    /**
     * If current endpoint session already exists
     */
    private var sessionEndpoint = CompletableDeferred<Endpoint>()

    private val keyStrength: Int
        get() = builder.keyStrength

    private val testMode: Boolean
        get() = builder.testMode

    /**
     * Root connection establishing service: accepts commands _without_ session id which should not be
     * marked with TSK in their meta. use its results to look to endpoints for the services.
     */
    internal val rootConnection: RootConnection = builder.let { b ->
        b.url?.let {
            if (b.rootConnection != null) throw IllegalArgumentException("allowed either url or rootConnection, not both")
            RootConnection(it)
        } ?:
            b.rootConnection ?: throw IllegalArgumentException("parsec session builder MUST provide either rootConnection or url")
    }

    private val serviceIds: ServiceIdProvider = builder.idProvider ?: run {
        val ids = builder.serviceIds ?: throw IllegalArgumentException("required either idProvider or keyIds")
        object : ServiceIdProvider {
            override val keyIds = ids
        }
    }

    private suspend fun connect(): Endpoint {
        debug { "connecting" }
        while (true)
            try {
                debug { "checking stored TSK" }
                TSK?.let { tsk ->
                    debug { "TSK found, checking session id" }
                    sessionId.also { sid ->
                        if (sid == null) {
                            debug { "no session id for the stored TSK" }
                            debug { "resetting TSK" }
                            TSK = null
                        } else {
                            val ep = Endpoint(rootConnection, tsk, sid)
                            try {
                                val info = ep.call("getSessionInfo")
                                debug { "session established ($sessionId): info: $info" }
                                sessionExpiresAt = info["expiresAt"] as? Instant
                                connectedState.value = true
                                return ep
                            } catch (e: ParsecRemoteException) {
                                debug { "stored session is not accepted: $e" }
                                debug { "resetting TSK" }
                                TSK = null
                            } catch (e: Exception) {
                                debug { "unexpected error while checking the session" }
                                throw e
                            }
                        }
                    }
                }

                debug { "starting new session" }
                // case for just started session with no TSK. We don't need to call 'connect' again as well:
                return startSession()
            } catch (e: Exception) {
                e.printStackTrace()
                debug { "failed to establish the connection: $e" }
                delay(5000)
            }
    }

    /**
     * Start parsec session and return its endpoint. If it fails due to SCK being lost/invalid,
     * it automatically restarts itself with new SCK.
     */
    suspend fun startSession(): Endpoint {
        SCK?.also { return connectWithSCK() }
        return generateNewSCK()
    }

    suspend fun connectWithSCK(attempt: Int = 1): Endpoint {
        try {
            debug { "creating TSK for $sessionId" }
            val clientNonce = Random.nextBytes(32)
            val packed = SignedRecord.pack(
                SCK ?: fatal("SCK must be set by now"),
                "clientNonce" to clientNonce,
                "sessionId" to (sessionId ?: fatal("sression ID should exist")),
                "knownServiceKeys" to serviceIds.keyIds.map { it.id },
            )
            // ask the service to create TSK with our SCK
            val result = rootConnection.call(
                "createTSK",
                "signedRecord" to packed
            )
            val signedEncryptedResult = result.getByteArray("signedEncryptedResult") ?: fatal("invalid createTSK answer")

            val sr = SignedRecord.unpack(signedEncryptedResult)
            // we check the answer and create a session if it is ok
            val returnedClientNonce = sr.payload.getByteArray("clientNonce")
            if (!(clientNonce contentEquals returnedClientNonce))
                throw ParsecAuthenticationException("invalid nonce")

            tskGenerationCount++
            serviceIds.keyIds.forEach {
                if (sr.publicKey.id == it) {
                    val createResult = BossDecoder.decodeFrom<CreateTSKResult>(sr.payload)
                    debug { "found a valid service key address, connection is approved, SCK: ${SCK?.publicKey?.id}" }
                    (SCK ?: fatal("SCK must be set")).etaDecrypt(createResult.encryptedResult)
                        ?.also { payload ->
                            BossDecoder.decodeFrom<TSKResultPayload>(Bossk.ByteArrayReader(payload))?.also { pr ->
                                TSK = pr.TSK
                                sessionExpiresAt = pr.sessionExpiresAt
                                debug { "got a TSK, restarting session for it. Expiration (ignored) is ${sessionExpiresAt}"}
                                return connect()
                            }
                        }
                    fatal("SCK must be set")
                }
            }
            if (attempt >= 3)
                throw ParsecAuthenticationException("no suitable service key found")
            debug { "no known service key found (attempt $attempt), refreshing service keys" }
            // not found it: refresh keys and retry
            serviceIds.refresh()
            // and retry with the same SCK:
            return connectWithSCK(attempt + 1)
        } catch (e: ParsecRemoteException) {
            debug { "service rejected our SCK->TSK request: ${e.message}, resetting SCK" }
            SCK = null
            return generateNewSCK()
        }
    }

    private suspend fun generateNewSCK(): Endpoint {
        SCK = null
        while (true) {
            val sck = asymmetricKeys.generate(keyStrength)
            try {
                val requestSckResult: RequestSckResult = BossEncoder.encodeToStruct(RequestSckArgs(sck.publicKey.id.id, testMode))
                    .let { rootConnection.call("requestSCK", it) }
                    .let { BossDecoder.decodeFrom<BossStruct>(it) }
                    .let { BossDecoder.decodeFrom<RequestSckResult>(it) }

                val task = requestSckResult.pOWTask
                debug { "Got a POWTask, calculating solution length=${task.length}" }

                val solutionRecord = SignedRecord.pack(sck, "POWResult" to task.solve())

                debug { "POW task solved, registering SCK" }
                val regResult = BossEncoder.encodeToStruct(
                    RegisterSCKArgs(requestSckResult.context, solutionRecord)
                )
                    .let { rootConnection.call("registerSCK", it) }
                    .let { BossDecoder.decodeFrom<RegisterSCKResult>(it) }
                sckGenerationsCount++
                SCK = sck
                sessionId = regResult.sessionId
                return startSession()
            } catch (re: ParsecRemoteException) {
                warning { "failed to register new SCK: $re, retrying" }
            }
        }
    }


    /**
     * Call parsec service with TSK signature handling and even retransmitting on a broken
     * TSK error response. Also, waits for connection to be ready.
     */
    override suspend fun call(command: String, params: BossStruct): BossStruct {
        val endpoint = sessionEndpoint
        try {
            return endpoint.await().call(command, params)
        } catch (e: ParsecRemoteException) {
            warning { "Service error: $e" }
            when (e.code) {
                "parsec_missing_tsk",
                "session_not_found",
                "bad_sck_key" -> {
                    warning { "resetting TSK and reconnecting: $e" }
                    // we re-established the connection, once for all the calls that failed on this endpoint
                    reconnect(endpoint)
                    return call(command, params)
                }
                else -> throw e.also { ApiException.throwIfKnown(e.code, e.text) }
            }
        }
    }

    suspend fun waitReady() {
        sessionEndpoint.await()
    }

    fun onConnected(block: () -> Unit) {
        sessionEndpoint.invokeOnCompletion { block() }
    }

    private val reconnecting = Mutex()

    /**
     * Reset the TSK and connect anew, unless the [failed] endpoint was already replaced by another reconnect.
     */
    suspend fun reconnect(failed: CompletableDeferred<Endpoint> = sessionEndpoint) = reconnecting.withLock {
        if (failed === sessionEndpoint) {
            TSK = null
            sessionEndpoint = CompletableDeferred()
            sessionEndpoint.complete(connect())
        }
    }

    suspend fun clearTSK() {
        TSK = null
        reconnect()
    }

    val currentSessionId: String? get() = this.sessionId

    val sessionKey: SymmetricKey
        get() {
            if(sessionEndpoint.isCompleted)
                return sessionEndpoint.getCompleted().key
            else
                throw IllegalStateException("session key not set")
        }

    init {
        GlobalScope.launch {
            try {
                sessionEndpoint.complete(connect())
            } catch(e: Exception) {
                exception { "failed to establish the session" to e }
            }
        }
    }

    companion object {
        fun fatal(message: String): Nothing {
            throw ParsecException("parsec_protocol_error", "Protocol error: $message")
        }
    }

}
