/*
 * Produces, when invoked, a text reporting a saved account found by its login name.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.AccountInfo

internal class AccountRememberedMessage(val accountInfo: AccountInfo) : () -> String {
    override fun invoke(): String {
        return "found saved user account: ${accountInfo.loginName}, remembering user"
    }

}
