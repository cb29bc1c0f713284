/*
 * Reports the row count, whether anything changed, and any collected failures.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsInfoApplyResult(
    val rowCount: Int,
    val changed: Boolean,
    val failures: List<Exception> = emptyList()
)
