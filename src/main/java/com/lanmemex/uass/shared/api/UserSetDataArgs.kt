/*
 * Serializable argument pairing a data key with a byte payload for User.setData.
 */
package com.lanmemex.uass.shared.api

import kotlinx.serialization.Serializable

@Serializable
class UserSetDataArgs(
    val dataKey: String,
    val encryptedData: ByteArray
)
