/*
 * Provides a single client object for the service, built on one ParsecSession that `setup` creates
 * and that completes `connection` once it connects. Every remote call awaits that deferred, sends
 * a `UassCommand` name with a Boss-encoded struct and decodes the reply, so calls made before
 * `setup` stay suspended. The signed-in user is kept in `currentAccount`, published through
 * `states`/`stateFlow` and persisted as `savedUserAccountInfo`. `updateAccount` is the only code
 * that assigns `currentAccount`, and `signIn`, `signOut` and `refreshStatus` all change the user
 * through it.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.AccountInfo
import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.CheckStatusResult
import com.lanmemex.uass.shared.Currency
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.GetCurrenciesResult
import com.lanmemex.uass.shared.OrderRecord
import com.lanmemex.uass.shared.SignInObjectRequestArgs
import com.lanmemex.uass.shared.SignInObjectRequestResult
import com.lanmemex.uass.shared.SignInPayload
import com.lanmemex.uass.shared.SignInRequestArgs
import com.lanmemex.uass.shared.SignInRequestResult
import com.lanmemex.uass.shared.SignedRecordArgs
import com.lanmemex.uass.shared.UassCommand
import com.lanmemex.uass.shared.api.OrderIdArgs
import com.lanmemex.uass.shared.api.cmdGetOrder

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.boss_serialization_mp.KVStorage
import net.sylerio.boss_serialization_mp.bossStructOf
import net.sylerio.mp_logger.LogTag
import net.sylerio.mp_logger.error
import net.sylerio.mp_logger.exception
import net.sylerio.mp_logger.info
import net.sylerio.mp_logger.warning
import net.sylerio.mptools.CachedExpression
import net.sylerio.parsec.ParsecSession
import net.sylerio.parsec.required
import net.sylerio.unikrypto.AheadPrivateKeyGenerator

object GuestAPI : LogTag("GtAPI") {

    /**
     * Kotlin's `complete` returns false once the deferred is done, so a later `onConnected`
     * callback cannot replace the first session.
     */
    val connection = CompletableDeferred<ParsecSession>()
    /**
     * While this is null, `savedUserAccountInfo` reads null and writes to it are dropped by the
     * `?.` calls.
     */
    var storage: KVStorage? = null
        internal set

    /**
     * In this object only `startGeneratingKeys` starts it.
     */
    val keyGenerator = AheadPrivateKeyGenerator(4096, 2)
    /**
     * Starts as Loading. `setup` moves it to NotSignedIn straight away when nothing is saved;
     * otherwise it stays Loading until the restore coroutine settles it.
     */
    internal val states = MutableStateFlow<ServiceState>(ServiceState.Loading)
    val stateFlow = states.asStateFlow()

    /**
     * The private setter limits assignment to this object, where only `updateAccount` writes it.
     */
    var currentAccount: UserAccount? = null
        private set

    fun setup(initializer: ParsecSession.Builder.() -> Unit) {
        val session = ParsecSession(GuestAPIStorageInitializer(initializer))
        // Each later remote call awaits the deferred completed here, so none is sent before the
        // first connection.
        session.onConnected { connection.complete(session) }
        // With saved info, the saved account is restored first, then the status check signs it
        // out unless the service still has it signed in. Any result other than SignedIn sets
        // NotSignedIn.
        savedUserAccountInfo?.let {
            info { "found saved user account: ${it.id}" }
            // The restore runs detached from the caller, so `setup` returns before the saved
            // account is checked with the service.
            GlobalScope.launch {
                rememberAccount(it)
                if (refreshStatus() !is ServiceState.SignedIn) {
                    warning { "saved user account ${it.id} could not be restored" }
                    states.value = ServiceState.NotSignedIn
                }
            }
        } ?: run {
            states.value = ServiceState.NotSignedIn
        }
    }

    /**
     * Kept under the single storage key "savedUserAccount"; `updateAccount` writes it on sign-in
     * and `clearUserData` sets it to null.
     */
    var savedUserAccountInfo: AccountInfo?
        get() = storage?.get<AccountInfo>("savedUserAccount")
        set(value) {
            storage?.set("savedUserAccount", value)
        }

    /**
     * The reply is decoded as a generic struct and only its "loginNameAvailable" boolean is read.
     */
    suspend fun isLoginNameAvailable(login: String): Boolean {
        return BossDecoder.decodeFrom<BossStruct>(
            connection.await()
                .call(
                    UassCommand.CHECK_NAME_AVAILABLE.name,
                    bossStructOf("loginName" to login)
                )
        ).required("loginNameAvailable")
    }

    suspend fun isValidInviteCode(code: String): Boolean =
        BossDecoder.decodeFrom<BossStruct>(
            connection.await().call(
                UassCommand.CHECK_INVITE_CODE.name, bossStructOf("inviteCode" to code)
            )
        ).required("isValid")

    fun startGeneratingKeys() {
        keyGenerator.start()
    }

    /**
     * Runs `registerAccount` inside its own coroutine scope, passing the default of 75000 rounds
     * unless the caller supplies another value.
     */
    suspend fun register(
        login: String,
        password: String,
        inviteCode: String? = null,
        rounds: Int = 75000,
        testMode: Boolean = false
    ): RegistrationResult =
        coroutineScope {
            registerAccount(testMode, rounds, login, inviteCode, password)
        }


    suspend fun signIn(login: String, password: String) =
        signIn(login, password, 0)

    /**
     * Sign-in takes three round trips. REQUEST_SIGN_IN returns the KDF parameters and a token
     * seed. The password is derived locally, and the seeded token fetches the encrypted login
     * object, which only the password keys can decrypt. Its private key then signs a payload bound
     * to the session's TSK for PERFORM_SIGN_IN, which returns the account info.
     */
    private suspend fun signIn(
        login: String,
        password: String,
        tryNumber: Int
    ): SignInResult {
        try {
            // Kept so its TSK can be used below; each later `await` returns this same completed
            // session.
            val session = connection.await()
            val signInRequestResult = BossDecoder.decodeFrom<SignInRequestResult>(
                connection.await()
                    .call(
                        UassCommand.REQUEST_SIGN_IN.name,
                        BossEncoder.encodeToStruct(SignInRequestArgs(login))
                    )
            )
            val kdfParams: DerivationParams = signInRequestResult.kdfParams
            val passwordKeys = kdfParams.deriveFrom(password)
            val resp = BossDecoder.decodeFrom<SignInObjectRequestResult>(
                connection.await().call(
                    UassCommand.REQUEST_SING_IN_OBJECT.name,
                    BossEncoder.encodeToStruct(
                        SignInObjectRequestArgs(login, passwordKeys.seedToken(signInRequestResult.tokenSeed))
                    )
                )
            )
            val loginObject = passwordKeys.decryptLoginObject(resp.encryptedLoginObject)

            val signInKey = loginObject.privateKey
            // the session token is signed with the login key to prove the password knowledge
            val signed = SignedRecordArgs(signInKey, SignInPayload(null), session.getTSKOrException())


            val accountInfo = BossDecoder.decodeFrom<AccountInfo>(
                connection.await()
                    .call(
                        UassCommand.PERFORM_SIGN_IN.name,
                        BossEncoder.encodeToStruct(signed)
                    )
            )
            // From here the new account is already current and the state is SignedIn, before the
            // party check runs.
            val account = UserAccount(accountInfo, passwordKeys)
            updateAccount(account)
            with(account) {
                // We check the party record exists
                val currentParty = getParty(partyId)
                if (currentParty != null) {
                    // The key is also updated when the party has no public key at all, not only
                    // when its id differs from `mainKey()`.
                    if (currentParty.optPublicKey == null || currentParty.optPublicKey.id != mainKey().id) {
                        info { "party key differs from the main key, updating" }
                        val k = mainKey()
                        cmdUpdateMainKey(k.publicKey)
                        info { "main key updated: ${k.id}" }
                    }
                } else {
                    warning { "party record not found: $partyId" }
                }
            }
            return SignInResult.OK(account)
        } catch (x: ApiException) {
            // With RETRY_LOGIN the call repeats with `tryNumber` 1, then 2. At 2 the check `2 > 1`
            // returns BadCredentials, so at most three attempts are made.
            return when (x.code) {
                ErrorCode.INVALID_CREDENTIALS, ErrorCode.NOT_FOUND -> SignInResult.BadCredentials
                ErrorCode.RETRY_LOGIN -> {
                    if (tryNumber > 1) SignInResult.BadCredentials
                    else signIn(login, password, tryNumber + 1)
                }

                else -> {
                    error { "unexpected api error: $x" }
                    SignInResult.Error("unexpected api error: $x")
                }
            }
        } catch (x: CancellationException) {
            throw x
        } catch (x: Exception) {
            exception { "unexpected error in signIn" to x }
            return SignInResult.Error("unexpected error: $x")
        }
    }

    /**
     * Signs out in three cases: the service reports a different account id than the local one, the
     * service is signed in with no local account, or a local account exists but the service
     * reports none. For example, local id A with service id B leads to `signOut`, and NotSignedIn
     * is returned. Otherwise the current state is returned unchanged.
     */
    suspend fun refreshStatus(): ServiceState {
        val status = BossDecoder.decodeFrom<CheckStatusResult>(
            connection.await().call(UassCommand.CHECK_STATUS.name, bossStructOf())
        )
        info { "service status: $status" }
        status.accountInfo?.let { statusAccount ->
            if (currentAccount != null) {
                if (statusAccount.id != currentAccount?.accountInfo?.id) {
                    warning { "signed in account differs from the current one, signing out" }
                    signOut()
                    // Returning here matters: after `signOut` `currentAccount` is null while
                    // `status.accountInfo` is not, so the check below would call `signOut` a
                    // second time.
                    return stateFlow.value
                }
            }
        }
        if (currentAccount == null && status.accountInfo != null) {
            // There is no user yet! we clear the session to avoid unwanted signed in state
            warning { "session is signed in without a local account, signing out" }
            signOut()
        } else if (currentAccount != null && status.accountInfo == null) {
            info { "session is not signed in anymore, signing out" }
            signOut()
        }
        return stateFlow.value
    }

    val account: UserAccount get() = currentAccount ?: ErrorCode.NOT_SIGNED_IN.raise()

    val userAccountOrThrow: UserAccount get() = currentAccount ?: ErrorCode.NOT_SIGNED_IN.raise()

    /**
     * An equal account is ignored. Switching from one account to another first clears the saved
     * info, then stores the new account's info. Because `currentAccount` is assigned before
     * `states` is emitted, collectors already see the matching account.
     */
    fun updateAccount(newAccount: UserAccount?) {
        if (currentAccount == newAccount)
            return
        if (newAccount != null) {
            if (currentAccount != null) {
                // we change the user
                println("clearing user data on change acc")
                clearUserData()
                currentAccount = null
            }
            currentAccount = newAccount
            // Written after `clearUserData`, so the new account's info replaces the null written
            // when switching users.
            savedUserAccountInfo = newAccount.accountInfo
            states.value = ServiceState.SignedIn(newAccount)

        } else {
            println("clearing user data as requested")
            currentAccount = null
            // We signed out
            clearUserData()
            states.value = ServiceState.NotSignedIn
        }
    }

    private fun clearUserData() {
        savedUserAccountInfo = null
    }

    /**
     * The service is signed out first, then the session's TSK is cleared, and local state is
     * dropped last. If the remote call throws, the local account and saved info stay as they were.
     */
    suspend fun signOut() {
        BossDecoder.decodeFrom<BossStruct>(
            connection.await().call(UassCommand.SIGN_OUT.name, bossStructOf())
        )
        connection.await().clearTSK()
        updateAccount(null)
    }

    /**
     * `getCurrencies`, `getBaseCurrency` and `currencyWithCode` all read through
     * `getCurrencyData`, which hands the GET_CURRENCIES call to this `get`.
     */
    private val currencyCache = CachedExpression<GetCurrenciesResult>()

    private suspend fun getCurrencyData() = currencyCache.get {
        BossDecoder.decodeFrom<GetCurrenciesResult>(
            connection.await().call(UassCommand.GET_CURRENCIES.name, bossStructOf())
        )
    }

    suspend fun getCurrencies() = getCurrencyData().currencies
    suspend fun getBaseCurrency() = getCurrencyData().baseCurrency
    /**
     * Kotlin's `first` throws NoSuchElementException when no currency has the given code.
     */
    suspend fun currencyWithCode(code: String): Currency = getCurrencies().first { it.code == code }

    // Test support calls
    suspend fun deleteTestUser(loginName: String) :Boolean =
        BossDecoder.decodeFrom<BossStruct>(
            connection.await().call(UassCommand.DELETE_TEST_USER.name, bossStructOf(
                "loginName" to loginName
            ))
        ).required("result")

    /**
     * Wraps the id in `OrderIdArgs` and returns the record from `cmdGetOrder` as is.
     */
    internal suspend fun getOrder(orderId: Long): OrderRecord {
        return cmdGetOrder(OrderIdArgs(orderId))
    }
}
