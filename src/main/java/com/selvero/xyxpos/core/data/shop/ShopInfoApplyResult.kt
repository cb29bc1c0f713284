/*
 * Holds the outcome of applying shop info: a row count, a changed flag, and any collected
 * exceptions, which default to an empty list.
 */
package com.selvero.xyxpos.core.data.shop

data class ShopInfoApplyResult(
    val rowCount: Int,
    val changed: Boolean,
    val failures: List<Exception> = emptyList(),
)
