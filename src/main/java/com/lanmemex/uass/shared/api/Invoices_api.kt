/*
 * Invoice API commands, each binding a request type and a response type to a string name.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.EmptyResult
import com.lanmemex.uass.shared.SignedInvoice

val cmdInvoiceSubmit = ApiCommand<SignedInvoice, SignedInvoice>("Invoice.submit")

val cmdInvoiceGet = ApiCommand<InvoiceIdArgs, SignedInvoice>("Invoice.get")

val cmdInvoicePay = ApiCommand<InvoicePayArgs, SignedInvoice>("Invoice.pay")

/**
 * Rejection answers with EmptyResult rather than with the invoice.
 */
val cmdInvoiceReject = ApiCommand<InvoiceIdArgs, EmptyResult>("Invoice.reject")

val cmdInvoiceList = ApiCommand<InvoiceListArgs, InvoiceListResult>("Invoice.list")
