/*
 * Wraps a print request queued under a shop and queue id. A new task starts QUEUED and is stamped
 * with its creation time, which copy() keeps.
 */
package com.selvero.xyxpos.core.print.persistence

import com.selvero.xyxpos.core.print.request.PrintRequest

data class QueuedPrintTask(
    val shopId: Long,
    val queueId: String,
    val request: PrintRequest,
    val targetDeviceId: Long? = null,
    val retryTaskId: String? = null,
    val state: QueuedPrintTaskState = QueuedPrintTaskState.QUEUED,
    val createdAtMillis: Long = System.currentTimeMillis()
)
