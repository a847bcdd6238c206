package net.sylerio.parsec

import kotlinx.serialization.Serializable
import net.sylerio.boss_serialization_mp.BossStruct

/**
 * A command as it travels to the service.
 */
@Serializable
class Command(val name: String, val params: BossStruct)

/**
 * The service answer: either [result] or [error].
 */
@Serializable
class ParsecResult<T>(val result: T? = null, val error: Error? = null) {
    @Serializable
    class Error(val code: String, val text: String) {
        override fun toString() = "($code): $text"
    }

    override fun toString() = error?.let { "error $it" } ?: "result $result"
}

/**
 * Get the value of [key], throwing [ParsecException] when it is missing or of another type.
 */
inline fun <reified T> BossStruct.required(key: String): T =
    get(key) as? T ?: throw ParsecException("missing_parameter", "required value missing: $key")
