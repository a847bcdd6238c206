package standin

import com.lanmemex.uass.GuestAPI
import com.lanmemex.uass.RegistrationResult
import com.lanmemex.uass.ServiceState
import com.lanmemex.uass.SignInResult
import com.lanmemex.uass.UserAccount
import com.lanmemex.uass.shared.ApiException
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

/**
 * The service stand-in started in-process on a free port of 127.0.0.1, and GuestAPI connected to it once per JVM.
 */
object TestService {
    val service: ServiceStandIn by lazy { ServiceStandIn(ServerSocket(0).use { it.localPort }).start() }

    const val PASSWORD = "correct horse battery"

    private val connected by lazy {
        GuestAPI.setup {
            url = service.url
            serviceIds = listOf(service.serviceKey.id)
            keyStrength = 1024
            testMode = true
        }
        runBlocking { GuestAPI.connection.await() }
    }

    fun connect() = connected

    private var counter = 0

    fun newLogin(prefix: String = "user") = "$prefix${System.nanoTime()}x${counter++}"

    /** Register a new test user, who becomes the current account. */
    suspend fun newUser(prefix: String = "user", login: String = newLogin(prefix)): UserAccount {
        connect()
        if (GuestAPI.currentAccount != null) GuestAPI.signOut()
        val result = GuestAPI.register(login, PASSWORD, testMode = true)
        return assertIs<RegistrationResult.OK>(result).account
    }
}

/** Come back to [login]; its keyring decrypted, as after the password prompt. */
suspend fun switchTo(login: String): UserAccount {
    GuestAPI.signOut()
    return assertIs<SignInResult.OK>(GuestAPI.signIn(login, TestService.PASSWORD)).account.also { it.mainKey() }
}

/** [timed], with every password prompt answered with the right password, as an app's UI does. */
fun timedAnsweringPasswords(block: suspend CoroutineScope.() -> Unit) = timed {
    val ui = launch { GuestAPI.stateFlow.collect { (it as? ServiceState.PasswordRequest)?.tryPassword(TestService.PASSWORD) } }
    try { block() } finally { ui.cancel() }
}

/** Run a test body, failing it after two minutes instead of hanging. */
fun timed(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(120_000) { block() } }

/** The error code of the ApiException that [block] throws. */
suspend fun code(block: suspend () -> Unit) = assertFailsWith<ApiException> { block() }.code
