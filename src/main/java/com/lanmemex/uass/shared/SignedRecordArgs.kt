/*
 * Builds and reads signed argument records. The companion invoke packs an optional nonce and the
 * payload's Boss struct, signs those bytes with the private key, and packs the type code, public
 * key, signature and data into one byte array. unpack hands those bytes to SignedRecord.unpack.
 */
package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.bossk.Bossk
import net.sylerio.unikrypto.PrivateKey
import net.sylerio.unikrypto.SignedRecord

@Serializable
data class SignedRecordArgs(
    val signedRecord: ByteArray
) {

    fun unpack(block: (SignedRecord) -> Unit) = SignedRecord.unpack(signedRecord, block)

    companion object {

        inline operator fun <reified T : Any?> invoke(
            key: PrivateKey,
            payload: T?, nonce: ByteArray? = null
        ): SignedRecordArgs {
            val recordType = SignedRecord.Type.default
            // Data is always the nonce and the payload struct,
            // an empty struct stands in for a missing payload
            val struct = payload?.let { BossEncoder.encodeToStruct<T>(it) }
            val data = Bossk.pack(arrayOf(nonce, struct ?: BossStruct.EMPTY))
            // Fields are packed as type code, public key, signature, data, and the signature
            // covers only the packed data bytes.
            return SignedRecordArgs(
                Bossk.pack(
                    arrayOf(
                        recordType.code,
                        key.publicKey.packed,
                        key.sign(data, recordType.hashAlgorithm),
                        data
                    )
                )
            )
        }
    }
}
