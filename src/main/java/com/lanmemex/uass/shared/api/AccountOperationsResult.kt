/*
 * Serializable result that wraps a list of ApiOperation entries in one field.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.ApiOperation
import kotlinx.serialization.Serializable

@Serializable
data class AccountOperationsResult(val operations: List<ApiOperation>)
