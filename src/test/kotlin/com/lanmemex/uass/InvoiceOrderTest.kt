package com.lanmemex.uass

import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.ExchangeAccessOrder
import com.lanmemex.uass.shared.ExportOrder
import com.lanmemex.uass.shared.ExtendedExportOrder
import com.lanmemex.uass.shared.Invoice
import com.lanmemex.uass.shared.Order
import com.lanmemex.uass.shared.SignedInvoice
import com.lanmemex.uass.shared.api.InvoicePayArgs
import com.lanmemex.uass.shared.api.cmdInvoicePay
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.datetime.Instant
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.mptools.bd
import net.sylerio.unikrypto.SignedRecord
import net.sylerio.unikrypto.asymmetricKeys
import standin.TestService
import standin.timedAnsweringPasswords
import standin.switchTo

class InvoiceOrderTest {

    // Order.submit (and so SignedInvoice.pay) forgets the password: each one prompts for it again
    @Test
    fun orders() = timedAnsweringPasswords {
        val usd = GuestAPI.currencyWithCode("USD")
        val payee = TestService.newUser("ordb").also { it.createAccount(usd, "in") }
        val u = TestService.newUser("orda").also { it.testImport(usd, 50.bd) }
        u.mainKey()
        val acc = assertNotNull(u.defaultAccoutnFor(usd))
        val sent = u.createTransferOrder(acc, 20.bd, payee.loginName, "gift").submit()
        assertEquals(Order.Status.Executed, sent.lastKnownStatus)
        val short = u.createTransferOrder(acc, 31.bd, payee.loginName, "too much").submit()
        assertIs<Order.Status.Rejected>(short.lastKnownStatus)
        assertIs<Order.Status.Rejected>(u.createTransferOrder(acc, 1.bd, TestService.newLogin(), "nobody").submit().lastKnownStatus)
        assertEquals(Order.Status.Executed, ExportOrder(acc.id, 5.bd, "out", "0x01", 1.bd).submit().lastKnownStatus)
        val ext = ExtendedExportOrder(ExportOrder(acc.id, 5.bd, "out", "0x01", 1.bd), acc).submit()
        assertEquals(Order.Status.Executed, ext.lastKnownStatus)
        assertEquals(Order.Status.Executed, ExchangeAccessOrder(true).submit().lastKnownStatus)
        assertTrue(u.canUseExchange)
        assertEquals(20.bd, u.refreshAccount(acc).balance)
        assertEquals(short.id, u.getOrder(short.id).id)
        assertIs<Order.Status.Rejected>(short.refresh().lastKnownStatus)
        assertEquals(listOf(sent.id), u.orders(short.id.toString()).orders.map { it.id })
        assertTrue(u.orders(null, 2).hasMore)
        assertEquals(20.bd, assertNotNull(switchTo(payee.loginName).defaultAccoutnFor(usd)).balance)
    }

    @Test
    fun invoices() = timedAnsweringPasswords {
        val usd = GuestAPI.currencyWithCode("USD")
        val customer = TestService.newUser("invb").also { it.testImport(usd, 100.bd) }
        val customerParty = customer.myParty()
        val issuer = TestService.newUser("inva")
        val sales = issuer.createAccount(usd, "sales")
        val items = listOf(Invoice.Item("tea", 2.bd, 5.bd, 10.bd))
        val paid = issuer.createInvoice("tea", sales, customerParty, usd, items, listOf(Invoice.ExtraPayment("tip", 1.bd)))
        val issuedAt = Instant.parse("2026-12-01T12:00:00Z")
        val paidDirectly = issuer.createInvoice("cake", sales, customerParty, usd, items, issuedAt = issuedAt)
        val rejected = issuer.createInvoice("jam", sales, customerParty, usd, items)
        assertEquals(11.bd, paid.checkedInvoice().total)
        assertEquals(issuedAt, paidDirectly.checkedInvoice().issuedAt)
        assertNull(SignedInvoice.get("no-such-invoice"))
        // an invoice naming the issuer's party but signed by another key
        val forged = Invoice.create("x", issuer.partyId, sales.id, customerParty.id, "USD", items)
        val key = asymmetricKeys.generate(1024)
        val forgedSigned = SignedInvoice(SignedRecord.packStruct(key, null, BossEncoder.encodeToStruct(forged)))
        assertEquals(ErrorCode.INVALID_INVOICE, assertFailsWith<ApiException> { forgedSigned.checkedInvoice() }.code)

        val c = switchTo(customer.loginName)
        val acc = assertNotNull(c.defaultAccoutnFor(usd))
        assertTrue(assertNotNull(SignedInvoice.get(paid.uniqueId)).pay(acc).isPaid)
        assertTrue(cmdInvoicePay(InvoicePayArgs(paidDirectly.uniqueId, acc.id)).isPaid)
        assertNotNull(SignedInvoice.get(rejected.uniqueId)).reject()
        assertTrue(assertNotNull(SignedInvoice.get(rejected.uniqueId)).isRejected)
        assertEquals(79.bd, c.refreshAccount(acc).balance)
        val all = SignedInvoice.all(batchSize = 2).toList()
        assertEquals(listOf(rejected, paidDirectly, paid).map { it.uniqueId }, all.map { it.uniqueId })
        assertEquals(listOf(rejected.uniqueId), SignedInvoice.get(paid.createdAt, rejected.createdAt, showPaid = false).signedInvoices.map { it.uniqueId })
        assertEquals(21.bd, switchTo(issuer.loginName).refreshAccount(sales).balance)
    }
}
