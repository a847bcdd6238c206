package com.lanmemex.uass

sealed class SignInResult {
    data class OK(val account: UserAccount) : SignInResult()
    object BadCredentials : SignInResult()
    data class Error(val text: String) : SignInResult()
}
