/*
 * Holds one task's outcome, stamped with the wall-clock time it was built.
 */
package com.selvero.xyxpos.core.data.realdata

data class RealDataSyncTaskResult(
    val task: RealDataSyncTask,
    val success: Boolean,
    val rowCount: Int = 0,
    val changed: Boolean = false,
    val message: String = "",
    val finishedAtMillis: Long = System.currentTimeMillis()
)
