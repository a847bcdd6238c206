// Example host app of the library: connects to the service (its stand-in here), registers or signs in, prints the account, currencies and state.
package example

import com.lanmemex.uass.GuestAPI
import com.lanmemex.uass.RegistrationResult
import com.lanmemex.uass.SignInResult
import java.util.Base64
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import net.sylerio.unikrypto.KeyIdentity

/** Arguments: service URL, service key id (base64), login, password. */
fun main(args: Array<String>): Unit = runBlocking {
    val (url, keyId, login, password) = args
    GuestAPI.setup {
        this.url = url
        serviceIds = listOf(KeyIdentity(Base64.getDecoder().decode(keyId)))
    }
    val account = if (GuestAPI.isLoginNameAvailable(login)) {
        when (val r = GuestAPI.register(login, password)) {
            is RegistrationResult.OK -> r.account.also { println("registered $login") }
            else -> { println("registration failed: $r"); exitProcess(1) }
        }
    } else {
        when (val r = GuestAPI.signIn(login, password)) {
            is SignInResult.OK -> r.account.also { println("signed in as $login") }
            else -> { println("sign-in failed: $r"); exitProcess(1) }
        }
    }
    println("account: id=${account.userId} login=${account.loginName} admin=${account.isAdmin} party=${account.partyId}")
    println("currencies: ${GuestAPI.getCurrencies().joinToString { "${it.code} (${it.name})" }}; base: ${GuestAPI.getBaseCurrency()}")
    println("state: ${GuestAPI.stateFlow.value::class.simpleName}")
    exitProcess(0)
}
