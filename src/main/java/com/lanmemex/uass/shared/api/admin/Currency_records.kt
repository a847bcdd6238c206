/*
 * Names one ApiCommand, typed by EmptyResult and a list of ApiCurrencyRecord.
 */
package com.lanmemex.uass.shared.api.admin

import com.lanmemex.uass.shared.EmptyResult
import com.lanmemex.uass.shared.api.ApiCommand

val cmdAdminCurrencies = ApiCommand<EmptyResult, List<ApiCurrencyRecord>>("Admin.Currency.allRecords")
