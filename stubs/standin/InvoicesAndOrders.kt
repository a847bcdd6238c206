// Stand-in for the accounts-and-exchange service: its signed orders and invoices.
package standin

import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.EmptyResult
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.ExchangeAccessOrder
import com.lanmemex.uass.shared.ExportOrder
import com.lanmemex.uass.shared.ExtendedExportOrder
import com.lanmemex.uass.shared.InvoicePaymentOrder
import com.lanmemex.uass.shared.LocalTransferOrder
import com.lanmemex.uass.shared.OperationType
import com.lanmemex.uass.shared.Order
import com.lanmemex.uass.shared.OrderRecord
import com.lanmemex.uass.shared.ServiceMessage
import com.lanmemex.uass.shared.SignedInvoice
import com.lanmemex.uass.shared.api.InvoiceIdArgs
import com.lanmemex.uass.shared.api.InvoiceListArgs
import com.lanmemex.uass.shared.api.InvoiceListResult
import com.lanmemex.uass.shared.api.InvoicePayArgs
import com.lanmemex.uass.shared.api.OrderIdArgs
import com.lanmemex.uass.shared.api.OrderListArgs
import com.lanmemex.uass.shared.api.OrderListResult
import com.lanmemex.uass.shared.api.SubmitOrderArgs
import kotlinx.datetime.Clock
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.unikrypto.SignedRecord

/** Carry out [order] for the user; an ApiException rejects it. Exports are recorded and debited, sent to no chain. */
private fun Call.execute(order: Order, orderId: Long) {
    when (order) {
        is LocalTransferOrder -> {
            val from = account(order.payerAccountId)
            val to = service.data.users[order.recipientLoginName]?.let { bank.defaultAccount(it, from.currency) }
                ?: ApiException.notFound("${order.recipientLoginName} has no ${from.currency.code} account")
            service.move(from, to, order.amount, OperationType.TRANSFER, order.purpose, orderId)
        }
        is InvoicePaymentOrder -> {
            val invoice = invoice(order.invoiceUinqueId).invoice
            if (order.amount.compareTo(invoice.total) != 0) ErrorCode.INVALID_ORDER.raise("amount differs from the invoice total")
            pay(order.invoiceUinqueId, account(order.payerAccountId), orderId)
        }
        is ExchangeAccessOrder -> user.canUseExchange = order.allowApiAccess
        is ExportOrder -> export(order, orderId)
        is ExtendedExportOrder -> {
            account(order.transferCostAccount.id)
            export(order.exportOrder, orderId)
        }
    }
}

private fun Call.export(order: ExportOrder, orderId: Long) {
    val from = account(order.payerAccountId)
    if (!from.currency.canExport) ErrorCode.INVALID_OPERATION.raise("${from.currency.code} can't be exported")
    service.move(from, null, order.amount, OperationType.EXPORT, order.purpose, orderId)
}

/** An invoice the user issued or was issued. */
private fun Call.invoice(uniqueId: String): SignedInvoice = bank.invoices[uniqueId]
    ?.takeIf { user.partyId == it.invoice.issuerPartyId || user.partyId == it.invoice.issuedToPartyId }
    ?: ApiException.notFound("no invoice $uniqueId")

/** The customer pays the invoice from [from] to the issuer's account. */
private fun Call.pay(uniqueId: String, from: Account, orderId: Long?): SignedInvoice {
    val si = invoice(uniqueId)
    val i = si.invoice
    if (i.issuedToPartyId != user.partyId) ErrorCode.ACCESS_FORBIDDEN.raise("only the customer pays an invoice")
    if (si.isPaid || si.isRejected) ErrorCode.INVALID_OPERATION.raise("the invoice is already paid or rejected")
    if (from.currency.code != i.currencyCode) ApiException.invalidParameter("the invoice is in ${i.currencyCode}")
    val to = bank.accounts[i.issuerAccountId] ?: ApiException.notFound("the issuer's account is gone")
    val op = service.move(from, to, i.total, OperationType.TRANSFER, "Payment for invoice $uniqueId", orderId)
    return SignedInvoice(si.packedSignedRecord, op, createdAt = si.createdAt).also { bank.invoices[uniqueId] = it }
}

