/*
 * Models serializable orders, each stamped at construction with a creation time and a random id,
 * and their statuses, of which only Executed and Rejected are final. submit encodes the order,
 * signs it with the account main key, sends it, and updates the current account when an
 * exchange-access order comes back executed.
 */
package com.lanmemex.uass.shared

import com.lanmemex.uass.GuestAPI
import com.lanmemex.uass.shared.api.SubmitOrderArgs
import com.lanmemex.uass.shared.api.cmdSubmitOrder
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.bossk.Bossk
import net.sylerio.kryptools.randomId
import net.sylerio.unikrypto.SignedRecord
import kotlin.reflect.typeOf

@Serializable
sealed class Order(
    val createdAt: Instant = Clock.System.now(),
    val uniqueId: String = randomId(47),
) {

    /**
     * Serial names tag each status when encoded; only Rejected carries data, its message.
     */
    @Serializable
    sealed class Status(val isFinal: Boolean) {

        @Serializable
        @SerialName("new")
        object New : Status(false)

        @Serializable
        @SerialName("submitted")
        object Submitted : Status(false)

        @Serializable
        @SerialName("executed")
        object Executed : Status(true)

        @Serializable
        @SerialName("rejected")
        class Rejected(val message: String) : Status(true)
    }

    suspend fun submit(): OrderRecord {

        val acc = GuestAPI.userAccountOrThrow
        acc.clearPasswords()
        val key = acc.mainKey()
        val nonce = GuestAPI.connection.await().getTSKOrException()
        val recordType = SignedRecord.Type.default
        // The order is packed together with the session nonce and signed with the account main key
        val data = Bossk.pack(nonce, BossEncoder.encodeToStruct(typeOf<Order>(), this))
        // Layout is type code, packed public key, signature over data using the record type's hash
        // algorithm, then data itself.
        val packedRecordWithData = Bossk.pack(
            recordType.code,
            key.publicKey.packed,
            key.sign(data, recordType.hashAlgorithm),
            data
        )

        val orderRecord: OrderRecord = cmdSubmitOrder(SubmitOrderArgs(packedRecordWithData))

        // In case it's an access request and it's executed - we immediately update the user account
        if (orderRecord.order is ExchangeAccessOrder) {
            // Equality works here because Executed is a singleton object.
            if (orderRecord.lastKnownStatus == Status.Executed)
                // If there is no current account, nothing is updated.
                GuestAPI.currentAccount?.apply {
                    canUseExchange = orderRecord.order.allowApiAccess
                }
        }
        // The record is returned whatever its status.
        return orderRecord
    }

}
