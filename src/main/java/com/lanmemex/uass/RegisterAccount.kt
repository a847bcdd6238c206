/*
 * Registers an account. Random derivation parameters turn the password into keys, and these keys
 * encrypt a new keyring that holds a generated main key and a random data key. A separate
 * generated login key signs the register request sent over GuestAPI's connection. On success the
 * returned account info becomes the current GuestAPI account. Two known API error codes map to
 * dedicated results, and every other caught failure maps to an error result.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.AccountInfo
import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.RegisterArgsPayload
import com.lanmemex.uass.shared.SignedRecordArgs
import com.lanmemex.uass.shared.UassCommand

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import net.sylerio.unikrypto.Keyring
import net.sylerio.unikrypto.symmetricKeys

/**
 * Register a new account on the server.
 * @param testMode if true, derivation uses 500 rounds instead of [rounds] and the registration is sent as a test one
 * @param rounds the derivation iterations count.
 */
internal suspend fun registerAccount(
    testMode: Boolean,
    rounds: Int,
    login: String,
    inviteCode: String?,
    password: String
): RegistrationResult {
    // The generator is started before derivation, and keys are taken from it only after derivation
    // has finished.
    GuestAPI.keyGenerator.start()
    // For example, testMode true with rounds 100000 derives with 500 rounds, while testMode false
    // uses the 100000.
    val derivationParams = DerivationParams.random(if (testMode) 500 else rounds)
    val passwordKeys = coroutineScope {
        async { derivePasswordKeys(password, derivationParams) }.await()
    }
    val mainKey = GuestAPI.keyGenerator.getKey()
    val loginKey = GuestAPI.keyGenerator.getKey()
    val keyring = Keyring(
        "main" to mainKey,
        "data" to symmetricKeys.random()
    )
    // Failures before this point, in key generation, derivation or keyring creation, are not
    // caught here and reach the caller.
    return try {
        val encryptedRecord = passwordKeys.encryptKeyring(keyring)
        val res: AccountInfo =
            UassCommand.AUTH_REGISTER.call(
                GuestAPI.connection,
                SignedRecordArgs(
                    loginKey,
                    RegisterArgsPayload(
                        login,
                        passwordKeys.token,
                        passwordKeys.encryptLoginObject(loginKey),
                        encryptedRecord,
                        mainKey.publicKey,
                        derivationParams,
                        inviteCode,
                        testMode
                    ),
                    GuestAPI.connection.await().getTSKOrException()
                )
            )
        // The account is stored in GuestAPI before OK is returned, so callers see it as current.
        val acc = UserAccount(res, passwordKeys)
        GuestAPI.updateAccount(acc)
        RegistrationResult.OK(acc)
    } catch (x: ApiException) {
        // Any other API code becomes an Error result carrying the server's text and the exception.
        when (x.code) {
            ErrorCode.LOGIN_NAME_UNAVAILABLE -> RegistrationResult.LoginUnavailable
            ErrorCode.INVALID_INVITE_CODE -> RegistrationResult.InvalidInviteCode
            else -> RegistrationResult.Error(x.text, x)
        }
    } catch (x: Exception) {
        // Any failure that is not an API exception is printed and reported with its text.
        x.printStackTrace()
        RegistrationResult.Error("unexpected exception: $x")
    }
}
