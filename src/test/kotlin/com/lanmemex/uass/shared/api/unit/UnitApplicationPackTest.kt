package com.lanmemex.uass.shared.api.unit

import com.lanmemex.uass.shared.api.unit.UnitApplication.Author
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import net.sylerio.mptools.Now
import net.sylerio.unikrypto.asymmetricKeys

class UnitApplicationPackTest {
    @Test
    fun onlyValidSignaturesCount() {
        val packed = byteArrayOf(1, 2, 3)
        val agent = asymmetricKeys.generate(1024)
        val applicant = asymmetricKeys.generate(1024)
        val pack = UnitApplicationPack(packed, listOf(
            UnitApplicationPack.Signature(Author.Agent, agent.publicKey, agent.sign(packed), Now()),
            UnitApplicationPack.Signature(Author.Applicant, applicant.publicKey, applicant.sign(byteArrayOf(9)), Now()),
            UnitApplicationPack.Signature(Author.Applicant, agent.publicKey, applicant.sign(packed), Now()),
        ))
        assertEquals(setOf(Author.Agent), pack.signatures)
        assertTrue(pack.signedByAgent)
        assertFalse(pack.signedByApplicant)
    }
}
