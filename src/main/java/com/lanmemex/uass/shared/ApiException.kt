/*
 * Defines an exception that carries an ErrorCode and message text, along with factory helpers that
 * never return normally. Because their type is Nothing, callers can use them as expressions, for
 * example after an elvis operator or in a when branch. Some helpers go through ErrorCode.raise,
 * while others construct ApiException directly. throwIfKnown works in the opposite direction,
 * turning a code name received as a string back into a thrown exception.
 */
package com.lanmemex.uass.shared

/**
 * The superclass message puts the code's string form in parentheses before the text.
 */
open class ApiException(val code: ErrorCode,val text: String,reason: Throwable?=null) :
    Exception("($code): $text",reason) {

    companion object {

        fun notImplemented(): Nothing = ErrorCode.NOT_IMPLEMENTED.raise()

        fun notFound(text: String = "object not found"): Nothing = ErrorCode.NOT_FOUND.raise(text)

        fun invalidContext(text: String = "context is broken or outdated"): Nothing =
            ErrorCode.INVALID_CONTEXT.raise(text)

        fun badSCKKey(): Nothing = ErrorCode.BAD_SCK_KEY.raise("use correct key or request new one")

        fun powError(text: String): Nothing = ErrorCode.POW_ERROR.raise(text)

        fun refreshTSK(): Nothing = ErrorCode.MISSING_TSK.raise("negotiate new TSK")

        fun unknownServiceKey(): Nothing = ErrorCode.UNKNOWN_SERVICE_KEY.raise(
            "this service key is not known to us, try rescan it")

        fun sessionNotFound(): Nothing = ErrorCode.SESSION_NOT_FOUND.raise(
            "the session does not exit. request new one")

        fun notSignedIn(): Nothing = throw ApiException(
            ErrorCode.NOT_SIGNED_IN,
            "sign in to the service to get access"
        )

        fun internalError(text: String): Nothing = throw ApiException(
            ErrorCode.INTERNAL_ERROR,
            text
        )

        fun invalidParameter(text: String): Nothing = throw ApiException(
            ErrorCode.INVALID_PARAMETER,
            text
        )

        fun invalidCommand(name: String): Nothing = throw ApiException(
                ErrorCode.UNKNOWN_COMMAND,
                "command not found: $name"
            )

        /**
         * Throws only when code exactly matches an ErrorCode constant name. For any other string,
         * valueOf fails and runCatching turns that failure into null, so the call returns
         * normally.
         */
        fun throwIfKnown(code: String, text: String) {
            runCatching {
                ErrorCode.valueOf(code)
            }.getOrNull()?.let { errCode ->
                throw ApiException(errCode,text)
            }
        }

    }
}
