/*
 * Holds a package line's ids, quantity and refund count, where only refundCount is non-null.
 */
package com.selvero.xyxpos.core.data.order

internal data class PackageStockShape(
    val id: Long?,
    val detailId: Long?,
    val targetId: Long?,
    val quantity: Int?,
    val refundCount: Int
)
