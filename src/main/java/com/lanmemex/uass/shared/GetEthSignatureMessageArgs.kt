package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

@Serializable
class GetEthSignatureMessageArgs(val address: String, val realm: Currency.Realm)

@Serializable
class GetEthSignatureMessageResult(val message: String)
