package net.sylerio.mptools

import com.lanmemex.uass.shared.api.unit.UnitApplication
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossListEncoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.bossk.Bossk
import net.sylerio.unikrypto.HashAlgorithm
import net.sylerio.unikrypto.PrivateKey
import net.sylerio.unikrypto.SignedRecord
import kotlin.reflect.typeOf

/**
 * Helper entity to wrap a multi signed document, that a) could be any serializable object, or just
 * a bytearray/string and b) could carry more than one signature from different authors.
 */
@Serializable
class MultisignedDocument<Author>(
    /**
     * Packed document itself, as a single packed block (be encoded as a single boss value)
     */
    val packedDoc: ByteArray,
    val packedSignatures: List<ByteArray>
) {

    /**
     * The map of signatures by their authors, unpacked from [packedSignatures] on first access. Only
     * the signatures made over this very [packedDoc] count.
     */
    val signatures: Map<Author, Signature<Author>> by lazy {
        val digest = HashAlgorithm.SHA256.digest(packedDoc)
        packedSignatures.map { Signature<Author>(it) }.filter { it.documentDigest contentEquals digest }
            .map { it.author to it }.toMap()
    }

    /**
     * Decode the packed document as an instance of the given type.
     */
    inline fun <reified T> getDocument(): T {
        val br = Bossk.ByteArrayReader(packedDoc)
        return BossDecoder.decodeFrom(typeOf<T>(), br) as T
    }

    /**
     * Check if the document is signed by the particular author
     */
    fun isSignedBy(author: Author) = signatures.containsKey(author)

    /**
     * Time when the author signed the document, or null if there is no signature of this author.
     */
    fun signedAt(author: Author) = signatures[author]?.signedAt

    /**
     * Set a new signature and encode it, returning new instance of the document.
     */
    @Suppress("NAME_SHADOWING")
    fun addSignature(author: UnitApplication.Author, key: PrivateKey): MultisignedDocument<Author> {

        val packedSignature = SignedRecord.pack(key, SignaturePayload(author, HashAlgorithm.SHA256.digest(packedDoc)))

        val signatures = this.signatures + (author to Signature(packedSignature))

        return MultisignedDocument(
            packedDoc,
            signatures.values.map { it.packed }
        )
    }

    /**
     * Create a new instance wrapping [newDocument], packed as a single boss value, with no signatures.
     * Existing signatures are not carried over, so it is recommended to set the document first and then
     * add signatures.
     *
     * @param newDocument document to wrap; could be a [BossStruct], a list, a [String], a [ByteArray],
     *        a [Boolean], an [Instant], a [Number], any other serializable object, or null
     */
    inline fun <reified T> setDocument(newDocument: T?): MultisignedDocument<Author> {
        val writer = Bossk.ByteArrayWriter()
        if (newDocument == null) writer.write(arrayOf(null))
        else {
            if (newDocument is BossStruct) writer.write(arrayOf(newDocument))
            else {
                val serializer = serializer<T>()
                when (newDocument) {
                    is List<*> -> {
                        val obj = arrayListOf<Any?>()
                        BossListEncoder(obj).encodeSerializableValue(serializer, newDocument)
                        writer.write(arrayOf(obj))
                    }
                    is String, is ByteArray, is Boolean, is Instant, is Number -> writer.write(arrayOf(newDocument))
                    else -> {
                        val obj = BossStruct()
                        BossEncoder(obj).encodeSerializableValue(serializer, newDocument)
                        writer.write(arrayOf(obj.toMap()))
                    }
                }
            }
        }
        return MultisignedDocument(writer.toByteArray(), listOf())
    }

    class Signature<Author>(val packed: ByteArray, _signedRecord: SignedRecord? = null) {

        val signedRecord = _signedRecord ?: SignedRecord.unpack(packed)

        private val payload = BossDecoder.decodeFrom(
            typeOf<SignaturePayload<UnitApplication.Author>>(),
            signedRecord.payload
        )as SignaturePayload<Author>

        val author: Author
            get() = payload.author

        val signedAt: Instant
            get() = payload.signedAt

        val documentDigest: ByteArray
            get() = payload.documentDigest
    }

    @Serializable
    private class SignaturePayload<Author>(
        val author: Author,
        /**
         * SHA-256 digest of the signed document's packed form.
         */
        val documentDigest: ByteArray,
        @Serializable(InstantIso8601Serializer::class)
        val signedAt: Instant = Now(),
    )

}
