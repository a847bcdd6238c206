/*
 * Message blocks for the API: a Request carries an id, Response and Error answer it through toId,
 * and Push carries no id. Each @SerialName is the wire type tag, so renaming one stops peers from
 * decoding it.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.ErrorCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.sylerio.boss_serialization_mp.BossStruct

@Serializable
sealed class PayloadBlock {

    @Serializable
    @SerialName("rq")
    class Request(
        val id: Int,
        val cmd: String,
        val args: BossStruct,
    ) : PayloadBlock()

    /**
     * result defaults to null, so a reply may carry no data.
     */
    @Serializable
    @SerialName("rsp")
    class Response(
        val toId: Int,
        val result: ByteArray? = null,
    ) : PayloadBlock()

    @Serializable
    @SerialName("err")
    class Error(
        val toId: Int,
        val code: ErrorCode,
        val text: String,
    ) : PayloadBlock()

    @Serializable
    @SerialName("psh")
    class Push(
        val payload: PushPayload,
    ) : PayloadBlock()
}
