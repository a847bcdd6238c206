/*
 * Serializable argument carrying a signed order as raw bytes for Orders.submit.
 */
package com.lanmemex.uass.shared.api

import kotlinx.serialization.Serializable

@Serializable
class SubmitOrderArgs(val signedOrder: ByteArray)
