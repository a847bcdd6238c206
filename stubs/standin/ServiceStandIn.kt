// Stand-in for the accounts-and-exchange service, which can't be had here: a small working server, state in memory.
package standin

import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.ErrorCode
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.http.ContentType
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.request.receiveMultipart
import io.ktor.response.respondBytes
import io.ktor.routing.post
import io.ktor.routing.routing
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.websocket.WebSockets
import java.io.File
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlin.reflect.typeOf
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.boss_serialization_mp.bossStructOf
import net.sylerio.kryptools.randomId
import net.sylerio.parsec.Command
import net.sylerio.parsec.CreateTSKResult
import net.sylerio.parsec.POWTask
import net.sylerio.parsec.ParsecResult
import net.sylerio.parsec.RegisterSCKArgs
import net.sylerio.parsec.RegisterSCKResult
import net.sylerio.parsec.RequestSckArgs
import net.sylerio.parsec.RequestSckResult
import net.sylerio.parsec.TSKResultPayload
import net.sylerio.parsec.required
import net.sylerio.unikrypto.PublicKey
import net.sylerio.unikrypto.SignedRecord
import net.sylerio.unikrypto.asymmetricKeys
import net.sylerio.unikrypto.symmetricKeys

/**
 * Settings of the stand-in: valid invite codes and admin logins (comma separated), the proof-of-work length, the
 * code of the base currency.
 * Read from stubs/standin/standin.properties; the data file with currencies and pairs lies beside it.
 */
class Settings(val inviteCodes: Set<String>, val adminLogins: Set<String>, val powLength: Int, val baseCurrency: String,
               val dataFile: File) {
    companion object {
        fun load(dir: File = File(System.getProperty("standin.dir", "stubs/standin"))): Settings {
            val p = Properties().apply { File(dir, "standin.properties").reader().use { load(it) } }
            fun set(name: String) = p.getProperty(name, "").split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            return Settings(set("inviteCodes"), set("adminLogins"), p.getProperty("powLength", "8").toInt(),
                p.getProperty("baseCurrency"),
                File(dir, p.getProperty("dataFile", "data.txt")))
        }
    }
}

/**
 * A Parsec session: the client's SCK, the current TSK and the signed-in user, if any.
 */
class Session(val id: String, val sck: PublicKey) {
    var tsk: ByteArray? = null
    var expiresAt: Instant = Clock.System.now() + 24.hours
    var user: User? = null
    /** The login and token seed of the sign-in under way (REQUEST_SIGN_IN). */
    var signInSeed: Pair<String, ByteArray>? = null
}

/**
 * The context of one command call.
 */
class Call(val service: ServiceStandIn, val session: Session, val params: BossStruct) {
    val user: User get() = session.user ?: ErrorCode.NOT_SIGNED_IN.raise()
}

class ServiceStandIn(val port: Int, val settings: Settings = Settings.load()) {

    val serviceKey = asymmetricKeys.generate(2048)
    val url = "http://127.0.0.1:$port/p1"

    val sessions = ConcurrentHashMap<String, Session>()
    private val sckRequests = ConcurrentHashMap<String, Pair<RequestSckArgs, POWTask>>()

    /** Command handlers of the session layer by name; each part of the service registers its own. */
    val handlers = HashMap<String, suspend Call.() -> BossStruct>()

    fun handle(name: String, block: suspend Call.() -> BossStruct) {
        handlers[name] = block
    }

    inline fun <reified A : Any, reified R : Any> command(name: String, noinline block: suspend Call.(A) -> R) =
        handle(name) { BossEncoder.encodeToStruct(typeOf<R>(), block(BossDecoder.decodeFrom<A>(typeOf<A>(), params))) }

    val data = ServiceData(this)

    init {
        handle("getSessionInfo") { bossStructOf("expiresAt" to session.expiresAt, "sessionId" to session.id) }
        guestCommands()
        accountCommands()
        traderCommands()
    }

    /** Drop every session, as a restarted service would. */
    fun forgetSessions() = sessions.clear()

