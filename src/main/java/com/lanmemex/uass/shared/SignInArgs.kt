package com.lanmemex.uass.shared

import com.lanmemex.uass.DerivationParams
import kotlinx.serialization.Serializable

@Serializable
class SignInRequestArgs(val loginName: String)

/**
 * [tokenSeed] is to be answered with PasswordKeys.seedToken.
 */
@Serializable
class SignInRequestResult(val kdfParams: DerivationParams, val tokenSeed: ByteArray)

@Serializable
class SignInObjectRequestArgs(val loginName: String, val seededToken: ByteArray)

@Serializable
class SignInObjectRequestResult(val encryptedLoginObject: ByteArray)

/**
 * Payload of the sign-in record signed by the login key; its nonce is the session TSK.
 */
@Serializable
class SignInPayload(val comment: String? = null)
