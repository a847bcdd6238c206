/*
 * Serializable key record: an identity plus an optional public key and an optional expiry.
 */
package com.lanmemex.uass

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import net.sylerio.unikrypto.IdentifiableKeySerializer
import net.sylerio.unikrypto.KeyIdentity
import net.sylerio.unikrypto.PublicKey

/**
 * The expiry is written as an ISO-8601 instant string.
 */
@Serializable
data class PublicKeyRecord(
    val keyId: KeyIdentity,
    @Serializable(with = IdentifiableKeySerializer::class)
    val publicKey: PublicKey?,
    @Serializable(with = InstantIso8601Serializer::class)
    val expiresAt: Instant?,
)