fun ServiceStandIn.orderCommands() {
    command<SubmitOrderArgs, OrderRecord>("Orders.submit") { a ->
        val record = runCatching { SignedRecord.unpack(a.signedOrder) }
            .getOrElse { ErrorCode.INVALID_ORDER_SINGATURE.raise("bad order signature") }
        if (record.publicKey != user.mainKey) ErrorCode.INVALID_ORDER_SINGATURE.raise("not signed by the main key")
        if (!(record.nonce contentEquals session.tsk)) ErrorCode.INVALID_ORDER_SINGATURE.raise("not signed for this session")
        val order = runCatching { BossDecoder.decodeFrom<Order>(record.payload) }
            .getOrElse { ErrorCode.INVALID_ORDER.raise("can't read the order: $it") }
        if (bank.orders.values.any { it.second.order.uniqueId == order.uniqueId })
            ErrorCode.INVALID_ORDER.raise("the order is already submitted")
        val id = bank.ids.getAndIncrement()
        val now = Clock.System.now()
        val rejection = try {
            execute(order, id)
            null
        } catch (e: ApiException) {
            e.text
        }
        OrderRecord(id, order, now, rejection?.let { Order.Status.Rejected(it) } ?: Order.Status.Executed,
            listOfNotNull(rejection?.let { ServiceMessage(ServiceMessage.Type.ERROR, it, now) }))
            .also { bank.orders[id] = user.id to it }
    }
    command<OrderIdArgs, OrderRecord>("Orders.get") { a ->
        bank.orders[a.orderId]?.takeIf { it.first == user.id }?.second ?: ApiException.notFound("no order ${a.orderId}")
    }
    command<OrderListArgs, OrderListResult>("Orders.list") { a ->
        val before = a.earlierThanId?.toLongOrNull() ?: Long.MAX_VALUE
        val found = bank.orders.values.filter { it.first == user.id && it.second.id < before }
            .map { it.second }.sortedByDescending { it.id }
        OrderListResult(found.take(a.maxSize), found.size > a.maxSize)
    }
}

fun ServiceStandIn.invoiceCommands() {
    command<SignedInvoice, SignedInvoice>("Invoice.submit") { si ->
        val i = try {
            si.invoice
        } catch (e: IllegalArgumentException) {
            ErrorCode.INVALID_INVOICE.raise("bad invoice signature")
        }
        if (i.issuerPartyId != user.partyId || si.signedRecord!!.publicKey != user.mainKey)
            ErrorCode.INVALID_INVOICE.raise("not signed by the issuer")
        if (account(i.issuerAccountId).currency.code != i.currencyCode)
            ErrorCode.INVALID_INVOICE.raise("the issuer's account is not in ${i.currencyCode}")
        if (service.data.users.values.none { it.partyId == i.issuedToPartyId })
            ErrorCode.INVALID_INVOICE.raise("unknown customer party")
        SignedInvoice(si.packedSignedRecord).also {
            if (bank.invoices.putIfAbsent(i.uniqueId, it) != null) ErrorCode.INVALID_INVOICE.raise("already submitted")
        }
    }
    command<InvoiceIdArgs, SignedInvoice>("Invoice.get") { a -> invoice(a.uniqueId) }
    command<InvoicePayArgs, SignedInvoice>("Invoice.pay") { a -> pay(a.invoiceUniqieId, account(a.accountId), null) }
    command<InvoiceIdArgs, EmptyResult>("Invoice.reject") { a ->
        val si = invoice(a.uniqueId)
        if (si.isPaid || si.isRejected) ErrorCode.INVALID_OPERATION.raise("the invoice is already paid or rejected")
        bank.invoices[a.uniqueId] = SignedInvoice(si.packedSignedRecord, null, Clock.System.now(),
            si.invoice.issuedToPartyId == user.partyId, si.createdAt)
        EmptyResult()
    }
    command<InvoiceListArgs, InvoiceListResult>("Invoice.list") { a ->
        // pages go back in time from until (inclusive); the client skips an invoice seen twice
        val found = bank.invoices.values.filter {
            (user.partyId == it.invoice.issuerPartyId || user.partyId == it.invoice.issuedToPartyId) &&
                    it.createdAt in a.since..a.until &&
                    if (it.isPaid) a.showPaid else if (it.isRejected) a.showRejected else a.showNew
        }.sortedByDescending { it.createdAt }
        InvoiceListResult(a.since, a.until, found.take(a.limit), found.size > a.limit)
    }
}
