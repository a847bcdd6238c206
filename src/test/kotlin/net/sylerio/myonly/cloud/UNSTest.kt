/*
 * Tests UNS name reduction and excluded names. The tests check that look-alike letters from Latin
 * and Cyrillic reduce to the same text, that punctuation and spaces are normalized, and that
 * diacritics drop. They also check that reduced look-alikes of an excluded name are caught while
 * longer names are not, and that a character with no reduction throws.
 */
package net.sylerio.myonly.cloud

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UNSTest {
    @Test
    fun reducesAndExcludesNames() {
        // The Cyrillic input reduces to lower case with its O-shaped letter as the digit 0.
        assertEquals("m0x", UNS.reduce("МОХ"))
        assertTrue("con" in UNS.excludedNames && "lpt9" in UNS.excludedNames)
        // Cyrillic С and О look like the excluded "con"
        assertTrue(UNS.reduce("СОN") in UNS.excludedReducedNames)
        assertFalse(UNS.reduce("console") in UNS.excludedReducedNames)
    }

    @Test
    fun lookAlikesPunctuationMarksAndIllegal() {
        // Cyrillic and Latin spellings that look alike reduce to the same text, here 60p.
        assertEquals("60p", UNS.reduce("Вор"))
        assertEquals(UNS.reduce("BOP"), UNS.reduce("Вор"))
        assertEquals(UNS.reduce("vva11"), UNS.reduce("WAIl"))
        // Outer spaces drop, the inner space-dash-space becomes a single underscore, and B becomes
        // 6.
        assertEquals("a_6", UNS.reduce(" A - B "))
        // diacritics drop after NFKD
        assertEquals("j05e", UNS.reduce("José"))
        assertEquals("ex", UNS.reduce("ёж"))
        assertEquals(UNS.reduce("dfww"), UNS.reduce("дфшщ"))
        // A character with no reduction throws IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { UNS.reduce("a€") }
    }
}
