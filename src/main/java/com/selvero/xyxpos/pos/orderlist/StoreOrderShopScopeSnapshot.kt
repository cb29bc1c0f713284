/*
 * Immutable value holding an epoch count, an optional shop ID and an initialized flag.
 */
package com.selvero.xyxpos.pos.orderlist

/**
 * Default construction gives epoch zero, no shop and not initialized.
 */
internal data class StoreOrderShopScopeSnapshot(
    val epoch: Long = 0L,
    val shopId: Long? = null,
    val initialized: Boolean = false,
)
