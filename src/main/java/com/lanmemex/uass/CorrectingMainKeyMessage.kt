/*
 * Returns a fixed text that introduces the main key correction step.
 */
package com.lanmemex.uass

internal object CorrectingMainKeyMessage : () -> String {
    override fun invoke(): String {
        return "Correcting main key on the server:"
    }

}
