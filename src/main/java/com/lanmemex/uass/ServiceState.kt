/*
 * Closed set of service states: loading, awaiting a password that can be tried or cancelled, not
 * signed in, or signed in with an account.
 */
package com.lanmemex.uass

sealed class ServiceState() {
    object Loading : ServiceState()


    abstract class PasswordRequest : ServiceState() {
        abstract suspend fun tryPassword(password: String): PasswordErrorResult?

        abstract fun cancel()
    }

    object NotSignedIn : ServiceState()
    data class SignedIn(val userAccount: UserAccount) : ServiceState()
}
