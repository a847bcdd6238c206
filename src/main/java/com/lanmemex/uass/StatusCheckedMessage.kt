/*
 * Produces, when invoked, a text showing the checked status's string form.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.CheckStatusResult

internal class StatusCheckedMessage(val status: CheckStatusResult) : () -> String {

    override fun invoke(): String {
        return "Status checked: $status"
    }

}
