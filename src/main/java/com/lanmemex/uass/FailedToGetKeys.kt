/*
 * Supplies a fixed failure message as a no-argument function returning String; every call returns
 * the same text.
 */
package com.lanmemex.uass

private object FailedToGetKeys : () -> String {
    override fun invoke(): String = "failed to get keys: channel cancelled (cancel selected?)"
}
