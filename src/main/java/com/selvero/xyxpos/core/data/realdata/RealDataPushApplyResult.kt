/*
 * Holds a row count, a change flag and any collected exceptions.
 */
package com.selvero.xyxpos.core.data.realdata

data class RealDataPushApplyResult(
    val rowCount: Int,
    val changed: Boolean,
    val failures: List<Exception> = emptyList()
)
