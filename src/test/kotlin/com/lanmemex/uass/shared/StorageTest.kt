/*
 * Tests the file-backed storages: values surviving a reopen, removals persisting, encrypted
 * content kept apart from plain content of the same name, and unreadable files opening as empty.
 * withHome points user.home at a fresh temporary directory for each test, so storages that place
 * their files under user.home write there and not into the real home.
 */
package com.lanmemex.uass.shared

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import net.sylerio.unikrypto.symmetricKeys

class StorageTest {
    private fun withHome(block: (File) -> Unit) {
        val saved = System.getProperty("user.home")
        val home = Files.createTempDirectory("uass").toFile()
        System.setProperty("user.home", home.path)
        // The finally restores the saved property and deletes the directory even when an assertion
        // in block fails, so later tests see the real home.
        try { block(home) } finally { System.setProperty("user.home", saved); home.deleteRecursively() }
    }

    @Test
    fun valuesSurviveReopening() = withHome { home ->
        PermanentBinaryStorage("s")["a"] = byteArrayOf(1, 2)
        assertContentEquals(byteArrayOf(1, 2), PermanentBinaryStorage("s")["a"])
        val file = File(home, "plain.boss")
        // x is removed before the file is reopened, so only y must come back.
        SimpleFileStorage(file).apply { set("x", byteArrayOf(3)); set("y", byteArrayOf(4)); remove("x") }
        val plain = SimpleFileStorage(file)
        assertEquals(setOf("y"), plain.keys)
        assertContentEquals(byteArrayOf(4), plain["y"])
        val key = symmetricKeys.random()
        EncryptedPermanentBinaryStorage("e", key, false)["k"] = byteArrayOf(5)
        assertContentEquals(byteArrayOf(5), EncryptedPermanentBinaryStorage("e", key, false)["k"])
        // The key written through the encrypted storage named "e" is not listed when "e" is opened
        // as plain storage.
        assertTrue("k" !in PermanentBinaryStorage("e").keys)
    }

    @Test
    fun unreadableContent() = withHome { home ->
        val bad = File(home, "bad.boss").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        assertTrue(SimpleFileStorage(bad).keys.isEmpty())
    }
}
