/*
 * Serializable arguments naming a party; extended is off unless set.
 */
package com.lanmemex.uass

import kotlinx.serialization.Serializable

@Serializable
data class PartyIdArgs(
    val partyId: String,
    val extended: Boolean = false,
)
