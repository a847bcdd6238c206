/*
 * Serializable order subtype carrying a single allowApiAccess flag.
 */
package com.lanmemex.uass.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name survives renaming the class.
 */
@Serializable
@SerialName("ExchangeAccessOrder")
class ExchangeAccessOrder(
    val allowApiAccess: Boolean
) : Order()
