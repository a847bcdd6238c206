package com.lanmemex.uass

sealed class RegistrationResult {
    data class OK(val account: UserAccount) : RegistrationResult()
    object LoginUnavailable : RegistrationResult()
    object InvalidInviteCode : RegistrationResult()
    data class Error(val text: String, val exception: Throwable? = null) : RegistrationResult()
}
