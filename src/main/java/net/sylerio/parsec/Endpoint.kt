package net.sylerio.parsec

import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.boss_serialization_mp.bossStructOf
import net.sylerio.bossk.Bossk
import net.sylerio.unikrypto.SymmetricKey
import net.sylerio.unikrypto.symmetricKeys

/**
 * Session endpoint: calls commands within the session [sessionId], protected by the TSK.
 *
 * Wire form: each command is the root command "session" with params
 * `{sessionId: String, data: ByteArray}`, where data is the boss-encoded [Command] (name, params)
 * encrypted with `symmetricKeys.create(TSK).etaEncrypt`. The root result is a struct
 * `{data: ByteArray}`: a boss-encoded `ParsecResult<BossStruct>` encrypted with the same key.
 * An error in it (command refusal, code usually an ErrorCode name) is thrown as [ParsecRemoteException];
 * session-layer refusals (session_not_found, parsec_missing_tsk, bad_sck_key) are root-level errors
 * that [RootConnection] throws.
 */
class Endpoint(val rootConnection: RootConnection, tsk: ByteArray, val sessionId: String) : ParsecConnection {

    val key: SymmetricKey = symmetricKeys.create(tsk)

    override suspend fun call(command: String, params: BossStruct): BossStruct {
        val reply = rootConnection.call(
            "session",
            bossStructOf("sessionId" to sessionId, "data" to key.etaEncrypt(BossEncoder.encode(Command(command, params))))
        )
        val answer: ParsecResult<BossStruct> =
            BossDecoder.decodeFrom(Bossk.ByteArrayReader(key.etaDecrypt(reply.required<ByteArray>("data"))))
        answer.error?.let { throw ParsecRemoteException(it.code, it.text) }
        return answer.result ?: BossStruct.EMPTY
    }
}
