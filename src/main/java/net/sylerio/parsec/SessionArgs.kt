package net.sylerio.parsec

import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Ask for a new SCK registration: [keyId] is the id of the new SCK.
 */
@Serializable
class RequestSckArgs(val keyId: ByteArray, val testMode: Boolean = false)

/**
 * [context] is to be returned with [RegisterSCKArgs] along with the solution of [pOWTask].
 */
@Serializable
class RequestSckResult(val context: ByteArray, val pOWTask: POWTask)

/**
 * Proof of work: a solution is bytes whose SHA-256 digest, taken over [data] followed by the solution,
 * starts with [length] zero bits.
 */
@Serializable
class POWTask(val length: Int, val data: ByteArray) {

    fun solve(): ByteArray {
        var n = 0L
        while (true) {
            val solution = ByteBuffer.allocate(8).putLong(n++).array()
            if (check(solution)) return solution
        }
    }

    fun check(solution: ByteArray): Boolean {
        val digest = MessageDigest.getInstance("SHA-256").digest(data + solution)
        return (0 until length).all { (digest[it / 8].toInt() shr (7 - it % 8)) and 1 == 0 }
    }
}

/**
 * [signedRecord] is signed by the new SCK and holds the "POWResult".
 */
@Serializable
class RegisterSCKArgs(val context: ByteArray, val signedRecord: ByteArray)

@Serializable
class RegisterSCKResult(val sessionId: String)

/**
 * Part of the createTSK answer payload: [TSKResultPayload] packed and encrypted to the SCK.
 */
@Serializable
class CreateTSKResult(val encryptedResult: ByteArray)

@Serializable
class TSKResultPayload(val TSK: ByteArray, val sessionExpiresAt: Instant? = null)
