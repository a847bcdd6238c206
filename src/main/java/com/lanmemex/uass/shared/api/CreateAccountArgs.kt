/*
 * Serializable holder pairing a currency code string with a name.
 */
package com.lanmemex.uass.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateAccountArgs(val currencyCode: String, val name: String)
