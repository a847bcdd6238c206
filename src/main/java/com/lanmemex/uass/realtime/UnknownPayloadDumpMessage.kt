/*
 * Builds a log text that dumps the decrypted bytes of an unknown payload, on invocation.
 */
package com.lanmemex.uass.realtime

import net.sylerio.mptools.toDump

private class UnknownPayloadDumpMessage(val decryptedData: ByteArray) : () -> String {
    override fun invoke(): String =
        "unknown payload: \n"+decryptedData.toDump()
}
