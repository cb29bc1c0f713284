package com.selvero.xyxpos.core.network

/**
 * Kind of a failed backend request.
 */
enum class CoreNetworkErrorType {
    /** The host could not be reached: no connection, refused, unknown host. */
    CONNECT,

    /** A connect, read or write timed out, or the request budget ran out. */
    TIMEOUT,

    /** The backend answered with a non-2xx status. */
    HTTP,

    /** The backend answered and refused the request in its envelope. */
    BUSINESS,

    /** The answer could not be read. */
    PARSE,
}
