/*
 * An internal exception carrying a code string, also used as its message, plus an optional cause.
 */
package com.selvero.xyxpos.core.data.order

internal class BackendProjectionIgnoredException(
    val code: String,
    cause: Throwable? = null
) : IllegalStateException(code, cause)
