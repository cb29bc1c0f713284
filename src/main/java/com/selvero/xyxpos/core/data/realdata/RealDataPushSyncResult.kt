/*
 * Ties a route to its row count, change flag and failures.
 */
package com.selvero.xyxpos.core.data.realdata

data class RealDataPushSyncResult(
    val route: RealDataPushApiRoute,
    val rowCount: Int,
    val changed: Boolean,
    val failures: List<Exception> = emptyList()
)
