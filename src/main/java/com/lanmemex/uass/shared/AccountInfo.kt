/*
 * Bundles one account's identity, permission flags, public key identity, creation time, encrypted
 * keyring and derivation parameters into one serializable value.
 */
package com.lanmemex.uass.shared

import com.lanmemex.uass.DerivationParams
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import net.sylerio.unikrypto.KeyIdentity

/**
 * The generated equals and hashCode compare encryptedKeyring by array identity, not by its bytes.
 */
@Serializable
data class AccountInfo(
    val id: Long,
    val loginName: String,
    val isAdmin: Boolean,
    val isBlocked: Boolean,
    val canUseExchange: Boolean,
    val isTest: Boolean,
    val hasInviteBonus: Boolean,
    val publicKeyId: KeyIdentity,
    val createdAt: Instant,
    val encryptedKeyring: ByteArray,
    val derivationParams: DerivationParams,
    val partyId: String,
)
