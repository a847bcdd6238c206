/*
 * Supplies a fixed log text about a data block that could not be decrypted.
 */
package com.lanmemex.uass.realtime

private object DecryptFailureMessage : ()-> String {
    override fun invoke(): String = "failed to decrypt data block, the channel might need be reestablished"
}
