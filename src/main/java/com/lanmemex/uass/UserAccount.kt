package com.lanmemex.uass

import com.lanmemex.uass.client.PasswordKeys
import com.lanmemex.uass.realtime.RealtimeChannel
import com.lanmemex.uass.shared.AccountInfo
import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.Currency
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.Invoice
import com.lanmemex.uass.shared.LocalTransferOrder
import com.lanmemex.uass.shared.Order
import com.lanmemex.uass.shared.SignedInvoice
import com.lanmemex.uass.shared.api.AccountIdArgs
import com.lanmemex.uass.shared.api.ApiAccount
import com.lanmemex.uass.shared.api.ApiTestImportArgs
import com.lanmemex.uass.shared.api.CreateAccountArgs
import com.lanmemex.uass.shared.api.LocalTransferArgs
import com.lanmemex.uass.shared.api.OrderIdArgs
import com.lanmemex.uass.shared.api.OrderListArgs
import com.lanmemex.uass.shared.api.UpdateAccountArgs
import com.lanmemex.uass.shared.api.UserGetDataArgs
import com.lanmemex.uass.shared.api.UserSetDataArgs
import com.lanmemex.uass.shared.api.cmdCreateAccount
import com.lanmemex.uass.shared.api.cmdDeleteAccount
import com.lanmemex.uass.shared.api.cmdGetAccounts
import com.lanmemex.uass.shared.api.cmdGetOrder
import com.lanmemex.uass.shared.api.cmdInvoiceSubmit
import com.lanmemex.uass.shared.api.cmdListOrders
import com.lanmemex.uass.shared.api.cmdTestImport
import com.lanmemex.uass.shared.api.cmdTransferToMyAccount
import com.lanmemex.uass.shared.api.cmdUpdateAccount
import com.lanmemex.uass.shared.api.cmdUserDropData
import com.lanmemex.uass.shared.api.cmdUserGetData
import com.lanmemex.uass.shared.api.cmdUserSetData
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.bossk.Bossk
import net.sylerio.mp_logger.LogTag
import net.sylerio.mp_logger.debug
import net.sylerio.unikrypto.Keyring
import net.sylerio.unikrypto.PrivateKey
import net.sylerio.unikrypto.SymmetricKey

/**
 * Account available for operations based on the connection and, optionally, password was entered for the user al.
 *
 * It is normally returned by high-level account services. Account implements an actual UASS API and thus depends on local
 * applicaiton server instance.
 *
 * Foprmally, it implements the cryptographic layer that protects all data below boss-based properties or methods.
 */
class UserAccount(accountInfo: AccountInfo, _passwordKeys: PasswordKeys?=null) : LogTag("UACC") {

    /**
     * The server-provided account info that comes with initial hello or with change push notifications,
     * keep updated with the server.
     */
    internal var accountInfo = accountInfo

    /**
     * True if the account may use the exchange; initially taken from the account info.
     */
    var canUseExchange = accountInfo.canUseExchange
        /**
         * Only this module can change the flag. It is copied once at construction, so a later
         * reassignment of accountInfo does not update it.
         */
        internal set

    /**
     * True if the user is administrator.
     */
    val isAdmin by accountInfo::isAdmin

    /**
     * True if account is blocked by the server administrator.
     */
    val isBlocked by accountInfo::isBlocked

    /**
     * Account login.
     */
    val loginName by accountInfo::loginName

    /**
     * The ID returned by the server, to pass to some API calls
     */
    val userId by accountInfo::id

    /**
     * Networking connection to API server.
     */
    val connection by GuestAPI::connection

    /**
     * The object providing Ethereum access for this user, created on first use.
     */
    val ethereum by lazy { EthereumAdapter(this) }

    /**
     * Password keys provided to the constructor or received on request, remembered until [clearPasswords].
     */
    private var rememberedPasswordKeys = _passwordKeys

    /**
     * Decrypted keyring, cached on first use by [keyring].
     */
    internal var _keyring: Keyring? = null

    /**
     * id of party belonging to current user, taken from the account info when the account is created.
     */
    val partyId = accountInfo.partyId

    /**
     * guards the party caches
     */
    private val partyCacheAccess = Mutex()

    /**
     * Cache parties by id
     */
    private val partyCache = mutableMapOf<String,Party>()
    /**
     * Cache parties by login name
     */
    private val partyLoginCache = mutableMapOf<String,Party>()

    companion object {
        // The same shared connection as the instance property, reachable without a UserAccount.
        val connection by GuestAPI::connection
    }

