/*
 * Supplies a fixed waiting message as a no-argument function returning String; every call returns
 * the same text.
 */
package com.lanmemex.uass

private object WaitingForPasswordKeys : () -> String {
    override fun invoke(): String = "waiting for password keys"
}
