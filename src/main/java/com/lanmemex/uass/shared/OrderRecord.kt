package com.lanmemex.uass.shared

import com.lanmemex.uass.GuestAPI
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * A record holding an order placed with the service.
 * @param submittedAt put when the record was sent to the service
 */
@Serializable
data class OrderRecord(
    val id: Long,
    val order: Order,
    @Serializable(with = InstantIso8601Serializer::class)
    val submittedAt: Instant,
    val lastKnownStatus: Order.Status,
    val serviceMessages: List<ServiceMessage>
) {
    /**
     * Retrieve the up-to-date record with this [id] from the service,
     * including its [lastKnownStatus] and [serviceMessages].
     */
    suspend fun refresh(): OrderRecord = GuestAPI.getOrder(id)
}