    /**
     * True if user's keyring data is already decrypted, that is, user had already entered password.
     */
    val hasDecryptedKeys: Boolean get() = rememberedPasswordKeys != null

    /**
     * Sign out current user and perform all necessary cleanups
     */
    suspend fun signOut() {
        // This only delegates to GuestAPI. Remembered password keys on this instance are not
        // cleared here.
        GuestAPI.signOut()
    }

    /**
     * Get passwordKeys (need to be probably logged in). This can initiate password request to the UI
     * if keys are not received yet.
     *
     * @return the password keys
     * @throws OperationCancelled if password was not successfully entered
     */
    suspend fun passwordKeys(): PasswordKeys {
        // Keys already provided or entered are returned at once, without asking the UI again.
        rememberedPasswordKeys?.let { return it }
        val request = KeyPasswordRequest(this)
        // Publishing the request as the current state is what lets the UI prompt for the password.
        // The UI answers through the request's channel.
        GuestAPI.states.value = request
        debug { "password keys requested" }
        try {
            // This suspends until the UI sends keys. The received keys are remembered, so later
            // calls do not prompt.
            request.channel.receive().also {
                rememberedPasswordKeys = it
                debug { "password keys received" }
                return it
            }
        } catch (_: ClosedReceiveChannelException) {
            // the channel was closed without providing keys
        }
        // Reached only when the channel was closed without keys. Any other exception from receive
        // propagates unchanged.
        debug { "password keys request cancelled" }
        throw OperationCancelled()
    }

    /**
     * Get my Party instance built from the party id, login name and the main key.
     */
    suspend fun myParty(): Party {
        // This may prompt for the password, because the main key lives in the encrypted keyring.
        val k = mainKey()
        return Party(partyId, loginName, k.id, k.publicKey)
    }

    /**
     * From this account (`this`) create a signed and standard-issued invoice to a party.
     *
     */
    suspend fun createInvoice(
        title: String,
        account: ApiAccount,
        issuedTo: Party,
        currency: Currency,
        items: List<Invoice.Item>,
        extras: List<Invoice.ExtraPayment> = emptyList(),
        issuedAt: Instant = Clock.System.now(),
        dueBy: Instant = issuedAt + 15.days
    ): SignedInvoice {
        // By default dueBy is 15 days after issuedAt. For example, an invoice issued at noon on
        // the 1st is due at noon on the 16th.
        val invoice = Invoice.create(
            title,
            issuerPartyId = partyId,
            issuerAccountId = account.id,
            customerPartyId = issuedTo.id,
            currencyCode = currency.code,
            items = items,
            extras = extras,
            issuedAt = issuedAt,
            dueBy = dueBy
        )
        // Signing needs the main key, so this may prompt for the password before anything is sent.
        return cmdInvoiceSubmit(SignedInvoice.sign(mainKey(), invoice))
    }

    /**
     * Test-only call: imports the given amount of the currency for this user.
     */
    suspend fun testImport(currency: Currency, amount: BigDecimal) {
        cmdTestImport(ApiTestImportArgs(currency.code,amount))
    }

    /**
     * Published accessor for accounts. unlike connection state, they are not automatically
     * updated, so you need to refresh them explicitly.
     */
    suspend fun accounts() = cmdGetAccounts()

    /**
     * Get the account of given currency, preferring the default one, then the lowest id;
     * `null` if the user has no account in this currency.
     */
    suspend fun defaultAccoutnFor(currency: Currency): ApiAccount? {
        // Default accounts sort first, and ties are broken by ascending id. For example, ids 7
        // (default), 5 and 3 come out as 7, 3, 5. If no account matches the currency, the result
        // is null.
        return accounts().accounts
            .filter { it.currencyCode == currency.code }
            .sortedWith { a,b ->
                if( a.isDefault == b.isDefault ) a.id.compareTo(b.id)
                else if( a.isDefault ) -1 else 1
            }
            .firstOrNull()
    }


    /**
     * Delete account. Refreshes all ApiAccount object as the account list changes
     * after it. Ensure to refresh it post-factum.
     */
    suspend fun deleteAccount(account: ApiAccount) = cmdDeleteAccount(AccountIdArgs(account.id))

    /**
     * Create a new account of given currency.
     */
    suspend fun createAccount(currency: Currency,name: String) =
        cmdCreateAccount(CreateAccountArgs(currency.code, name))

