package net.sylerio.parsec

/**
 * Parsec error with the service-style [code] and a human-readable [text].
 */
open class ParsecException(val code: String, val text: String, reason: Throwable? = null) :
    Exception("($code): $text", reason)

/**
 * An error returned by the service: a refusal of the command or of the session.
 */
class ParsecRemoteException(code: String, text: String) : ParsecException(code, text)

/**
 * The service answer could not be authenticated.
 */
class ParsecAuthenticationException(text: String) : ParsecException("parsec_authentication_failed", text)
