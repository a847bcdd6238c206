// Stand-in for the accounts-and-exchange service: its money accounts, private data, Ethereum addresses and admin commands.
package standin

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.ApiOperation
import com.lanmemex.uass.shared.AddEthAddressArgs
import com.lanmemex.uass.shared.Currency
import com.lanmemex.uass.shared.EmptyResult
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.GetEthSignatureMessageArgs
import com.lanmemex.uass.shared.GetEthSignatureMessageResult
import com.lanmemex.uass.shared.OperationType
import com.lanmemex.uass.shared.OrderRecord
import com.lanmemex.uass.shared.SignedInvoice
import com.lanmemex.uass.shared.UassCommand
import com.lanmemex.uass.shared.api.AccountIdArgs
import com.lanmemex.uass.shared.api.AccountOperationsArgs
import com.lanmemex.uass.shared.api.AccountOperationsResult
import com.lanmemex.uass.shared.api.ApiAccount
import com.lanmemex.uass.shared.api.ApiTestImportArgs
import com.lanmemex.uass.shared.api.CreateAccountArgs
import com.lanmemex.uass.shared.api.GetAccountsResult
import com.lanmemex.uass.shared.api.GetImportAddressArgs
import com.lanmemex.uass.shared.api.GetImportAddressResult
import com.lanmemex.uass.shared.api.GetRegisteredImportAddressesResult
import com.lanmemex.uass.shared.api.LocalTransferArgs
import com.lanmemex.uass.shared.api.PushPayload
import com.lanmemex.uass.shared.api.UpdateAccountArgs
import com.lanmemex.uass.shared.api.UserDataResult
import com.lanmemex.uass.shared.api.UserGetDataArgs
import com.lanmemex.uass.shared.api.UserSetDataArgs
import com.lanmemex.uass.shared.api.admin.ApiCurrencyRecord
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.sylerio.kryptools.randomId
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

/** A money account of [user] in [currency]. */
class Account(val id: Long, val user: User, val currency: Currency, var name: String) {
    var balance: BigDecimal = BigDecimal.ZERO
    var isDefault = false
    var isBrokerage = false
    /** Where the service takes deposits for this account (crypto realms only), made on first request. */
    var importAddress: String? = null

    fun api() = ApiAccount(id, currency.code, name, balance, isDefault, isBrokerage)
}

/** Money accounts, operations, orders, invoices and Ethereum addresses of all users; money moves under its lock. */
class Bank {
    val ids = AtomicLong(1)
    val startedAt = Clock.System.now()
    val accounts = ConcurrentHashMap<Long, Account>()
    val operations = mutableListOf<ApiOperation>()
    /** Order records with the id of the user who submitted them, by order id. */
    val orders = ConcurrentHashMap<Long, Pair<Long, OrderRecord>>()
    val invoices = ConcurrentHashMap<String, SignedInvoice>()
    /** Messages to sign given for Ethereum addresses, and the users who proved an address theirs (lowercase). */
    val ethMessages = ConcurrentHashMap<String, String>()
    val ethAddresses = ConcurrentHashMap<String, Long>()

    fun of(user: User) = accounts.values.filter { it.user.id == user.id }.sortedBy { it.id }

    /** The user's account in [currency]: the default one, else the lowest id. */
    fun defaultAccount(user: User, currency: Currency) =
        of(user).filter { it.currency == currency }.sortedBy { !it.isDefault }.firstOrNull()
}

val Call.bank get() = service.data.bank

/** One of the user's own accounts. */
fun Call.account(id: Long): Account =
    bank.accounts[id]?.takeIf { it.user.id == user.id } ?: ApiException.notFound("no account $id")

fun Call.currency(code: String) =
    service.data.currencies.firstOrNull { it.code == code } ?: ApiException.invalidParameter("unknown currency $code")

/** Open an account; the first one of the user in its currency becomes the default. */
fun Call.openAccount(currency: Currency, name: String): Account {
    if (!currency.canCreateAccount) ErrorCode.INVALID_OPERATION.raise("no accounts in ${currency.code}")
    return synchronized(bank) {
        Account(bank.ids.getAndIncrement(), user, currency, name).also {
            it.isDefault = bank.defaultAccount(user, currency) == null
            bank.accounts[it.id] = it
        }
    }
}

/**
 * Move [amount] from [from] (null: an import) to [to] (null: an export), record the operation and push the change
 * to the owners of both accounts.
 */
fun ServiceStandIn.move(from: Account?, to: Account?, amount: BigDecimal, type: OperationType, purpose: String,
                        orderId: Long? = null): ApiOperation {
    if (amount <= BigDecimal.ZERO) ApiException.invalidParameter("amount must be positive")
    if (from != null && to != null && from.currency != to.currency) ApiException.invalidParameter("currencies differ")
    val bank = data.bank
    val op = synchronized(bank) {
        if (from != null && from.balance < amount) ErrorCode.INSUFFICIENT_FUNDS.raise("insufficient funds on ${from.name}")
        from?.let { it.balance -= amount }
        to?.let { it.balance += amount }
        ApiOperation(bank.ids.getAndIncrement(), from?.id, to?.id, type, purpose, orderId, null, Clock.System.now(),
            from?.user?.loginName, to?.user?.loginName).also { bank.operations += it }
    }
    listOfNotNull(from, to).forEach { pushToUser(it.user, PushPayload.AccountChanged(it.api(), op)) }
    return op
}

