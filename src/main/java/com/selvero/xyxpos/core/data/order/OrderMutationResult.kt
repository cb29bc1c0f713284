package com.selvero.xyxpos.core.data.order

/**
 * What an order mutation block returns: whether it changed the order, and the value handed back
 * to the caller.
 */
data class OrderMutationResult<T>(
    val changed: Boolean,
    val payload: T,
)