    fun start(): ServiceStandIn {
        embeddedServer(CIO, host = "127.0.0.1", port = port) {
            install(WebSockets)
            routing {
                post("/p1") {
                    var cmd: ByteArray? = null
                    call.receiveMultipart().forEachPart { part ->
                        if (part is PartData.FileItem && part.name == "cmd") cmd = part.streamProvider().readBytes()
                        part.dispose()
                    }
                    val result = try {
                        val c = BossDecoder.decodeFrom<Command>(cmd ?: ApiException.invalidParameter("no cmd part"))
                        ParsecResult(rootCall(c.name, c.params))
                    } catch (e: Exception) {
                        failure(e)
                    }
                    call.respondBytes(BossEncoder.encode(result), ContentType.Application.OctetStream)
                }
                pushChannel(this@ServiceStandIn)
            }
        }.start(wait = false)
        return this
    }

    private fun failure(e: Exception): ParsecResult<BossStruct> = ParsecResult(error = when (e) {
        is ParsecRefusal -> ParsecResult.Error(e.code, e.message!!)
        is ApiException -> ParsecResult.Error(e.code.name, e.text)
        else -> ParsecResult.Error(ErrorCode.INTERNAL_ERROR.name, e.toString())
    })

    private suspend fun rootCall(name: String, params: BossStruct): BossStruct = when (name) {
        "requestSCK" -> {
            val args = BossDecoder.decodeFrom<RequestSckArgs>(params)
            val context = randomId(24)
            val task = POWTask(settings.powLength, Random.nextBytes(16))
            sckRequests[context] = args to task
            BossEncoder.encodeToStruct(RequestSckResult(context.encodeToByteArray(), task))
        }
        "registerSCK" -> {
            val args = BossDecoder.decodeFrom<RegisterSCKArgs>(params)
            val (request, task) = sckRequests.remove(args.context.decodeToString()) ?: ApiException.invalidContext()
            val record = SignedRecord.unpack(args.signedRecord)
            if (!(record.publicKey.id.id contentEquals request.keyId)) ApiException.badSCKKey()
            if (!task.check(record.payload.required("POWResult"))) ApiException.powError("wrong proof of work")
            val session = Session(randomId(24), record.publicKey)
            sessions[session.id] = session
            BossEncoder.encodeToStruct(RegisterSCKResult(session.id))
        }
        "createTSK" -> {
            val record = SignedRecord.unpack(params.required<ByteArray>("signedRecord"))
            val session = sessions[record.payload.required<String>("sessionId")] ?: refuse("session_not_found")
            if (record.publicKey != session.sck) refuse("bad_sck_key")
            val tsk = Random.nextBytes(32)
            session.tsk = tsk
            val encrypted = session.sck.etaEncrypt(BossEncoder.encode(TSKResultPayload(tsk, session.expiresAt)))
            bossStructOf("signedEncryptedResult" to SignedRecord.pack(serviceKey,
                "clientNonce" to record.payload.required<ByteArray>("clientNonce"),
                *BossEncoder.encodeToStruct(CreateTSKResult(encrypted)).toList().toTypedArray()))
        }
        "session" -> {
            val session = sessions[params.required<String>("sessionId")] ?: refuse("session_not_found")
            val key = symmetricKeys.create(session.tsk ?: refuse("parsec_missing_tsk"))
            val command = runCatching { BossDecoder.decodeFrom<Command>(key.etaDecrypt(params.required("data"))) }
                .getOrElse { refuse("parsec_missing_tsk") }
            val result = try {
                val handler = handlers[command.name] ?: ApiException.invalidCommand(command.name)
                serviceLog(command.name)
                ParsecResult(handler(Call(this, session, command.params)))
            } catch (e: Exception) {
                failure(e)
            }
            bossStructOf("data" to key.etaEncrypt(BossEncoder.encode(result)))
        }
        else -> ApiException.invalidCommand(name)
    }
}

/** A session-layer refusal, with one of the lowercase codes the client's session handles. */
class ParsecRefusal(val code: String) : Exception("session refused: $code")

fun refuse(code: String): Nothing = throw ParsecRefusal(code)
