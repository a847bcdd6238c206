package com.lanmemex.uass

import com.lanmemex.uass.client.PasswordKeys
import kotlinx.coroutines.channels.Channel
import net.sylerio.mp_logger.LogTag
import net.sylerio.mp_logger.Loggable
import net.sylerio.mp_logger.debug
import net.sylerio.mp_logger.warning

class KeyPasswordRequest internal constructor(private val account: UserAccount) : ServiceState.PasswordRequest(),
    Loggable by LogTag("PSWIN") {

    /**
     * Snapshot taken before this request becomes the current state, restored after a successful
     * password.
     */
    val lastState: ServiceState = GuestAPI.stateFlow.value

    /**
     * Capacity 2 lets trySend buffer keys without a receiver waiting.
     */
    val channel = Channel<PasswordKeys>(2)

    override suspend fun tryPassword(password: String): PasswordErrorResult? {

        debug { "start deriving password keys" }
        val pk = PasswordKeys.deriveFrom(password, account.accountInfo.derivationParams)

        debug { "password keys ready, we will try encrypted keyring of ${account.accountInfo.encryptedKeyring.size} bytes" }
        try {
            // A decryption failure skips this assignment and is reported as a wrong password.
            account._keyring = pk.decryptKeyring(account.accountInfo.encryptedKeyring)
            debug { "keyring decrypted, sending it back to channel" }
            // a cancelled request has nobody to hand the keys to; the password was right all the same
            channel.trySend(pk)
            // the password request replaced the previous state; put it back
            debug { "restoring last state of $lastState" }
            GuestAPI.states.value = lastState
            return null
        }
        catch (e: Throwable) {
            warning { "key decryption failed: $e" }
            return PasswordErrorResult("wrong password", null)
        }
    }

    override fun cancel() {
        // Closing ends receivers waiting for keys; later sends throw.
        channel.close()
    }

}
