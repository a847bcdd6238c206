/*
 * Sends each Parsec command as one multipart form POST to a fixed URL and decodes the reply. The
 * command name and parameters are BOSS-encoded into a binary file part, the response body is
 * decoded as a ParsecResult, and a remote error is turned into a thrown ParsecRemoteException.
 */
package net.sylerio.parsec

import io.ktor.client.HttpClient
import io.ktor.client.features.websocket.WebSockets
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.statement.HttpStatement
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.bossk.Bossk

class RootConnection(val url: String) : ParsecConnection {
    val client = HttpClient {
        install(WebSockets)
    }

    /**
     * When true, each outgoing command and each decoded answer are printed to standard output.
     */
    var traceCommands: Boolean = false

    override suspend fun call(command: String, params: BossStruct): BossStruct {
        if( traceCommands ) println("RC:>> $command: $params")
        val response: HttpStatement = client.submitFormWithBinaryData(url = url,
            formData = formData {
                append("rem", "this should be ignodred")
                // the command is sent as a boss-encoded binary file part
                append("cmd", BossEncoder.encode(Command(command, params)), Headers.build {
                    append(HttpHeaders.ContentType, "application/octet-stream")
                    append(HttpHeaders.ContentDisposition, "filename=command.bin")
                })
            }
        )
        val body: ByteArray = response.receive()
        val answer: ParsecResult<BossStruct> =
            BossDecoder.decodeFrom(Bossk.ByteArrayReader(body))

        if( traceCommands ) println("RC:<< $answer")

        // An error in the answer wins over any result, and an answer with neither an error nor a
        // result yields BossStruct.EMPTY instead of null.
        answer.error?.let {
            throw ParsecRemoteException(it.code, it.text)
        }
        return answer.result ?: BossStruct.EMPTY
    }
}
