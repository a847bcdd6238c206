// Stand-in for the maker's unikrypto SignedRecord (written from this project's callers): RSA signatures of the JDK.
package net.sylerio.unikrypto

import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.bossk.Bossk

/**
 * A record signed by [publicKey]'s owner: packed as (type code, packed public key, signature, data)
 * where data packs (nonce, payload struct) and the signature covers data with the type's hash algorithm.
 */
class SignedRecord(val type: Type, val publicKey: PublicKey, val nonce: ByteArray?, val payload: BossStruct) {

    enum class Type(val code: Int, val hashAlgorithm: HashAlgorithm) {
        RSA_SHA256(1, HashAlgorithm.SHA256);

        companion object {
            val default = RSA_SHA256
        }
    }

    companion object {
        /**
         * Pack a record whose payload is the struct of [pairs], with no nonce.
         */
        fun pack(key: SigningKey, vararg pairs: Pair<String, Any?>): ByteArray =
            packStruct(key, null, BossStruct.from(*pairs))

        /**
         * Pack a record whose payload is the struct of [payload].
         */
        inline fun <reified T> pack(key: SigningKey, payload: T, nonce: ByteArray? = null): ByteArray =
            packStruct(key, nonce, payload?.let { BossEncoder.encodeToStruct<T>(it) })

        fun packStruct(key: SigningKey, nonce: ByteArray?, struct: BossStruct?): ByteArray {
            val type = Type.default
            val data = Bossk.pack(nonce, struct ?: BossStruct.EMPTY)
            return Bossk.pack(type.code, key.publicKey.packed, key.sign(data, type.hashAlgorithm), data)
        }

        /**
         * Unpack the record and check its signature; throws IllegalArgumentException on a bad one.
         */
        fun unpack(packed: ByteArray): SignedRecord {
            val (code, packedKey, signature, data) = Bossk.unpack(packed) as List<*>
            val type = Type.values().firstOrNull { it.code == (code as Number).toInt() }
                ?: throw IllegalArgumentException("unknown signed record type: $code")
            val publicKey = PublicKey(packedKey as ByteArray)
            if (!publicKey.checkSignature(data as ByteArray, signature as ByteArray, type.hashAlgorithm))
                throw IllegalArgumentException("bad signature")
            val (nonce, payload) = Bossk.unpack(data) as List<*>
            return SignedRecord(type, publicKey, nonce as ByteArray?, @Suppress("UNCHECKED_CAST") BossStruct(payload as Map<String, Any?>))
        }

        /**
         * Unpack (and check) the record, then hand it to [block].
         */
        fun unpack(packed: ByteArray, block: (SignedRecord) -> Unit): SignedRecord = unpack(packed).also(block)
    }
}
