/*
 * Holds the arguments for a registration as one serializable value: login name, token, encrypted
 * login object and keyring bytes, public key, derivation parameters and an optional invite code.
 */
package com.lanmemex.uass.shared

import com.lanmemex.uass.DerivationParams
import kotlinx.serialization.Serializable
import net.sylerio.unikrypto.PublicKey

/**
 * When testMode is missing from the input, it takes its default of false.
 */
@Serializable
class RegisterArgsPayload(
    val loginName: String,
    val token: ByteArray,
    val encryptedLoginObject: ByteArray,
    val encryptedKeyring: ByteArray,
    val publicKey: PublicKey,
    val derivationParams: DerivationParams,
    val inviteCode: String?,
    val testMode: Boolean = false,
)
