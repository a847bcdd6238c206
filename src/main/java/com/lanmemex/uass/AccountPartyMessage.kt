/*
 * Builds, only when invoked, an error text giving the account's user and party ids.
 */
package com.lanmemex.uass

internal class AccountPartyMessage(val acc: UserAccount) : () -> String {
    override fun invoke(): String {
        return "failed to get 'me' party, pls report error to developers, userId=${acc.userId}, partyId=${acc.partyId}"
    }

}
