/*
 * Holds a serializable message text with its creation instant, tagged with one of three levels.
 */
package com.lanmemex.uass.shared

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ServiceMessage(
    val type: Type,
    val message: String,
    val createdAt: Instant
) {
    /**
     * Each constant is serialized by its name by default.
     */
    enum class Type {
        INFORMATIONAL, WARNING, ERROR
    }
}
