package com.lanmemex.uass

import com.lanmemex.uass.shared.EmptyResult
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.api.ApiCommand

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

import net.sylerio.mptools.CachedExpression
import net.sylerio.unikrypto.IdentifiableKeySerializer
import net.sylerio.unikrypto.KeyIdentity
import net.sylerio.unikrypto.PublicKey
import kotlin.reflect.typeOf

@Serializable
data class Party(
        val id: String,
        val name: String?,
        val publicKeyId: KeyIdentity,
        @Serializable(with = IdentifiableKeySerializer::class)
        val optPublicKey: PublicKey? = null,
) {

    /**
     * Not serialized; starts with optPublicKey when one was given.
     */
    @Transient
    private var _publicKey = CachedExpression(null,optPublicKey)

    /**
     * Get the public key of this party, requesting it from the server if it is not known yet.
     */
    suspend fun publicKey() = _publicKey.optGet { optPublicKey ?: cmdPartyGetKey(PartyIdArgs(id)).publicKey }

    /**
     * Get this party instance fresh from a server. The key is requested too only when it is
     * already cached in this instance.
     *
     * @return a party with fresh metadata from a server.
     */
    suspend fun refresh(): Party  {
        // Requests the key only when this instance already has one cached.
        return get(id,_publicKey.cachedOrNull() != null)
    }

    /**
     * Set up a new public key for this party. The supplied public key must match existing [publicKeyId].
     *
     * @param publicKey new public key
     */
    fun overridePublicKey(publicKey: PublicKey) {
        // A key with a different id is rejected and the cached key stays unchanged.
        if( publicKey.id != publicKeyId )
            ErrorCode.INVALID_PARAMETER.raise( "public key does not match party")
        // Only the cache changes; optPublicKey keeps its old value, so copy() will not carry this
        // key.
        _publicKey = CachedExpression(null,publicKey)
    }

    /**
     * Equality and hash use only id, so parties with other names or keys compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return if( other is Party ) other.id == this.id
        else false
    }

    override fun hashCode(): Int = id.hashCode()

    companion object {

        suspend fun get(id: String, includeKey: Boolean = false): Party =
            cmdPartyGet(PartyIdArgs(id, includeKey))
    }
}

/**
 * Each typeOf repeats the command's generic types; change both together.
 */
val cmdPartyGetKey = ApiCommand<PartyIdArgs, PublicKeyRecord>(
    "Party.getKey",
    typeOf<PartyIdArgs>(),
    typeOf<PublicKeyRecord>()
)

val cmdPartyGet = ApiCommand<PartyIdArgs, Party>(
    "Party.get",
    typeOf<PartyIdArgs>(),
    typeOf<Party>()
)

val cmdPartyGetByLogin = ApiCommand<PartyIdArgs, Party>(
    "Party.getByLogin",
    typeOf<PartyIdArgs>(),
    typeOf<Party>()
)

/**
 * Unlike the Party commands, this takes a bare PublicKey.
 */
val cmdUpdateMainKey = ApiCommand<PublicKey, EmptyResult>(
    "User.updateMainKey",
    typeOf<PublicKey>(),
    typeOf<EmptyResult>()
)
