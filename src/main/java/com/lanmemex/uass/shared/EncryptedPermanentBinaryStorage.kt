/*
 * Builds an encrypted key-value store by wrapping the file-backed PermanentBinaryStorage for the
 * given name with EncryptedBinaryStorage and the key.
 */
package com.lanmemex.uass.shared

import net.sylerio.boss_serialization_mp.KVBinaryStorage
import net.sylerio.unikrypto.EncryptedBinaryStorage
import net.sylerio.unikrypto.SymmetricKey

fun EncryptedPermanentBinaryStorage(name: String, key: SymmetricKey, clearOnOpenError: Boolean): KVBinaryStorage =
    EncryptedBinaryStorage(PermanentBinaryStorage(name), key, clearOnOpenError)
