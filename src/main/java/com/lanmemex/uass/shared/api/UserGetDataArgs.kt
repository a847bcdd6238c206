/*
 * Serializable argument holding one data key, shared by the get and drop commands.
 */
package com.lanmemex.uass.shared.api

import kotlinx.serialization.Serializable

@Serializable
class UserGetDataArgs(
    val dataKey: String
)
