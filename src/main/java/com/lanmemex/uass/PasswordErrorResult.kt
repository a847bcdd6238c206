package com.lanmemex.uass

/**
 * Why the entered password was not accepted.
 */
data class PasswordErrorResult(val text: String, val exception: Throwable? = null)
