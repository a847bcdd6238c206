/*
 * Tests UnitApplicationPack: only signatures that verify over the packed bytes with their stated
 * public key count for their author, and the packed map decodes into an application with typed
 * amount and time.
 */
package com.lanmemex.uass.shared.api.unit

import com.ionspin.kotlin.bignum.decimal.toBigDecimal
import com.lanmemex.uass.shared.api.unit.UnitApplication.Author
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.datetime.Instant
import net.sylerio.bossk.Bossk
import net.sylerio.mptools.Now
import net.sylerio.unikrypto.asymmetricKeys

class UnitApplicationPackTest {
    @Test
    fun onlyValidSignaturesCount() {
        val packed = byteArrayOf(1, 2, 3)
        val agent = asymmetricKeys.generate(1024)
        val applicant = asymmetricKeys.generate(1024)
        // There is one valid agent signature. The applicant's first signature covers other bytes.
        // The second claims the agent's public key but is made with the applicant's key, so
        // neither applicant entry verifies.
        val pack = UnitApplicationPack(packed, listOf(
            UnitApplicationPack.Signature(Author.Agent, agent.publicKey, agent.sign(packed), Now()),
            UnitApplicationPack.Signature(Author.Applicant, applicant.publicKey, applicant.sign(byteArrayOf(9)), Now()),
            UnitApplicationPack.Signature(Author.Applicant, agent.publicKey, applicant.sign(packed), Now()),
        ))
        // signatures holds authors, not entries, so a valid agent signature gives {Agent} and the
        // two failing applicant entries add nothing.
        assertEquals(setOf(Author.Agent), pack.signatures)
        assertTrue(pack.signedByAgent)
        assertFalse(pack.signedByApplicant)
    }

    @Test
    fun applicationDecodes() {
        // Every value is packed as a string: "12.5" must decode to a BigDecimal amount and the ISO
        // text to an Instant.
        val packed = Bossk.pack(mapOf("title" to "Access", "text" to "please", "amount" to "12.5", "id" to "a1",
            "createdAt" to "2022-03-20T10:00:00Z"))
        val application = UnitApplicationPack(packed, listOf()).application
        assertEquals(listOf("Access", "please", "a1"), listOf(application.title, application.text, application.id))
        assertEquals("12.5".toBigDecimal(), application.amount)
        assertEquals(Instant.parse("2022-03-20T10:00:00Z"), application.createdAt)
    }
}
