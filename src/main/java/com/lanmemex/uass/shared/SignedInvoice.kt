/*
 * Wraps a packed signed record holding an invoice, together with its server-side status: payment
 * operation, rejection time and creation time. The invoice is decoded lazily from the record.
 * Decoding also fills signedRecord, which the issuer check needs to compare signing keys. Instance
 * methods call server commands to refresh, pay or reject the invoice. The companion fetches one
 * invoice, a page of invoices or a flow over every page, and signs new invoices.
 */
package com.lanmemex.uass.shared

import com.lanmemex.uass.Party
import com.lanmemex.uass.shared.api.ApiAccount
import com.lanmemex.uass.shared.api.InvoiceIdArgs
import com.lanmemex.uass.shared.api.InvoiceListArgs
import com.lanmemex.uass.shared.api.InvoiceListResult
import com.lanmemex.uass.shared.api.cmdInvoiceGet
import com.lanmemex.uass.shared.api.cmdInvoiceList
import com.lanmemex.uass.shared.api.cmdInvoiceReject

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.bossk.Bossk
import net.sylerio.unikrypto.PrivateKey
import net.sylerio.unikrypto.SignedRecord

@Serializable
class SignedInvoice(
    val packedSignedRecord: ByteArray,
    val operation: ApiOperation? = null,
    @Serializable(InstantIso8601Serializer::class)
    val rejectedAt: Instant? = null,
    val rejectedByCustomer: Boolean? = null,
    @Serializable(InstantIso8601Serializer::class)
    val createdAt: Instant = Clock.System.now()
) {
    /**
     * Rejection depends only on whether a rejection time exists; rejectedByCustomer is not
     * consulted.
     */
    val isRejected by lazy { rejectedAt != null }
    /**
     * Paid status and paidAt both come from the attached operation alone.
     */
    val isPaid by lazy { operation != null }
    val paidAt by lazy { operation?.createdAt }

    /**
     * Not serialized; it stays null until invoice is first read, and it is set only after decoding
     * and the total check succeed.
     */
    @Transient
    var signedRecord: SignedRecord? = null

    /**
     * Unpacks the record, decodes its payload map into an Invoice and fails with INVALID_INVOICE
     * when totals don't add up, leaving signedRecord null in that case.
     */
    val invoice by lazy {
        val sr = SignedRecord.unpack(packedSignedRecord)
        @Suppress("UNCHECKED_CAST")
        val map = sr.payload as Map<Any?, Any?>
        val i = BossDecoder.decodeFrom<Invoice>(map)
        if (!i.isCorrect) ErrorCode.INVALID_INVOICE.raise("total amount incorrect")
        signedRecord = sr
        i
    }

    val uniqueId by lazy { invoice.uniqueId }

    /**
     * Repeats the total check, then matches the invoice against the issuer party fetched via
     * issuedBy().
     */
    suspend fun checkedInvoice(): Invoice {
        if (!invoice.isCorrect) ErrorCode.INVALID_INVOICE.raise("total amount incorrect")
        checkIssuerParty(invoice.issuedBy())
        return invoice
    }

    /**
     * Reading invoice first ensures signedRecord has been set, so the non-null assertion holds
     * once decoding succeeds. Both the party id and the signing key id must match before the
     * party's key is overridden with the key carried in the record.
     */
    fun checkIssuerParty(issuedBy: Party) {
        val i = invoice
        val sr = signedRecord!!
        if (issuedBy.id != i.issuerPartyId)
            ErrorCode.INVALID_INVOICE.raise("invoice partyId does not match")
        if (issuedBy.publicKeyId != sr.publicKey.id)
            ErrorCode.INVALID_INVOICE.raise("signed by wrong party, issuer signature required")
        // ok, party is now trusted, we can override the issuer party public key
        issuedBy.overridePublicKey(sr.publicKey)
    }

    suspend fun refresh(): SignedInvoice = cmdInvoiceGet(InvoiceIdArgs(invoice.uniqueId))

    /**
     * Pays the full invoice total from the given account, then refetches the invoice so the
     * returned copy shows the new state; this instance is not updated.
     */
    suspend fun pay(account: ApiAccount): SignedInvoice {
        val order = InvoicePaymentOrder(
            account.id,
            invoice.total,
            "Payment for invoice $uniqueId",
            uniqueId
        )
        order.submit()
        return refresh()
    }

    suspend fun reject() {
        cmdInvoiceReject(InvoiceIdArgs(invoice.uniqueId))
    }

    /**
     * createdAt and rejectedByCustomer do not affect equality.
     */
    override fun equals(other: Any?): Boolean =
        other is SignedInvoice &&
                other.invoice == invoice &&
                operation == other.operation &&
                paidAt == other.paidAt &&
                rejectedAt == other.rejectedAt

    override fun hashCode(): Int =
        invoice.hashCode() + (paidAt?.hashCode() ?: 0) + (rejectedAt?.hashCode() ?: 0)

    override fun toString(): String = "Signed $invoice"

    companion object {
        /**
         * NOT_FOUND becomes null; every other API error is rethrown.
         */
        suspend fun get(uniqueId: String): SignedInvoice? {
            return try {
                cmdInvoiceGet(InvoiceIdArgs(uniqueId))
            } catch (x: ApiException) {
                if (x.code == ErrorCode.NOT_FOUND) null
                else throw x
            }
        }

        suspend fun get(
            since: Instant,
            until: Instant,
            showNew: Boolean = true,
            showPaid: Boolean = true,
            showRejected: Boolean = true,
            limit: Int = 50,
        ): InvoiceListResult {
            return cmdInvoiceList(InvoiceListArgs(since, until, showNew, showPaid, showRejected, limit))
        }

        /**
         * Pages backwards in time. While each batch is processed, until moves down to the oldest
         * createdAt seen, and the next request uses that bound. For example, if a batch of 20 has
         * its oldest invoice at T, the next call asks for invoices up to T. Ids in reported ensure
         * that an invoice returned in more than one batch is emitted only once. The loop ends when
         * the server reports hasMore false.
         */
        suspend fun all(
            since: Instant = Instant.DISTANT_PAST,
            until: Instant = Instant.DISTANT_FUTURE,
            showNew: Boolean = true,
            showPaid: Boolean = true,
            showRejected: Boolean = true,
            batchSize: Int = 20
        ): Flow<SignedInvoice> = flow {
            var until = until
            val reported = mutableSetOf<String>()
            while (true) {
                val result = get(since, until, showNew, showPaid, showRejected, batchSize)
                for (i in result.signedInvoices) {
                    val id = i.invoice.uniqueId
                    if (id !in reported) {
                        reported.add(id)
                        emit(i)
                    }
                    if (until > i.createdAt) until = i.createdAt
                }
                if (!result.hasMore) break
            }
        }

        internal suspend fun sign(key: PrivateKey, invoice: Invoice): SignedInvoice {
            if (!invoice.isCorrect) ErrorCode.INVALID_INVOICE.raise("can't pack an incorrect invoice")
            val party = invoice.issuedBy()
            if (key.id != party.publicKeyId) ErrorCode.INVALID_INVOICE.raise("signing key does not match party's")
            val type = SignedRecord.Type.default
            // A null encoding is packed as an empty struct; these exact bytes are signed and
            // stored as the record data.
            val data = Bossk.pack(null, BossEncoder.encodeToStruct(invoice) ?: BossStruct.EMPTY)
            return SignedInvoice(Bossk.pack(type.code, key.publicKey.packed, key.sign(data, type.hashAlgorithm), data))
        }
    }
}
