/*
 * Supplies a fixed log text for an unknown payload block that decrypted correctly.
 */
package com.lanmemex.uass.realtime

private object UnknownPayloadIgnoredMessage : ()-> String {
    override fun invoke(): String = "ignoring unknown payload block (decryption was ok)"
}