    /**
     * update existing account. Can change the name and set default and brokerage flags.
     */
    suspend fun updateAccount(account: ApiAccount,name: String,isDefault: Boolean, isBrokerage: Boolean=false) =
        cmdUpdateAccount(UpdateAccountArgs(account.id,isDefault,isBrokerage,name))

    /**
     * Optimized call for transfers between the same authorized user accounts. Otherwise, use {@link LocalTransferOrder}
     * and pay it.
     *
     * @param from source account
     * @param to target account
     * @param amount transfer amount
     */
    suspend fun transferToMyAccount(
        from: ApiAccount, to: ApiAccount, amount: BigDecimal
    ) {
        cmdTransferToMyAccount(LocalTransferArgs(from.id, to.id, amount))
    }

    /**
     * Normally we never need this as is is updated for every operation like transfers and pushed via socket.
     * However, there could be external changes like payments on separsate computers, in this case this call
     * could be useful.
     */
    suspend fun refreshAccount(account: ApiAccount): ApiAccount {
        // This fetches the whole account list and picks by id. If the id is gone, it raises
        // NOT_FOUND instead of returning null.
        return cmdGetAccounts().accounts.find { it.id == account.id }
            ?: ErrorCode.NOT_FOUND.raise("account does not exist anymore")
    }

    /**
     * Create a transfer order without saving and / or paying it immediately.
     */
    fun createTransferOrder(
        from: ApiAccount,
        amount: BigDecimal,
        toLoginName: String,
        purpose: String
    ): Order {
        // The order is only built locally. Nothing is sent to the server here.
        return LocalTransferOrder(from.id, amount, purpose, toLoginName)
    }

    /**
     * Refresh order object from the server. Normally, this is not necessary, as all orders are updated both
     * in the account state and via push notifications. However, some returned data could not be available at
     * the moment, ready when order is completed. In this case, it will be updated (or may be updated from time
     * to time - order will be pushed again). In such cases, call this method to get actual processing data.
     *
     * @param orderId order id to retreive OrderRecord
     */
    suspend fun getOrder(orderId: Long) =
        cmdGetOrder(OrderIdArgs(orderId))

    /**
     * earlierThanId and size are passed to the server unchanged. size defaults to 50.
     */
    suspend fun orders(earlierThanId: String?, size: Int = 50) =
        cmdListOrders(OrderListArgs(earlierThanId, size))

    private suspend fun keyring(): Keyring {
        // Once decrypted, the keyring is cached for the life of this object.
        _keyring?.let { return it }
        // Decryption uses the encryptedKeyring of the current accountInfo value.
        return passwordKeys().decryptKeyring(accountInfo.encryptedKeyring).also {
            _keyring = it
        }
    }

    /**
     * Get data key that can be used to protect any account-related data.
     */
    suspend fun dataKey(): SymmetricKey {
        // first() throws if no key is tagged "data". The cast throws if that key is not symmetric.
        return keyring().findByTags("data").first().key as SymmetricKey
    }

    /**
     * Get main user signing key that identifies both the logged in user and its party.
     */
    suspend fun mainKey(): PrivateKey {
        // first() throws if no key is tagged "main". The cast throws if that key is not a private
        // key.
        return keyring().findByTags("main").first().key as PrivateKey
    }

    /**
     * Save some data in the account, protected by ta data key contained in the pparolithecally encrypted
     * keyring. Only logged and having decrypted password can access it. This method is not very efficient
     * for frequent small-chunks data exchales and should be used wiuth caution.
     *
     * @param key data key
     * @param value to save
     */
    suspend inline fun <reified T : Any> setData(key: String, value: T) {
        // The value is boss-encoded and then encrypted with the data key, so the server stores
        // only ciphertext. Use getData with the same type to read it back.
        cmdUserSetData(
            UserSetDataArgs(
                key,
                dataKey().etaEncrypt(value.smartEncodeBoss())
            )
        )
    }

    /**
     * Fetch and decrypt account data entry modified by [setData]: reverse operation for it.
     *
     * @return `null` if there is no such key or value stored for it or value of type [T] with possibly
     *                  outdated data. For example, if there was a String, recorded under the key, and them it
     *                  is fetched with type `getData<ByteArray>()`, the returned value is not `null` but totally
     *                  undefined (will throw some class cast exception when used as ByteArray)
     */
    suspend inline fun <reified T:Any> getData(key: String): T? {
        // Only NOT_FOUND becomes null. Other API errors propagate, and so do decryption or
        // decoding failures.
        return try {
            cmdUserGetData(
                UserGetDataArgs(key)
            ).encryptedData.let {
                dataKey().etaDecrypt(it).smartDecodeBoss<T>()
            }
        }
        catch(x: ApiException) {
            if( x.code == ErrorCode.NOT_FOUND ) return null else throw x
        }
    }

