/*
 * Serializable argument set carrying a name, an address and a signature.
 */
package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

@Serializable
class AddEthAddressArgs(val name: String,val address: String,val signature: String)
