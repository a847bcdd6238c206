package com.lanmemex.uass.client

import com.lanmemex.uass.DerivationParams
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.bossk.Bossk
import net.sylerio.unikrypto.Keyring
import net.sylerio.unikrypto.PrivateKey
import net.sylerio.unikrypto.symmetricKeys

/**
 * Keys derived from the password: 96 bytes of PBKDF2 split into the [token] (known to the service),
 * the login object key and the keyring key (never leave the client).
 */
class PasswordKeys(derived: ByteArray) {

    /**
     * Sent at registration; the service proves the password with it, see [seedToken].
     */
    val token: ByteArray = derived.copyOfRange(0, 32)

    private val loginObjectKey = symmetricKeys.create(derived.copyOfRange(32, 64))
    private val keyringKey = symmetricKeys.create(derived.copyOfRange(64, 96))

    /**
     * Answer to the service's token seed: HMAC-SHA256 keyed by [token] over [tokenSeed].
     */
    fun seedToken(tokenSeed: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(token, "HmacSHA256"))
            doFinal(tokenSeed)
        }

    @Serializable
    class LoginObject(val privateKey: PrivateKey)

    fun encryptLoginObject(loginKey: PrivateKey): ByteArray =
        loginObjectKey.etaEncrypt(BossEncoder.encode(LoginObject(loginKey)))

    fun decryptLoginObject(encrypted: ByteArray): LoginObject =
        BossDecoder.decodeFrom(Bossk.ByteArrayReader(loginObjectKey.etaDecrypt(encrypted)))

    fun encryptKeyring(keyring: Keyring): ByteArray = keyringKey.etaEncrypt(keyring.pack())

    /**
     * Throws when the keyring was not encrypted with these keys.
     */
    fun decryptKeyring(encrypted: ByteArray): Keyring = Keyring.unpack(keyringKey.etaDecrypt(encrypted))

    companion object {
        fun deriveFrom(password: String, params: DerivationParams) = PasswordKeys(
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), params.salt, params.rounds, 96 * 8)).encoded
        )
    }
}
