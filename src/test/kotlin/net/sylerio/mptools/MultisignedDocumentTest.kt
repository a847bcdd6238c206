/*
 * Tests MultisignedDocument. A serialized document must survive a rebuild from its packed bytes
 * together with its signatures and signing times. Signing twice by one author must keep a single
 * signature, and signatures moved onto other document bytes must not count.
 */
package net.sylerio.mptools

import com.lanmemex.uass.shared.api.unit.UnitApplication.Author
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.Serializable
import net.sylerio.unikrypto.asymmetricKeys

class MultisignedDocumentTest {
    @Serializable
    data class Doc(val title: String, val amount: Int)

    /**
     * An empty document with no signatures, reused as the start of each document built in these
     * tests.
     */
    private val empty = MultisignedDocument<Author>(byteArrayOf(), listOf())

    @Test
    fun signedByTwo() {
        val doc = empty.setDocument(Doc("t", 7))
        assertFalse(doc.isSignedBy(Author.Agent))
        assertNull(doc.signedAt(Author.Agent))
        val start = Now()
        /**
         * Two authors sign with fresh keys; each addSignature returns a document that carries the
         * earlier signatures.
         */
        val signed = doc.addSignature(Author.Agent, asymmetricKeys.generate(1024))
            .addSignature(Author.Applicant, asymmetricKeys.generate(1024))
        /**
         * The document is rebuilt from the packed document and packed signatures alone, so
         * everything checked below must survive packing.
         */
        val reopened = MultisignedDocument<Author>(signed.packedDoc, signed.packedSignatures)
        assertEquals(Doc("t", 7), reopened.getDocument<Doc>())
        assertTrue(reopened.isSignedBy(Author.Agent) && reopened.isSignedBy(Author.Applicant))
        assertFalse(reopened.isSignedBy(Author.System))
        /**
         * The recorded signing time must fall between the start reading and now.
         */
        assertTrue(reopened.signedAt(Author.Applicant)!! in start..Now())
    }

    @Test
    fun documentKindsResigningAndTampering() {
        assertEquals("text", empty.setDocument("text").getDocument<String>())
        assertEquals(listOf(1, 2), empty.setDocument(listOf(1, 2)).getDocument<List<Int>>())
        // A null document round-trips as null.
        assertNull(empty.setDocument<String>(null).getDocument<String?>())
        val key = asymmetricKeys.generate(1024)
        val twice = empty.setDocument("x").addSignature(Author.Agent, key).addSignature(Author.Agent, key)
        // Signing again by the same author with the same key leaves one signature, not two.
        assertEquals(1, twice.packedSignatures.size)
        // a signature taken over to another document does not count there
        val moved = MultisignedDocument<Author>(empty.setDocument("y").packedDoc, twice.packedSignatures)
        assertFalse(moved.isSignedBy(Author.Agent))
    }
}
