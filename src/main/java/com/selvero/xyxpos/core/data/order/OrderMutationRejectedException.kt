/*
 * A rejection that carries an error code and a retry flag, which is false by default.
 */
package com.selvero.xyxpos.core.data.order

class OrderMutationRejectedException(
    val errorCode: String,
    message: String,
    val retryable: Boolean = false,
) : IllegalArgumentException(message)
