/*
 * Supplies a fixed status message as a no-argument function returning String; every call returns
 * the same text.
 */
package com.lanmemex.uass

private object ReceivedPasswordKeys : () -> String {
    override fun invoke(): String = "received password keys"
}
