package com.lanmemex.uass

import com.lanmemex.uass.client.PasswordKeys
import java.security.SecureRandom
import kotlinx.serialization.Serializable

/**
 * Parameters of the password keys derivation (PBKDF2 with HMAC-SHA256): [rounds] iterations over [salt].
 */
@Serializable
class DerivationParams(val rounds: Int, val salt: ByteArray) {

    fun deriveFrom(password: String): PasswordKeys = PasswordKeys.deriveFrom(password, this)

    companion object {
        fun random(rounds: Int) = DerivationParams(rounds, ByteArray(32).also { SecureRandom().nextBytes(it) })
    }
}

fun derivePasswordKeys(password: String, params: DerivationParams): PasswordKeys = params.deriveFrom(password)
