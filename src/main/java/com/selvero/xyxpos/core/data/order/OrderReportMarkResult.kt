/*
 * Reports two flags from a mark operation on an order report: whether the target exists and
 * whether it was updated.
 */
package com.selvero.xyxpos.core.data.order

internal data class OrderReportMarkResult(
    val exists: Boolean,
    val updated: Boolean,
)
