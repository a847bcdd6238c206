/*
 * Makes the given account info the current GuestAPI account, with any exception passed to
 * GuestAPI's reporting.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.AccountInfo

import net.sylerio.mptools.reportExceptions

internal suspend fun rememberAccount(accountInfo: AccountInfo) {
    reportExceptions(GuestAPI) {
        GuestAPI.updateAccount(UserAccount(accountInfo))
    }
}
