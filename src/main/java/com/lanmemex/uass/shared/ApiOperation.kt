/*
 * Serializable record of one account operation, with optional source and target accounts, order
 * and referred operation.
 */
package com.lanmemex.uass.shared

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * The login names default to null, so decoding accepts input without them; createdAt is encoded as
 * ISO-8601 text.
 */
@Serializable
data class ApiOperation(
    val id: Long,
    val fromAccountId: Long?,
    val toAccountId: Long?,
    val type: OperationType,
    val purpose: String,
    val orderId: Long?,
    val referredOperationId: Long?,
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant,
    val fromLoginName: String? = null,
    val toLoginName: String? = null
)
