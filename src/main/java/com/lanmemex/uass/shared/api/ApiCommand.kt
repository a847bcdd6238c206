/*
 * Turns a named remote command into a typed suspend call. Each call awaits the shared GuestAPI
 * connection, then encodes the arguments into a Boss struct and calls the command by name. The
 * reply is then decoded into the result type.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.GuestAPI
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct

class ApiCommand<T : Any, R : Any>(
    val name: String, // Exact command name to call
    val argsClass: KType, // Type of argument
    val resultClass: KType, // Type of result
) {

    /**
     * The two KTypes drive encoding and decoding, so they must match T and R.
     */
    suspend operator fun invoke(args: T): R {
        val con = GuestAPI.connection.await()
        return BossDecoder.decodeFrom(
            resultClass,
            con.call(name, BossEncoder.encodeToStruct(argsClass, args))
        )
    }

    suspend operator fun invoke(): R {
        val con = GuestAPI.connection.await()
        return BossDecoder.decodeFrom(resultClass, con.call(name, BossStruct.EMPTY))
    }

    companion object {
        /**
         * Reified typeOf captures matching KTypes, so declarations only pass a command name.
         */
        inline operator fun <reified T : Any, reified R : Any> invoke(name: String): ApiCommand<T, R> =
            ApiCommand(name, typeOf<T>(), typeOf<R>())
    }
}
