/*
 * Opens a file-backed key-value store per name, e.g. "abc" maps to ~/.uass/sessions/abc.boss.
 */
package com.lanmemex.uass.shared

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

import net.sylerio.boss_serialization_mp.KVBinaryStorage

fun PermanentBinaryStorage(name: String): KVBinaryStorage {
    val root = System.getProperty("user.home") + "/.uass/sessions"
    // Creates any missing folders first; an existing folder is left as is.
    Files.createDirectories(Paths.get(root))
    return SimpleFileStorage(File("$root/$name.boss"))
}