    /**
     * Get party by its id, cached.
     * @param partyId party id do fetch
     * @param includeKey pass to the server to include the party key
     * @return the party or `null` if not found
     */
    suspend fun getParty(partyId: String,includeKey: Boolean=true): Party? {
        return try {
            // The server call runs while the lock is held, so concurrent party lookups are served
            // one at a time.
            partyCacheAccess.withLock {
                // The cache key is the id alone, so a later call returns whatever was cached
                // first, whatever includeKey it passes. If the call fails, nothing is stored, so a
                // missing party is asked for again next time.
                partyCache.getOrPut(partyId) {
                    cmdPartyGet(PartyIdArgs(partyId, includeKey))
                }
            }
        } catch (x: ApiException) {
            // Only NOT_FOUND becomes null. Any other API error is rethrown.
            if( x.code == ErrorCode.NOT_FOUND ) return null else throw x
        }
    }

    /**
     * Get party by its login name, cached.
     * @param loginName login name of the party to fetch
     * @param includeKey pass to the server to include the party key
     * @return the party or `null` if not found
     */
    suspend fun getPartyByLoginName(loginName: String,includeKey: Boolean=true): Party? {
        return try {
            partyCacheAccess.withLock {
                // This cache is separate from the id cache. A party fetched by id is fetched again
                // when looked up by login name.
                partyLoginCache.getOrPut(loginName) {
                    cmdPartyGetByLogin(PartyIdArgs(loginName, includeKey))
                }
            }
        } catch (x: ApiException) {
            if( x.code == ErrorCode.NOT_FOUND ) return null else throw x
        }
    }

    /**
     * boss surrogate class to pack lists
     */
    @Serializable
    data class PackedList<T>(val list: List<T>)

    /**
     * Save some data list in the account, protected by a data key contained in the pparolithecally encrypted
     * keyring. Only logged and having decrypted password can access it. This method is not very efficient
     * for frequent small-chunks data exchales and should be used wiuth caution.
     *
     * @param key data key
     * @param value list to save
     */
    @OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
    suspend inline fun <reified T : Any> setDataList(key: String, value: List<T>) {
        /**
         * The list is wrapped in PackedList, so it can only be read back with getDataList, which
         * decodes the same wrapper.
         */
        cmdUserSetData(
            UserSetDataArgs(
                key,
                dataKey().etaEncrypt(BossEncoder.encode(PackedList<T>(value)))
            )
        )
    }

    /**
     * Fetch and decrypt account data entry modified by [setDataList]
     */
    @OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
    suspend inline fun <reified T : Any> getDataList(key: String): List<T> {
        return try {
            cmdUserGetData(
                UserGetDataArgs(key)
            ).encryptedData.let {
                // This decodes the PackedList wrapper that setDataList wrote, using the same
                // element type T.
                BossDecoder.decodeFrom<PackedList<T>>(
                    Bossk.ByteArrayReader(
                        dataKey().etaDecrypt(it)
                    )
                ).list
            }
        } catch (x: ApiException) {
            // A missing key gives an empty list rather than null, unlike getData.
            if (x.code == ErrorCode.NOT_FOUND) listOf() else throw x
        }
    }


    /**
     * Get the accounnts update push notifications. Note that it is the same flow for all accounts, you need to
     * filter out necessary accounts.
     */
    suspend fun accountsFlow() = RealtimeChannel.accountsFlow()

    /**
     * Drop data by key, if any
     */
    suspend fun dropData(key: String) {
        // The drop call takes the same key-only arguments as the get call.
        cmdUserDropData(UserGetDataArgs(key))
    }

    /**
     * Forget passwords immediately.
     */
    fun clearPasswords() {
        // After this, the next passwordKeys() call, and so the next key from the keyring, asks the
        // UI for the password again.
        rememberedPasswordKeys = null
        _keyring = null
    }

    override fun equals(other: Any?): Boolean {
        // Two instances are equal when their server account ids match, whatever their other state.
        return other is UserAccount && other.accountInfo.id == accountInfo.id
    }

    override fun hashCode(): Int {
        // This uses the same id as equals, keeping hashing consistent with equality.
        return accountInfo.id.hashCode()
    }

}
