// Stand-in for the accounts-and-exchange service: its in-memory data (users, currencies and pairs from data.txt).
package standin

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.lanmemex.uass.DerivationParams
import com.lanmemex.uass.shared.AccountInfo
import com.lanmemex.uass.shared.Currency
import com.lanmemex.uass.shared.api.UserDataResult
import com.lanmemex.uass.shared.trader.CurrencyPair
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import net.sylerio.kryptools.randomId
import net.sylerio.unikrypto.PublicKey

class User(
    val id: Long,
    val loginName: String,
    val token: ByteArray,
    val encryptedLoginObject: ByteArray,
    val encryptedKeyring: ByteArray,
    var mainKey: PublicKey,
    val loginKey: PublicKey,
    val derivationParams: DerivationParams,
    val isTest: Boolean,
    val isAdmin: Boolean,
) {
    var canUseExchange = false
    val partyId = randomId(16)
    val createdAt: Instant = Clock.System.now()
    /** Private data entries of the user, kept encrypted as the client sent them. */
    val data = ConcurrentHashMap<String, UserDataResult>()

    fun info() = AccountInfo(id, loginName, isAdmin, false, canUseExchange, isTest, false, mainKey.id, createdAt,
        encryptedKeyring, derivationParams, partyId)
}

class ServiceData(val service: ServiceStandIn) {
    val ids = AtomicLong(1)
    /** Users by login name. */
    val users = ConcurrentHashMap<String, User>()
    /** Money accounts, operations, orders, invoices and Ethereum addresses (AccountsCommands.kt). */
    val bank = Bank()
    /** Open push sockets, and what each session watches over them by session id (PushChannel.kt). */
    val sockets: MutableSet<PushSocket> = ConcurrentHashMap.newKeySet()
    val watches = ConcurrentHashMap<String, Watches>()
    /** Deals of the trader's orders in the order they were made (TraderCommands.kt). */
    val deals = mutableListOf<Deal>()

    val currencies = mutableListOf<Currency>()
    val pairs = mutableListOf<CurrencyPair>()

    init {
        // data.txt: "currency;CODE;symbol;REALM;name;baseRate" and "pair;BASE;QUOTE" lines, '#' starts a comment
        service.settings.dataFile.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { it.split(";").map { f -> f.trim() } }
            .forEach { f ->
                when (f[0]) {
                    "currency" -> currencies += Currency(f[1], f[2], Currency.Realm.valueOf(f[3]), f[1].lowercase(), f[4],
                        null, true, baseRate = BigDecimal.parseString(f[5]))
                    "pair" -> pairs += CurrencyPair(currency(f[1]), currency(f[2]))
                }
            }
    }

    fun currency(code: String) = currencies.first { it.code == code }
}
