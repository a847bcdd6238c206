package com.lanmemex.uass.shared

/**
 * Error codes returned by the API, thrown wrapped in [ApiException] by [raise].
 */
enum class ErrorCode() {
    /**
     * API endpoint is not implemented.
     */
    NOT_IMPLEMENTED,

    /**
     * A general-purpose indicator that the requested object cannot be found.
     */
    NOT_FOUND,

    /**
     * Request is incorrect for the situation.
     */
    INVALID_CONTEXT,

    /**
     * Incorrect service key.
     */
    BAD_SCK_KEY,

    /**
     * Not sufficient proof of work.
     */
    POW_ERROR,

    /**
     * Request must be sent with Top Secret Key included.
     */
    MISSING_TSK,

    /**
     * Service key has not been issued by the API.
     */
    UNKNOWN_SERVICE_KEY,

    /**
     * Session id is invalid or the session is not started.
     */
    SESSION_NOT_FOUND,

    /**
     * The session is not signed in.
     */
    NOT_SIGNED_IN,


    /**
     * Invalid credentials.
     */
    INVALID_CREDENTIALS,

    /**
     * Login processing should be re-run.
     */
    RETRY_LOGIN,

    /**
     * Supplied login name is already taken.
     */
    LOGIN_NAME_UNAVAILABLE,


    /**
     * Invalid invitation code during registration.
     */
    INVALID_INVITE_CODE,

    /**
     * Error in command parameters.
     */
    INVALID_PARAMETER,

    /**
     * Command is not recognized.
     */
    UNKNOWN_COMMAND,

    /**
     * Current operation is prohibited.
     */
    ACCESS_FORBIDDEN,

    /**
     * Internal API error.
     */
    INTERNAL_ERROR,


    INVALID_ETH_SIGNED_MESSAGE,

    INVALUD_ETH_SIGNATURE,

    /**
     * New Ethereum address is in use.
     */
    ADDRESS_IN_USE,

    /**
     * Operation is prohibited
     */
    INVALID_OPERATION,

    /**
     * Insufficient funds.
     */
    INSUFFICIENT_FUNDS,

    /**
     * Conditional operation reject.
     */
    OPERATION_FORBIDDEN,

    /**
     * If the order signature is not valid.
     */
    INVALID_ORDER_SINGATURE,

    /**
     * Invalid order to process.
     */
    INVALID_ORDER,

    /**
     * Invalid invoice object submitted.
     */
    INVALID_INVOICE,

    CONNECTION_FAILED,
    /**
     * This semicolon ends the constant list and must stay, because members follow it.
     */
    ;

    /**
     * Always throws, so the Nothing return type lets a call end a branch or follow an elvis
     * operator. With no text given, NOT_FOUND.raise() carries the message "API Error: NOT_FOUND",
     * and reason is passed on to ApiException.
     */
    fun raise(text: String = "API Error: $name", reason: Throwable? = null ): Nothing =
        throw ApiException(this, text, reason)


}
