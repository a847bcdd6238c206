/*
 * Turns an ApiException into a message supplier that can be called as a function.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.ApiException

internal class GuestApiSignInError(val x: ApiException): () -> String{
    /**
     * The message text comes from the exception's toString.
     */
    override fun invoke(): String {
        return "Unexpected API error: $x"
    }
}
