package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

/**
 * Empty result, used where API expects no payload
 */
@Serializable
class EmptyResult {
}
