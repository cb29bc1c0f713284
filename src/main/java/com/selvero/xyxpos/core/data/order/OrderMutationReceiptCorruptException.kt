/*
 * Signals an invalid state with only a message, so handlers of IllegalStateException also catch
 * it.
 */
package com.selvero.xyxpos.core.data.order

class OrderMutationReceiptCorruptException(
    message: String,
) : IllegalStateException(message)
