package com.lanmemex.uass.shared.api.unit

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.lanmemex.uass.shared.BigDecimalSerializer
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import net.sylerio.kryptools.randomId
import net.sylerio.mptools.Now
import net.sylerio.unikrypto.HashAlgorithm

/**
 * Application, the primary document of the UASS. An applicant creates an application to obtain access to the
 * unit or some rights over it.
 */
@Serializable
class UnitApplication private constructor(
    val title: String,
    val text: String,
    @Serializable(with = BigDecimalSerializer::class)
    val amount: BigDecimal,
    val id: String = randomId(17),
    /**
     * Creation time of the application
     */
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant = Now(),
) {

    /**
     * A Message can record a move between these states in its oldStatus and newStatus, which
     * default to null.
     */
    enum class Status {
        Draft,
        Submitted,
        Feedback,
        Approved,
        Executed,
        Rejected;

        /**
         * Only Approved counts as dynamic; the value is computed once per constant, on first
         * access.
         */
        val isDynamic: Boolean by lazy { this == Approved }
    }

    /**
     * Who posted a Message.
     */
    enum class Author {
        Applicant,
        Agent,
        System
    }

    /**
     * A message on the application. It may also carry a status transition and field changes.
     */
    @Serializable
    data class Message(
        val from: Author,
        /**
         * Text of the message, possibly empty
         */
        val text: String,
        val changes: List<Change>,
        val oldStatus: Status? = null,
        val newStatus: Status? = null,
        val createdAt: @Serializable(with = InstantIso8601Serializer::class) Instant = Now(),
        val uid: String = randomId(7)
    )

    /**
     * A single field edit carried by a Message; old and new values are both kept as strings,
     * whatever the field's type.
     */
    @Serializable
    data class Change(val fieldName: String, val oldValue: String, val newValue: String) {
    }

    /**
     * A file shared with the application. It carries the file digest and the hash algorithm used, so the
     * file content can be verified against it.
     */
    @Serializable
    data class SharedFile(
        val uid: String,
        val fileName: String,
        val description: String,
        val hashAlgorithm: HashAlgorithm,
        val digest: ByteArray,
    ) {

    }

    suspend fun postMessage(text: String): UnitApplication? {
        TODO()
    }

    suspend fun delete() {
        TODO()
    }

    suspend fun refresh(): UnitApplication? {
        TODO()
    }

    /**
     * Attach a file to the application. Currently does nothing.
     */
    suspend fun attachFile(name: String, description: String, data: ByteArray) {
    }

    /**
     * The constructor is private, so code outside this class gets instances only through these
     * members.
     */
    companion object {
        /**
         * Get application by its identifier.
         */
        suspend fun byId(): UnitApplication? {
            TODO()
        }

        /**
         * Retrieve draft application or create a new one.
         */
        suspend fun getOrCreateDraft(): UnitApplication? {
            TODO()
        }

        /**
         * List all the applications associated with the current identity
         */
        suspend fun all(): Flow<UnitApplication> {
            TODO()
        }
    }
}
