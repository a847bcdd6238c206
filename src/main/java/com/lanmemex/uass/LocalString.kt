package com.lanmemex.uass

/**
 * Package local messages; [t] gives the Russian translation of the message.
 */
enum class LocalString {
    CANCEL,
    KGAM,
    ;

    /**
     * Computed on first access, then reused for each constant.
     */
    val t by lazy { translatorRU2(this) }
}

fun translatorRU2(message: LocalString): String =
    when(message) {
        LocalString.CANCEL -> "отмена"
        LocalString.KGAM -> "контент говно, автор мудак"
    }

/**
 * Any constant absent from the map falls back to its enum name.
 */
fun mapTranslator(message: LocalString): String =
    mapOf(
        LocalString.CANCEL to "cancel",
        LocalString.KGAM to "barely shit",
    )[message] ?: message.name
