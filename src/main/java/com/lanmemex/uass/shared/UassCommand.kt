package com.lanmemex.uass.shared

import kotlinx.coroutines.CompletableDeferred
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.parsec.ParsecSession

/**
 * Guest (session-level) commands; the constant name is the command name.
 */
enum class UassCommand {
    CHECK_STATUS,
    CHECK_NAME_AVAILABLE,
    CHECK_INVITE_CODE,
    AUTH_REGISTER,
    REQUEST_SIGN_IN,
    REQUEST_SING_IN_OBJECT,
    PERFORM_SIGN_IN,
    SIGN_OUT,
    GET_CURRENCIES,
    DELETE_TEST_USER,
    GET_ETH_SIGNATURE_MESSAGE,
    ADD_ETH_ADDRESS;

    /**
     * Call this command with [args] once the connection is ready and decode its result.
     */
    suspend inline fun <reified A : Any, reified R : Any> call(connection: CompletableDeferred<ParsecSession>, args: A): R =
        BossDecoder.decodeFrom(connection.await().call(name, BossEncoder.encodeToStruct(args)))
}
