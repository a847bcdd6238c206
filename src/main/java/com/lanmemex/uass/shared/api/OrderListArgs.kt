/*
 * Serializable list arguments whose fields both have defaults (null and 50), so encoded input may
 * omit either.
 */
package com.lanmemex.uass.shared.api

import kotlinx.serialization.Serializable

@Serializable
class OrderListArgs(
    val earlierThanId: String? = null,
    val maxSize: Int = 50
)