fun ServiceStandIn.accountCommands() {
    command<EmptyResult, GetAccountsResult>("Accounts.all") { GetAccountsResult(bank.of(user).map { it.api() }) }
    command<CreateAccountArgs, ApiAccount>("Accounts.create") { a -> openAccount(currency(a.currencyCode), a.name).api() }
    command<UpdateAccountArgs, ApiAccount>("Accounts.update") { a ->
        val acc = account(a.accountId)
        synchronized(bank) {
            if (a.isDefault) bank.of(user).filter { it.currency == acc.currency }.forEach { it.isDefault = false }
            acc.isDefault = a.isDefault
            acc.isBrokerage = a.isBrokerage
            acc.name = a.name
        }
        acc.api()
    }
    command<AccountIdArgs, EmptyResult>("Accounts.deleteAccount") { a ->
        val acc = account(a.accountId)
        synchronized(bank) {
            if (acc.balance.compareTo(BigDecimal.ZERO) != 0) ErrorCode.INVALID_OPERATION.raise("the account holds money")
            bank.accounts.remove(acc.id)
        }
        EmptyResult()
    }
    command<LocalTransferArgs, EmptyResult>("Accounts.localTransfer") { a ->
        service.move(account(a.fromAccountId), account(a.toAccountId), a.amount, OperationType.TRANSFER, "transfer to my account")
        EmptyResult()
    }
    command<AccountOperationsArgs, AccountOperationsResult>("Accounts.operations") { a ->
        val id = account(a.accountId).id
        AccountOperationsResult(synchronized(bank) {
            bank.operations.filter { (it.fromAccountId == id || it.toAccountId == id) && it.createdAt in a.since..a.until }
        })
    }
    command<GetImportAddressArgs, GetImportAddressResult>("Accounts.getImportAddress") { a ->
        val acc = account(a.accountId)
        GetImportAddressResult(acc.id, if (acc.currency.realm == Currency.Realm.FIAT) null else synchronized(bank) {
            acc.importAddress ?: Numeric.toHexString(Random.nextBytes(20)).also { acc.importAddress = it }
        })
    }
    command<EmptyResult, GetRegisteredImportAddressesResult>("Accounts.getRegisteredImportAddresses") {
        GetRegisteredImportAddressesResult(bank.ethAddresses.filterValues { it == user.id }.keys.sorted())
    }
    command<ApiTestImportArgs, EmptyResult>("Test.testImport") { a ->
        if (!user.isTest) ErrorCode.ACCESS_FORBIDDEN.raise("test users only")
        val c = currency(a.currencyCode)
        service.move(null, bank.defaultAccount(user, c) ?: openAccount(c, c.name), a.amount, OperationType.IMPORT, "test import")
        EmptyResult()
    }

    command<UserSetDataArgs, EmptyResult>("User.setData") { a ->
        user.data[a.dataKey] = UserDataResult(a.encryptedData, Clock.System.now())
        EmptyResult()
    }
    command<UserGetDataArgs, UserDataResult>("User.getData") { a ->
        user.data[a.dataKey] ?: ApiException.notFound("no data under ${a.dataKey}")
    }
    command<UserGetDataArgs, EmptyResult>("User.dropData") { a ->
        user.data.remove(a.dataKey)
        EmptyResult()
    }

    command<GetEthSignatureMessageArgs, GetEthSignatureMessageResult>(UassCommand.GET_ETH_SIGNATURE_MESSAGE.name) { a ->
        val message = "I own \"${a.address}\" on ${a.realm}.\nNonce: ${randomId(16)}"
        bank.ethMessages[a.address.lowercase()] = message
        GetEthSignatureMessageResult(message)
    }
    command<AddEthAddressArgs, EmptyResult>(UassCommand.ADD_ETH_ADDRESS.name) { a ->
        // a.signature is the client's JSON text of address, msg, sig and version
        val f = Json.parseToJsonElement(a.signature).jsonObject.mapValues { it.value.jsonPrimitive.content }
        val address = a.address.lowercase()
        val message = f["msg"]
        if (message == null || f["address"]?.lowercase() != address || message != bank.ethMessages[address])
            ErrorCode.INVALID_ETH_SIGNED_MESSAGE.raise("not the message given for $address")
        val signer = runCatching {
            val s = Numeric.hexStringToByteArray(f["sig"])
            val v = s[64].let { if (it < 27) (it + 27).toByte() else it }
            val key = Sign.signedPrefixedMessageToKey(message.encodeToByteArray(),
                Sign.SignatureData(v, s.copyOfRange(0, 32), s.copyOfRange(32, 64)))
            "0x" + Keys.getAddress(key)
        }.getOrNull()
        if (signer != address) ErrorCode.INVALUD_ETH_SIGNATURE.raise("the message is not signed by $address")
        val owner = bank.ethAddresses.putIfAbsent(address, user.id)
        if (owner != null && owner != user.id) ErrorCode.ADDRESS_IN_USE.raise("$address belongs to another user")
        bank.ethMessages.remove(address)
        EmptyResult()
    }

    command<EmptyResult, List<ApiCurrencyRecord>>("Admin.Currency.allRecords") {
        if (!user.isAdmin) ErrorCode.ACCESS_FORBIDDEN.raise("for administrators only")
        // no chain is connected to the stand-in
        service.data.currencies.mapIndexed { i, c ->
            ApiCurrencyRecord(i + 1L, c.code, c.name, c.symbol, c.isApproved, null, c.realm, c.specificKey, c.canExport,
                c.canCreateAccount, c.roundingScale, c.description, false, bank.startedAt)
        }
    }
    orderCommands()
    invoiceCommands()
}
