/*
 * Holds a row count, a changed flag and an exception list, empty by default.
 */
package com.selvero.xyxpos.core.util

data class DeskInfoSyncResult(val rowCount: Int, val changed: Boolean, val failures: List<Exception> = emptyList())
