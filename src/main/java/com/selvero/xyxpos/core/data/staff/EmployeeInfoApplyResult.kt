/*
 * Holds the outcome of applying one remote employee payload.
 */
package com.selvero.xyxpos.core.data.staff

data class EmployeeInfoApplyResult(
    val rowCount: Int,
    val changed: Boolean,
    val failures: List<Exception> = emptyList()
)
