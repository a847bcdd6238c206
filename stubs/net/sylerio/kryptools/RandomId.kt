// Stand-in for the maker's kryptools (written from this project's callers): random ids from the JDK SecureRandom.
package net.sylerio.kryptools

import java.security.SecureRandom

private val random = SecureRandom()
private const val idChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

/**
 * A random string of [length] letters and digits.
 */
fun randomId(length: Int): String = String(CharArray(length) { idChars[random.nextInt(idChars.length)] })
