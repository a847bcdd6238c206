package com.lanmemex.uass.shared.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed hierarchy of async block types, serialized polymorphically by their serial names.
 */
@Serializable
sealed class AsyncBlock {

    /** Negative acknowledgement. */
    @Serializable
    @SerialName("nack")
    object Nack : AsyncBlock()

    /**
     * Acknowledgement carrying encrypted credentials.
     *
     * @param sessionId session identifier.
     * @param encryptedCredentials encrypted credentials.
     */
    @Serializable
    @SerialName("ack")
    class Ack(
        val sessionId: String,
        val encryptedCredentials: ByteArray
    ) : AsyncBlock()

    /** Acceptance block. */
    @Serializable
    @SerialName("acpt")
    object Accept : AsyncBlock()

    /**
     * Data block with an encrypted payload.
     *
     * @param encrypted encrypted payload.
     */
    @Serializable
    @SerialName("data")
    class Data(
        val encrypted: ByteArray
    ) : AsyncBlock()
}
