/*
 * Serializable list of ApiAccount records, with a helper that selects one currency's accounts by
 * code.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.Currency
import kotlinx.serialization.Serializable

@Serializable
data class GetAccountsResult(val accounts: List<ApiAccount>) {
    // Accounts in the given currency, default account first, then by id.
    fun byCurrency(currency: Currency): List<ApiAccount> {
        return accounts.filter { it.currencyCode == currency.code }
            .sortedWith { a, b ->
                if (a.isDefault != b.isDefault) {
                    // A default account sorts first (-1); accounts with equal default flags
                    // compare by id.
                    if (a.isDefault) -1 else 1
                } else {
                    a.id.compareTo(b.id)
                }
            }
    }
}
