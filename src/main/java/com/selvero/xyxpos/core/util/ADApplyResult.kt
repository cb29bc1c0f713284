/*
 * Result holding a row count, a changed flag and any collected exceptions.
 */
package com.selvero.xyxpos.core.util

data class ADApplyResult(
    val rowCount: Int,
    val changed: Boolean,
    val failures: List<Exception> = emptyList()
)
