/*
 * Holds a user's encrypted data as raw bytes together with its creation time, which serializes as
 * an ISO-8601 string.
 */
package com.lanmemex.uass.shared.api

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
class UserDataResult(val encryptedData: ByteArray,
                     @Serializable(with = InstantIso8601Serializer::class)
                     val createdAt: Instant
)
