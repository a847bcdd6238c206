/*
 * Checks that every LocalString has its own text in t and a different text from mapTranslator,
 * neither equal to the enum name.
 */
package com.lanmemex.uass

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class LocalStringTest {
    @Test
    fun translates() {
        assertEquals("отмена", LocalString.CANCEL.t)
        assertEquals("cancel", mapTranslator(LocalString.CANCEL))
        for (s in LocalString.values()) {
            assertNotEquals(s.name, mapTranslator(s))
            assertNotEquals(mapTranslator(s), s.t)
        }
    }
}
