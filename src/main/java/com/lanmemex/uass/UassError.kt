package com.lanmemex.uass

open class UassError(text: String) : Exception(text)

class AddressInUseError(text: String) : UassError(text)

class InvalidOwnershipSignature(text: String) : UassError(text)

class InvalidOwnershipSignedMessage(text: String) : UassError(text)
