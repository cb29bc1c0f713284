package com.selvero.xyxpos.core.data.order

/**
 * deskId is stored at scheduling; the task's current desk may later differ.
 */
data class AutoTableClearTask(
    val shopId: Long,
    val deskId: Long,
    val deskRecordId: Long,
    val executeAtMillis: Long
)
