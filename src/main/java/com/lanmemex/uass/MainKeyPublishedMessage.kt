/*
 * Produces, when invoked, a text giving the id of the published main key's public key.
 */
package com.lanmemex.uass

import net.sylerio.unikrypto.PrivateKey

internal class MainKeyPublishedMessage(val mainKey: PrivateKey) : () -> String {
    override fun invoke(): String {
        return "Main key is published: ${mainKey.publicKey.id}"
    }

}
